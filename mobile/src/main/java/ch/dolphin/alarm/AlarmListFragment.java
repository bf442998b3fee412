/*
 * Shows the stored alarms in a list that the user can filter by device type, sort, open and
 * delete, with an optional banner ad. On resume setContent reloads every alarm into the adapter's
 * full list and reapplies the remembered sort order. Each change to that list is followed by the
 * adapter's notifyDataSetChanged, which rebuilds the filtered list from the filterDeviceTypes map
 * and refreshes the action bar title, subtitle and filter icon. Row clicks and the adapter's index
 * lookups read the filtered list, while sorting and deleting act on the full list, so the two stay
 * in step only through that refilter. Deletes go to AlarmController first and change the list only
 * when the database call succeeds.
 */
package ch.dolphin.alarm;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.dolphin.atur.R;
import ch.dolphin.base.ad.GoogleAdView;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.Device;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.DeviceController;
import ch.dolphin.shop.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmListFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Sort orders offered by the options menu; the comparator in sort() gives each one its
	 * meaning, so the names alone do not fix the order. For example, CONFIRMATION_STATUS_ASC puts
	 * the higher confirmation type first among alarms of equal status.
	 */
	private enum Sort
	{
		DATE_ASC, DATE_DESC, CONFIRMATION_STATUS_ASC, CONFIRMATION_TYPE_DESC, CONFIRMATION_TYPE_ASC
	}

	private AlarmArrayAdapter alarmArrayAdapter;
	private ListView listView;
	private MenuItem menuItemFilter;

	/**
	 * Remembered order that setContent reapplies after each reload; DATE_DESC lists the newest
	 * alarm first.
	 */
	private Sort sort = Sort.DATE_DESC;
	/**
	 * Visibility switch for each device type, read by the adapter's filter, the menu check marks
	 * and the action bar text and icon; true means alarms of that type are listed.
	 */
	private HashMap<Integer, Boolean> filterDeviceTypes = new HashMap<Integer, Boolean>();

	private LinearLayout linearLayoutAd;
	/**
	 * Stays null when ads are off or the fragment was created outside the device's default
	 * orientation; every use checks for null, and onConfigurationChanged may create it later.
	 */
	private GoogleAdView googleAdView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both keys must exist because every lookup unboxes the Boolean, and a missing key would
		// throw a NullPointerException. The keys are the device types of Alarm.getDeviceType.
		this.filterDeviceTypes.put(ch.dolphin.model.Device.TYPE_SMS, true);
		this.filterDeviceTypes.put(ch.dolphin.model.Device.TYPE_CALL, true);

		// The ad is only built when the fragment starts in the default orientation; in other
		// orientations the ad slot stays empty until onConfigurationChanged fills it.
		if (Parcel.getInstance(getActivity()).isAdShowing() && (getResources().getConfiguration().orientation == Device.getDeviceDefaultOrientation(getActivity())))
		{
			this.googleAdView = new GoogleAdView(getActivity(), getString(R.string.api_code_google_ad), false);
			this.googleAdView.load();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Inflate Layout */
		View view = inflater.inflate(R.layout.fragment_alarmlist, container, false);

		// The adapter starts with an empty list, which setContent fills in onResume.
		this.alarmArrayAdapter = new AlarmArrayAdapter(getActivity(), R.layout.element_alarmlist, R.id.TextViewElementAlarmText, new ArrayList<Alarm>());

		this.listView = ((ListView)view.findViewById(R.id.ListViewAlarmList));
		// The empty view appears while the filtered count is zero, which also happens when both
		// device types are filtered out.
		this.listView.setEmptyView(view.findViewById(R.id.empty));
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.alarmArrayAdapter);

		/* Add Ad */
		this.linearLayoutAd = (LinearLayout)view.findViewById(R.id.LinearLayoutAlarmListAd);
		if (this.googleAdView != null)
		{
			this.linearLayoutAd.addView(this.googleAdView.getView());
		}

		// Without this, onCreateOptionsMenu is never called and menuItemFilter and the check marks
		// are never set.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloading on each resume picks up alarms that were added or deleted while another screen
		// was in front.
		setContent();

		GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());

		if (this.googleAdView != null)
		{
			this.googleAdView.onResume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (this.googleAdView != null)
		{
			this.googleAdView.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (this.googleAdView != null)
		{
			this.googleAdView.onDestroy();
		}
	}

	/* ####################### Options Menu ####################### */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		/* Inflate Menu */
		getActivity().getMenuInflater().inflate(R.menu.alarm_list, menu);
		this.menuItemFilter = menu.findItem(R.id.menu_filter_device_type);
		// The check marks mirror the map, so the filter survives the menu being recreated.
		menu.findItem(R.id.menu_filter_device_type_sms).setChecked(this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_SMS));
		menu.findItem(R.id.menu_filter_device_type_call).setChecked(this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_CALL));

		// The first refilter can run before the menu exists, when updateActionBarIcon has no item
		// to change, so the icon is set here once the item is found.
		updateActionBarIcon();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.menu_filter_device_type_sms:
			{
				// Checkable menu items do not flip their own state, so it is toggled here, stored
				// in the map, and the list is refiltered and scrolled to the top.
				item.setChecked(!item.isChecked());
				this.filterDeviceTypes.put(ch.dolphin.model.Device.TYPE_SMS, item.isChecked());
				this.alarmArrayAdapter.notifyDataSetChanged();
				this.listView.setSelectionAfterHeaderView();
				break;
			}
			case R.id.menu_filter_device_type_call:
			{
				item.setChecked(!item.isChecked());
				this.filterDeviceTypes.put(ch.dolphin.model.Device.TYPE_CALL, item.isChecked());
				this.alarmArrayAdapter.notifyDataSetChanged();
				this.listView.setSelectionAfterHeaderView();
				break;
			}
			case R.id.menu_sort_date_desc:
			{
				sort(Sort.DATE_DESC);
				break;
			}
			case R.id.menu_sort_date_asc:
			{
				sort(Sort.DATE_ASC);
				break;
			}
			case R.id.menu_sort_confirmation_status_asc:
			{
				sort(Sort.CONFIRMATION_STATUS_ASC);
				break;
			}
			case R.id.menu_sort_confirmation_type_desc:
			{
				sort(Sort.CONFIRMATION_TYPE_DESC);
				break;
			}
			case R.id.menu_sort_confirmation_type_asc:
			{
				sort(Sort.CONFIRMATION_TYPE_ASC);
				break;
			}
			case R.id.menu_delete_log:
			{
				deleteLogDialog();
				break;
			}
			default:
			{
				// Items not handled here go to the default handling, and its result is returned.
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	/* ####################### onConfigurationChanged ####################### */

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The ad is shown only while ads are on and the screen is in the device's default
		// orientation; in every other case the ad slot is hidden.
		if (Parcel.getInstance(getActivity()).isAdShowing())
		{
			if (newConfig.orientation != Device.getDeviceDefaultOrientation(getActivity()))
			{
				/* Hide when not in default orientation */
				this.linearLayoutAd.setVisibility(View.GONE);
			}
			else
			{
				// Creates the ad lazily when onCreate skipped it because the fragment started in
				// another orientation; after that it is added once and reused.
				if (this.googleAdView == null)
				{
					this.googleAdView = new GoogleAdView(getActivity(), getString(R.string.api_code_google_ad), false);
					this.googleAdView.load();
					this.linearLayoutAd.addView(this.googleAdView.getView());
				}
				this.linearLayoutAd.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			this.linearLayoutAd.setVisibility(View.GONE);
		}
	}

	/* ####################### Content ####################### */

	private void setContent()
	{
		List<Alarm> newAlarms = new ArrayList<Alarm>();

		// Any failure leaves newAlarms as the empty list, so the screen shows the empty view.
		try { newAlarms = AlarmController.getInstance(getActivity()).getAlarms(""); } catch (Exception e) { /* Keep empty list */ } //$NON-NLS-1$

		// ArrayAdapter keeps the list given to its constructor, which is also what getFullItems
		// returns, so clear and addAll replace the full list and sort then reorders the new
		// alarms.
		this.alarmArrayAdapter.clear();
		this.alarmArrayAdapter.addAll(newAlarms);

		sort(this.sort);

		this.alarmArrayAdapter.notifyDataSetChanged();
	}

	private void updateActionBarText()
	{
		// The host activity has to be an AppCompatActivity with a support action bar, or the cast
		// or the title call fails.
		ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		supportActionBar.setTitle((this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_SMS) && this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_CALL)) ? getString(R.string.alarm_list_title_all_alarms) : getString(R.string.alarm_list_title_part_alarms));

		// A null subtitle removes it, which is the case when both device types are shown.
		String subTitle = null;
		if (!(this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_SMS) && this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_CALL)))
		{
			List<String> deviceNames = new ArrayList<String>();
			if (this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_SMS))
			{
				deviceNames.add(getString(R.string.device_type_sms));
			}
			if (this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_CALL))
			{
				deviceNames.add(getString(R.string.device_type_call));
			}
			// Joins the names of the enabled types; with SMS on and call off only the SMS name
			// appears, and with both off the list is empty and the subtitle becomes an empty
			// string.
			subTitle = TextUtils.join(", ", deviceNames.toArray(new String[deviceNames.size()]));
		}
		supportActionBar.setSubtitle(subTitle);
	}

	private void updateActionBarIcon()
	{
		// menuItemFilter is only set in onCreateOptionsMenu, so any refilter that runs before the
		// menu exists leaves the icon alone.
		if (this.menuItemFilter != null)
		{
			int enabledFilterDeviceTypesCounter = 0;
			for (Map.Entry<Integer, Boolean> filterDeviceType : this.filterDeviceTypes.entrySet())
			{
				if (filterDeviceType.getValue())
				{
					enabledFilterDeviceTypesCounter++;
				}
			}
			// With the two map entries, 0 enabled gives the empty icon, 2 the full one and 1 the
			// partial one.
			if (enabledFilterDeviceTypesCounter == 0)
			{
				this.menuItemFilter.setIcon(R.drawable.ic_action_filter_empty);
			}
			else if (enabledFilterDeviceTypesCounter == this.filterDeviceTypes.size())
			{
				this.menuItemFilter.setIcon(R.drawable.ic_action_filter_full);
			}
			else
			{
				this.menuItemFilter.setIcon(R.drawable.ic_action_filter_part);
			}
		}
	}

	/**
	 * Sorts the alarms.
	 * 
	 * @param sort the sort order to use
	 */
	private void sort(final Sort sort)
	{
		this.sort = sort;

		// Sorts the full list, not the filtered one; notifyDataSetChanged below rebuilds the
		// filtered list in the new order.
		Collections.sort(this.alarmArrayAdapter.getFullItems(), new Comparator<Alarm>()
		{
			@Override
			public int compare(Alarm alarm1, Alarm alarm2)
			{
				/* Default = DATE_DESC */
				int result = -1;

				// Each case only sets 1 when alarm1 belongs after alarm2 and 0 for ties, leaving
				// -1 otherwise. For example, under DATE_DESC the timestamps 100 and 200 give
				// compare(100, 200) = 1, which places 200 first.
				switch (sort)
				{
					case DATE_ASC:
					{
						if (alarm1.getTimestampCreated() > alarm2.getTimestampCreated())
						{
							result = 1;
						}
						else if (alarm1.getTimestampCreated() == alarm2.getTimestampCreated())
						{
							result = 0;
						}
						break;
					}
					// A higher confirmation status goes last; among equal statuses the higher
					// confirmation type comes first.
					case CONFIRMATION_STATUS_ASC:
					{
						if (alarm1.getConfirmationStatus() > alarm2.getConfirmationStatus())
						{
							result = 1;
						}
						else if (alarm1.getConfirmationStatus() == alarm2.getConfirmationStatus())
						{
							if (alarm1.getConfirmationType() < alarm2.getConfirmationType())
							{
								result = 1;
							}
							else if (alarm1.getConfirmationType() == alarm2.getConfirmationType())
							{
								result = 0;
							}
						}
						break;
					}
					// A higher confirmation status comes first; among equal statuses the higher
					// confirmation type comes first.
					case CONFIRMATION_TYPE_DESC:
					{
						if (alarm1.getConfirmationStatus() < alarm2.getConfirmationStatus())
						{
							result = 1;
						}
						else if (alarm1.getConfirmationStatus() == alarm2.getConfirmationStatus())
						{
							if (alarm1.getConfirmationType() < alarm2.getConfirmationType())
							{
								result = 1;
							}
							else if (alarm1.getConfirmationType() == alarm2.getConfirmationType())
							{
								result = 0;
							}
						}
						break;
					}
					// A higher confirmation status comes first; among equal statuses the lower
					// confirmation type comes first.
					case CONFIRMATION_TYPE_ASC:
					{
						if (alarm1.getConfirmationStatus() < alarm2.getConfirmationStatus())
						{
							result = 1;
						}
						else if (alarm1.getConfirmationStatus() == alarm2.getConfirmationStatus())
						{
							if (alarm1.getConfirmationType() > alarm2.getConfirmationType())
							{
								result = 1;
							}
							else if (alarm1.getConfirmationType() == alarm2.getConfirmationType())
							{
								result = 0;
							}
						}
						break;
					}
					default:
					{
						/* DATE_DESC */
						if (alarm1.getTimestampCreated() < alarm2.getTimestampCreated())
						{
							result = 1;
						}
						else if (alarm1.getTimestampCreated() == alarm2.getTimestampCreated())
						{
							result = 0;
						}
						break;
					}
				}
				return result;
			}
		});

		this.alarmArrayAdapter.notifyDataSetChanged();
		// Scrolls back to the top, since the old scroll position no longer points at the same
		// alarm.
		this.listView.setSelectionAfterHeaderView();
	}

	private void editElement(Alarm alarm)
	{
		Intent intent = new Intent(getActivity(), AlarmCenterActivity.class);
		// AlarmCenterActivity receives an array of ids even when only one alarm is opened.
		intent.putExtra(Alarm.EXTRA_IDS, new long[]{alarm.getId()});
		startActivity(intent);
	}

	private void deleteItem(Alarm alarm)
	{
		// Removes the alarm from the full list; the following notify drops it from the filtered
		// list too.
		this.alarmArrayAdapter.getFullItems().remove(alarm);
		this.alarmArrayAdapter.notifyDataSetChanged();
	}

	private void deleteLogDialog()
	{
		/* For safety copy list */
		final List<Alarm> removeAlarms = new ArrayList<Alarm>(this.alarmArrayAdapter.getItems());
		// Only the alarms that currently pass the filter are offered for deletion, and the copy
		// keeps that set fixed while the dialog is open.
		final int count = removeAlarms.size();

		// When nothing is listed, no dialog appears.
		if (count >= 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The quantity string picks the singular or plural wording from count, and the count
			// is formatted into it.
			builder.setMessage(String.format(getResources().getQuantityString(R.plurals.alarm_list_dialog_text, count), count));
			builder.setNegativeButton(R.string.all_no, null);
			builder.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					List<Long> ids = new ArrayList<Long>(count);
					for (Alarm alarm : removeAlarms)
					{
						ids.add(alarm.getId());
					}

					// A failed delete keeps the rows in the list.
					try { AlarmController.getInstance(getActivity()).deleteAlarms(ids); } catch (Exception e) { return; }

					// Removes the deleted alarms from the full list, so the notify below drops
					// them from the filtered list as well.
					AlarmListFragment.this.alarmArrayAdapter.getFullItems().removeAll(removeAlarms);
					AlarmListFragment.this.alarmArrayAdapter.notifyDataSetChanged();
				}
			});
			AlertDialog deleteAlarmsDialog = builder.create();
			deleteAlarmsDialog.show();
		}
	}

	/* ####################### Listener ####################### */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the filtered list, the same list that getCount and getView use.
		editElement(this.alarmArrayAdapter.getItems().get(position));
	}

	/* ####################### AlarmArrayAdapter ####################### */

	private class AlarmArrayAdapter extends ArrayAdapter<Alarm>
	{
		/**
		 * The list given to the ArrayAdapter constructor; setContent's clear and addAll change it,
		 * and sort and the deletes act on it directly.
		 */
		private List<Alarm> alarmArrayAdapterAlarms;
		/* Alarms shown after applying the device type filter */
		private List<Alarm> filteredAlarms;

		public AlarmArrayAdapter(Context context, int layoutResourceId, int textViewResourceId, List<Alarm> objects)
		{
			super(context, layoutResourceId, textViewResourceId, objects);

			this.alarmArrayAdapterAlarms = objects;
			this.filteredAlarms = new ArrayList<Alarm>(objects);
		}

		public List<Alarm> getItems()
		{
			return this.filteredAlarms;
		}

		public List<Alarm> getFullItems()
		{
			return this.alarmArrayAdapterAlarms;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Starts from a copy of the full list, so the current sort order is kept and the
			// removals below never touch the full list.
			this.filteredAlarms = new ArrayList<Alarm>(this.alarmArrayAdapterAlarms);
			List<Alarm> removeAlarms = new ArrayList<Alarm>();
			for (Alarm alarm : this.filteredAlarms)
			{
				// Alarms of any other device type are never removed by the filter.
				switch (alarm.getDeviceType())
				{
					case ch.dolphin.model.Device.TYPE_SMS:
					{
						if (!AlarmListFragment.this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_SMS))
						{
							removeAlarms.add(alarm);
						}
						break;
					}
					case ch.dolphin.model.Device.TYPE_CALL:
					{
						if (!AlarmListFragment.this.filterDeviceTypes.get(ch.dolphin.model.Device.TYPE_CALL))
						{
							removeAlarms.add(alarm);
						}
						break;
					}
				}
			}
			this.filteredAlarms.removeAll(removeAlarms);

			// Keeps the title, subtitle and filter icon in step with the map after every refilter.
			updateActionBarText();
			updateActionBarIcon();

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Limits the list view to the filtered alarms, so the positions passed to getView and
			// onItemClick index filteredAlarms.
			return this.filteredAlarms.size();
		}

		@Override
		public View getView(int position, View rootView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			
			// A new row is inflated by ArrayAdapter and its child views are looked up once into a
			// ViewHolder kept as the row's tag; recycled rows reuse that holder.
			if (rootView == null)
			{
				rootView = super.getView(position, rootView, parent);
				
				viewHolder = new ViewHolder();
				viewHolder.linearLayoutElement = (LinearLayout) rootView.findViewById(R.id.LinearLayoutElementAlarm);
				viewHolder.imageViewDeviceType = (ImageView) rootView.findViewById(R.id.ImageViewElementAlarmDeviceType);
				viewHolder.imageViewStatus = (ImageView) rootView.findViewById(R.id.ImageViewElementAlarmStatus);
				viewHolder.textViewTrigger = (TextView) rootView.findViewById(R.id.TextViewElementAlarmTrigger);
				viewHolder.textViewTitle = (TextView) rootView.findViewById(R.id.TextViewElementAlarmTitle);
				viewHolder.textViewText = (TextView) rootView.findViewById(R.id.TextViewElementAlarmText);
				viewHolder.textViewDate = (TextView) rootView.findViewById(R.id.TextViewElementAlarmDate);
				viewHolder.imageViewView = (ImageView) rootView.findViewById(R.id.ImageViewElementAlarmView);
				viewHolder.imageViewDelete = (ImageView) rootView.findViewById(R.id.ImageViewElementAlarmDelete);
				rootView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) rootView.getTag();
			}
			
			final Alarm alarm = this.filteredAlarms.get(position);

			/* Background */
			int resID = getResources().getIdentifier("element" + (position % 2), "drawable", getActivity().getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
			// Rows alternate between the drawables named element0 and element1 by position parity;
			// for example, position 3 gives element1.
			viewHolder.linearLayoutElement.setBackgroundResource(resID);

			/* DeviceType */
			if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_SMS)
			{
				viewHolder.imageViewDeviceType.setImageResource(R.drawable.ic_action_device_type_sms);
			}
			else if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_CALL)
			{
				viewHolder.imageViewDeviceType.setImageResource(R.drawable.ic_action_device_type_call);
			}

			/* Status */
			if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_CANCEL)
			{
				viewHolder.imageViewStatus.setImageResource(R.drawable.ic_element_confirmation_type0);
			}
			else if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_OK)
			{
				viewHolder.imageViewStatus.setImageResource(R.drawable.ic_element_confirmation_type1);
			}
			else
			{
				// Any confirmation type other than cancel or OK falls back to the status icon.
				viewHolder.imageViewStatus.setImageResource(R.drawable.ic_element_confirmation_status0);
			}

			/* Trigger */
			StringBuilder alarmTrigger = new StringBuilder();
			// The device name line is added only when DeviceController finds a device for this
			// type and trigger; on any exception only the trigger is shown.
			try
			{
				ch.dolphin.model.Device device = DeviceController.getInstance(getActivity()).getDevice(alarm.getDeviceType(), alarm.getTrigger());
				alarmTrigger.append(device.getName() + "\n");
			}
			catch (Exception e) { /* Add no device name */ }
			alarmTrigger.append(alarm.getTrigger());
			viewHolder.textViewTrigger.setText(alarmTrigger.toString());

			/* Title */
			if (alarm.getTitle().equals("")) 
			{
				viewHolder.textViewTitle.setVisibility(View.GONE);
			} 
			else 
			{
				// Visibility is set both ways because a recycled row may still be hidden from the
				// alarm it showed before.
				viewHolder.textViewTitle.setVisibility(View.VISIBLE); 
				viewHolder.textViewTitle.setText(alarm.getTitle());
			}

			/* Text */
			viewHolder.textViewText.setText(alarm.getText());
			if (alarm.getText().equals("")) 
			{
				viewHolder.textViewText.setVisibility(View.GONE);
			} 
			else 
			{
				viewHolder.textViewText.setVisibility(View.VISIBLE);
			}
			
			/* Date */
			viewHolder.textViewDate.setText(alarm.getTimestampCreatedText());
			
			/* View */
			viewHolder.imageViewView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// This button opens the same editor as a click on the row.
					editElement(alarm);
				}
			});

			/* Delete */
			final View rowView = rootView;
			// rowView is the row bound to this alarm, and it is the view that slides out after a
			// confirmed delete.
			viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					/* Title */
					String title = alarm.getTitle();
					if (title.equals("")) //$NON-NLS-1$
					{
						title = alarm.getText();
						// Long texts are cut to 20 characters plus "...", which is 23 characters
						// at most. A 30-character text becomes 23 characters, while texts of up to
						// 23 characters stay whole because cutting them would not make them
						// shorter.
						if (title.length() > 23)
						{
							title = title.substring(0, 20) + "..."; //$NON-NLS-1$
						}
					}

					/* Show Dialog */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(true);
					builder.setMessage(String.format(getString(R.string.dialog_delete_text), title));
					builder.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							/* Delete alarm from database */
							List<Long> alarms = new ArrayList<Long>();
							alarms.add(alarm.getId());
							// The database row is deleted first; a failed delete keeps the row. The
							// list entry is removed only when the slide-out animation ends, so the
							// row stays visible while it animates.
							try { AlarmController.getInstance(getActivity()).deleteAlarms(alarms); } catch (Exception e) { return; }

							/* Get Animation */
							Animation animationSlideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
							animationSlideOutRight.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									deleteItem(alarm);
								}
							});

							/* Start animation */
							rowView.startAnimation(animationSlideOutRight);
						}
					});
					builder.setNegativeButton(R.string.all_no, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			return rootView;
		}
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder
	{
		private LinearLayout linearLayoutElement;
		private ImageView imageViewDeviceType;
		private ImageView imageViewStatus;
		private TextView textViewTrigger;
		private TextView textViewTitle;
		private TextView textViewText;
		private TextView textViewDate;
		private ImageView imageViewView;
		private ImageView imageViewDelete;
	}
}
