/*
 * Hosts the navigation drawer and swaps one fragment per category into the main container. A
 * category can arrive as an int extra on the launching or a new intent, which selects a drawer
 * item. It can also come from the drawer itself through onNavigationDrawerItemSelected, which
 * stores the position, sets the action bar title and replaces the fragment. The back button and
 * the drawer close callback share one flag, so back first reveals the drawer and exits only on a
 * second press. Activity results go to a single registered listener, and a one-time dialog warns
 * on devices without telephony.
 */
package ch.dolphin.alarm;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ch.dolphin.atur.R;
import ch.dolphin.base.util.Device;
import ch.dolphin.model.Category;

public class MainActivity extends DolphinActivity implements NavigationDrawerFragment.OnNavigationDrawerListener {
	/**
	 * Lets another component receive this activity's onActivityResult calls; only one listener is
	 * held, and registering another replaces it.
	 */
	public interface OnMainActvityListener {
		void onMainActivityResult(int requestCode, int resultCode, Intent data);
	}

	// ================================================================================
    // Member fields
    // ================================================================================
	private NavigationDrawerFragment navigationDrawerFragment;
	private OnMainActvityListener onMainActvityListener;
	/**
	 * Set when back opened the drawer and cleared when the drawer closes; while it is true and the
	 * drawer is open, back exits.
	 */
	private boolean shouldBackButtonCloseActivity = false;
	
    // ================================================================================
    // lifecycle callbacks
    // ================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.FragmentMainNavigationDrawer);
		// The drawer must be initialised before setCategory, since selecting an item goes through
		// the drawer fragment.
		navigationDrawerFragment.init(R.id.FragmentMainNavigationDrawer, (DrawerLayout)findViewById(R.id.DrawerLayoutMain));
	    setCategory(getIntent());
		
		/** This flag keeps the screen on. */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// The dialog appears on each creation until its OK button stores the confirmation key.
		if(showDialogTelephonyNotSupported()) {
			setDialogTelephonyNotSupported();
		}
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without a registered listener, results go no further than the superclass call.
		if(onMainActvityListener != null)
			onMainActvityListener.onMainActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent sent to the running activity switches categories the same way as the launch
		// intent.
		setCategory(intent);
	}
	
    // ================================================================================
	// Methods
	// ================================================================================
	/**
	 * Selects the drawer item passed as "ExtraCategory", if any.
	 *
	 * @param intent
	 */
	private void setCategory(Intent intent) {
        if(intent != null) {
			// The -1 default marks a missing extra, which leaves the drawer's current selection in
			// place; any value from 0 upward is passed on, so category 0 is a valid choice.
			int category = intent.getIntExtra(Category.EXTRA_CATEGORY, -1);
			if(category >= 0) {
				navigationDrawerFragment.selectItem(category);
			}
        }
	}
	
	/**
	 * Overlays the tutorial; tapping it hides it for good.
	 */
	private void setTutorial() {
		// Only one overlay is shown, the one that carries the click listener.
		if (findViewById(R.id.RelativeLayoutTutorial) != null)
			return;
		// The overlay is inflated straight into the main frame layout as its last child, so it
		// draws over the existing content.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.tutorial_main, (ViewGroup) findViewById(R.id.FrameLayoutMain));

		findViewById(R.id.RelativeLayoutTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hiding keeps the overlay in the hierarchy, so the null check above prevents a
				// second inflate in this activity. The stored false prevents it in later runs
				// through the check in onNavigationDrawerItemSelected.
				view.setVisibility(View.GONE);

				/** Set the key to false */
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(getString(R.string.tutorial_main_show_key), false);
				editor.apply();
			}
		});
	}

	/**
	 * @return	true if the device has no telephony and the dialog was not confirmed yet
	 */
	private boolean showDialogTelephonyNotSupported() {
		// Both conditions must hold: no telephony, and the confirmation key still false, which is
		// its default when it was never stored.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return !Device.hasTelephony(this) && !sharedPreferences.getBoolean(getString(R.string.dialog_telephony_not_supported_key), false);
	}

	private void setDialogTelephonyNotSupported() {
		// The category title is looked up by name, so a missing resource yields an empty string in
		// the message instead of an error.
		int id = getResources().getIdentifier("title_category6", "string", getPackageName());
		String category = (id == 0) ? "" : getString(id);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog only closes through OK, which is the button that stores
		// the key.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.dialog_telephony_not_supported_title));
		builder.setMessage(String.format(getString(R.string.dialog_telephony_not_supported_text), category));
		builder.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int id) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(getString(R.string.dialog_telephony_not_supported_key), true);
				// commit writes synchronously, unlike the apply used for the tutorial key.
				editor.commit();
			}
		});

		builder.create().show();
	}

    // ================================================================================
    // Getter/Setter
    // ================================================================================
	/**
	 * @return	NavigationDrawerFragment
	 */
	public NavigationDrawerFragment getNavigationDrawerFragment() {
		return navigationDrawerFragment;
	}
	
    // ================================================================================
    // Activity
    // ================================================================================
	/**
	 * Back closes an open drawer, opens a closed one, and exits only while the drawer
	 * was opened by the back button.
	 */
	public void onBackPressed() {
		// Trace: with the drawer closed, back opens it and sets the flag; back again finds it open
		// with the flag set and exits. If the drawer was opened any other way the flag is false,
		// so back just closes it.
		if(navigationDrawerFragment.isDrawerOpen() && !shouldBackButtonCloseActivity) {
			navigationDrawerFragment.closeDrawer();
		} else if(!navigationDrawerFragment.isDrawerOpen()) {
			shouldBackButtonCloseActivity = true;
			navigationDrawerFragment.openDrawer();
		} else {
			super.onBackPressed();	// Exit app
		}
	}
	
    // ================================================================================
    // Interface NavigationDrawerFragment.OnNavigationDrawerListener
    // ================================================================================
	public void onNavigationDrawerOpened() {
	}

	public void onNavigationDrawerClosed() {
		// Closing the drawer by any means resets the flag, so the next back opens it again rather
		// than exiting.
		shouldBackButtonCloseActivity = false;
	}
	
	/**
	 * Shows the fragment of the selected category.
	 *
	 * @param position int
	 */
    public void onNavigationDrawerItemSelected(int position) {
		// The position is stored in the shared Category instance before the fragment is created.
		Category.getInstance().setId(position);

		// The title is looked up by position number; when no title_categoryN string exists, the
		// action bar keeps its previous title.
		int id = getResources().getIdentifier("title_category" + position, "string", getPackageName());
		if(id > 0) {
			setActionBar(id);
		}

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Fragment fragment = null;

		switch(position) {
			case Category.ALARM_LOG:
				fragment = new AlarmListFragment();
				break;
			
			case Category.DEVICES:
				fragment = new DeviceListFragment();

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

				// The tutorial overlay is added only for the device category, and only while the
				// stored key is still true, which is its default.
				boolean showTutorial = sharedPreferences.getBoolean(getString(R.string.tutorial_main_show_key), true);
				if (showTutorial) {
					setTutorial();
				}
				break;

			case Category.SHOP:
				fragment = new ShopFragment();
				break;
			
			case Category.SETTINGS:
				fragment = new SettingsFragment();
				break;

			case Category.HELP:
				fragment = new HelpFragment();
				break;

			case Category.FEEDBACK:
				fragment = new FeedbackFragment();
				break;
			
			case Category.CONTACT:
				fragment = new AboutFragment();
				break;
		}
        // replace drops whatever fragment the container held, so one category fragment is shown at
        // a time.
        fragmentTransaction.replace(R.id.FrameLayoutMainContainer, fragment);
        fragmentTransaction.commit();
    }

	/**
	 * @param id action bar title resource id
	 */
	private void setActionBar(int id) {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(getString(id));
			// The subtitle is cleared so only the new title remains.
			actionBar.setSubtitle(null);
		}
	}

	/**
	 * @param onMainActvityListener OnMainActvityListener
	 */
	public void setOnMainActvityListener(OnMainActvityListener onMainActvityListener) {
		this.onMainActvityListener = onMainActvityListener;
	}
}
