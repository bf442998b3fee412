package ch.dolphin.alarm;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.dolphin.atur.R;
import ch.dolphin.model.Category;

/**
 * Drawer with one row per category title. Selecting a row tells the hosting activity, which shows
 * the fragment of that position.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Implemented by the hosting activity.
	 */
	public interface OnNavigationDrawerListener {
		void onNavigationDrawerOpened();

		void onNavigationDrawerClosed();

		void onNavigationDrawerItemSelected(int position);
	}

	private static final String STATE_SELECTED_POSITION = "StateSelectedPosition";

	// ================================================================================
	// Member fields
	// ================================================================================
	private OnNavigationDrawerListener onNavigationDrawerListener;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private DrawerLayout drawerLayout;
	private ListView listView;
	private View fragmentContainerView;
	private int currentSelectedPosition = Category.DEFAULT;

	// ================================================================================
	// lifecycle callbacks
	// ================================================================================
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The hosting activity must implement the listener; any other activity makes this cast throw.
		onNavigationDrawerListener = (OnNavigationDrawerListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, Category.DEFAULT);
		}

		// Needed to receive the home button, which opens and closes the drawer.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Row positions are the category numbers, since getTitles stops at the first gap.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, Category.getTitles(getActivity())));
		listView.setOnItemClickListener(this);
		listView.setItemChecked(currentSelectedPosition, true);

		return listView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		onNavigationDrawerListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (actionBarDrawerToggle != null) {
			actionBarDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// ================================================================================
	// Methods
	// ================================================================================
	/**
	 * Binds the drawer to the action bar's home button. Without a category in the activity's intent
	 * the current position (Category.DEFAULT on a first start) is selected, so a category is always
	 * shown.
	 *
	 * @param fragmentId   id of this fragment in the activity layout
	 * @param drawerLayout the DrawerLayout holding this fragment
	 */
	public void init(int fragmentId, DrawerLayout drawerLayout) {
		this.fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (onNavigationDrawerListener != null) {
					onNavigationDrawerListener.onNavigationDrawerOpened();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				if (onNavigationDrawerListener != null) {
					onNavigationDrawerListener.onNavigationDrawerClosed();
				}
			}
		};
		this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
		actionBarDrawerToggle.syncState();

		if (activity.getIntent() == null || activity.getIntent().getIntExtra(Category.EXTRA_CATEGORY, -1) < 0) {
			selectItem(currentSelectedPosition);
		}
	}

	/**
	 * Marks the row, closes the drawer and reports the position to the activity.
	 *
	 * @param position drawer position (category)
	 */
	public void selectItem(int position) {
		currentSelectedPosition = position;

		if (listView != null) {
			listView.setItemChecked(position, true);
		}
		closeDrawer();
		if (onNavigationDrawerListener != null) {
			onNavigationDrawerListener.onNavigationDrawerItemSelected(position);
		}
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	public void openDrawer() {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(fragmentContainerView);
		}
	}

	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
	}

	// ================================================================================
	// Interface AdapterView.OnItemClickListener
	// ================================================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}
}
