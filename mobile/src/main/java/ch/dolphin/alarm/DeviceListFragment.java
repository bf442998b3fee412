/*
 * Lists the stored devices and routes the user to DeviceEditActivity to add or edit one, and also
 * offers list sorting and do-not-disturb durations from its options menu. The list adapter starts
 * empty and is refilled from DeviceController on every resume, so changes made in the edit screen
 * show up on return. Adding goes through a type-choice dialog and then startActivityDeviceEdit,
 * while tapping a row or the adapter's edit callback goes through editElement. Delete and save
 * callbacks from the adapter write straight to DeviceController.
 */
package ch.dolphin.alarm;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.dolphin.adapter.DeviceListAdapter;
import ch.dolphin.adapter.DeviceTypeAdapter;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;
import ch.dolphin.model.PhoneNumber;
import ch.dolphin.module.DoNotDisturb;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		DeviceListAdapter.OnDeviceListAdapterListener {

	private DeviceListAdapter deviceListAdapter;
	private ListView listView;
	private NavigationDrawerFragment navigationDrawerFragment;

	public DeviceListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the hosting activity to be MainActivity; any other host throws
		// ClassCastException here.
		navigationDrawerFragment = ((MainActivity) getActivity()).getNavigationDrawerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_devicelist, container, false);

		FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.FloatingActionButtonDeviceList);
		floatingActionButton.setOnClickListener(this);

		// The adapter is created with an empty list; setContent fills it in onResume.
		deviceListAdapter = new DeviceListAdapter(getActivity(), R.layout.element_device_list, R.id.TextViewElementDeviceList,
				new ArrayList<Device>());
		deviceListAdapter.setOnDeviceListAdapterListener(this);

		listView = (ListView) view.findViewById(R.id.ListViewDeviceList);
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setAdapter(deviceListAdapter);

		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setContent();
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu... this adds items to the action bar if it is present.
		getActivity().getMenuInflater().inflate(R.menu.device_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort_name_asc: {
				// Each sort entry sorts the adapter and then scrolls back to the top of the list.
				deviceListAdapter.sort(DeviceListAdapter.SortType.NAME_ASC);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_name_desc: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.NAME_DESC);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_number_asc: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.NUMBER_ASC);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_number_desc: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.NUMBER_DESC);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_status_activ: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.STATUS_ACTIV);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_status_inactiv: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.STATUS_INACTIV);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_type_sms: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.TYPE_SMS);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_sort_type_call: {
				deviceListAdapter.sort(DeviceListAdapter.SortType.TYPE_CALL);
				listView.setSelectionAfterHeaderView();
				return true;
			}
			case R.id.menu_do_not_disturb_off: {
				// Each do-not-disturb entry picks the value at a fixed position of the same
				// resource array, so the menu order must match that array's order.
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[0]);
				return true;
			}
			case R.id.menu_do_not_disturb_5_minutes: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[1]);
				return true;
			}
			case R.id.menu_do_not_disturb_15_minutes: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[2]);
				return true;
			}
			case R.id.menu_do_not_disturb_30_minutes: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[3]);
				return true;
			}
			case R.id.menu_do_not_disturb_1_hour: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[4]);
				return true;
			}
			case R.id.menu_do_not_disturb_2_hours: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[5]);
				return true;
			}
			case R.id.menu_do_not_disturb_4_hours: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[6]);
				return true;
			}
			case R.id.menu_do_not_disturb_8_hours: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[7]);
				return true;
			}
			case R.id.menu_do_not_disturb_1_day: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[8]);
				return true;
			}
			case R.id.menu_do_not_disturb_1_week: {
				setDoNotDisturb(getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[9]);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every resume, so edits saved in DeviceEditActivity are visible when the user comes
	 * back.
	 */
	private void setContent() {
		List<Device> results = new ArrayList<Device>();
		try {
			results = DeviceController.getInstance(getActivity()).getDevices("");
		} catch (Exception e) {
			// Nothing to do
		}
		deviceListAdapter.clear();
		deviceListAdapter.addAll(results);
		// Re-applies the adapter's current sort type so a reload keeps the order the user chose.
		deviceListAdapter.sort(deviceListAdapter.getSortType());
		deviceListAdapter.notifyDataSetChanged();
	}

	private void removeTutorial() {
		View viewTutorial = getActivity().findViewById(R.id.RelativeLayoutTutorial);
		if (viewTutorial != null) {
			// Triggers the tutorial view's own click handler instead of changing it directly;
			// nothing happens if the layout has no tutorial view.
			viewTutorial.performClick();
		}
	}

	private void setDoNotDisturb(String durationInSeconds) {
		DoNotDisturb doNotDisturb = DoNotDisturb.getInstance(getActivity());
		// The default is stored as an index in a string resource; a non-numeric value would make
		// Integer.valueOf throw here.
		int defaultValueIndex = Integer.valueOf(getString(R.string.pref_do_not_disturb_default_value));
		int index;
		try {
			index = doNotDisturb.getIndexInResourceArray(durationInSeconds);
		}
		catch (Exception e) {
			// An unknown duration leaves the saved preference and the running state untouched.
			return;
		}
		doNotDisturb.saveTimeToPreferences(durationInSeconds);
		// Picking the default index resets the module and shows open alarms; any other duration
		// restarts it, calling stop before start so an earlier timer is replaced by the new
		// duration.
		if (index == defaultValueIndex) {
			doNotDisturb.reset();
			doNotDisturb.showOpenAlarms();
		}
		else {
			doNotDisturb.stop();
			doNotDisturb.start();
		}
	}

	/*
	 * Called from the device type dialog. Closes the navigation drawer and the tutorial and starts the edit activity by an
	 * Intent. The type of device is put in the Extra ExtraDeviceType for call or sms.
	 */
	private void startActivityDeviceEdit(final int deviceType) {
		if (navigationDrawerFragment.isDrawerOpen()) {
			navigationDrawerFragment.closeDrawer();
		}
		removeTutorial();
		Intent intent = new Intent(getActivity(), DeviceEditActivity.class);
		// Only the type is sent and no device id, so DeviceEditActivity reads the id as -1 and
		// opens in add mode.
		intent.putExtra(Device.EXTRA_DEVICE_TYPE, deviceType);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/*
	 * Starts the edit activity for the given device by an Intent, unless its number is a system number. In the extras the
	 * type and id of the device are saved.
	 */
	private void editElement(Device device) {
		// Rows whose number is a system number are ignored, so tapping them opens nothing.
		if (!PhoneNumber.isSystemNumber(device.getNumber())) {
			Intent intent = new Intent(getActivity(), DeviceEditActivity.class);
			// A type other than SMS or call puts no type extra, and DeviceEditActivity then falls
			// back to its SMS default.
			if (device.getType() == Device.TYPE_SMS) {
				intent.putExtra(Device.EXTRA_DEVICE_TYPE, Device.TYPE_SMS);
			}
			else if (device.getType() == Device.TYPE_CALL) {
				intent.putExtra(Device.EXTRA_DEVICE_TYPE, Device.TYPE_CALL);
			}
			// DeviceEditActivity treats an id greater than zero as edit mode and loads this
			// device.
			intent.putExtra(Device.EXTRA_DEVICE_ID, device.getId());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/*
	 * If the floating button is clicked, method is called to start a dialog to choose the device type for the new device.
	 * Is one selected, the activity will be started by startActivityDeviceEdit().
	 */
	@Override
	public void onClick(View view) {
		List<Integer> elements = new ArrayList<Integer>();
		elements.add(0);
		elements.add(1);
		// The two list entries 0 and 1 are the values DeviceTypeAdapter renders, one per device
		// type.
		final DeviceTypeAdapter adapter = new DeviceTypeAdapter(getActivity(), R.layout.element_device_type, elements);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.device_list_add);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						// The dialog position is passed on unchanged as the device type value, so
						// the order of elements above decides which type each row starts.
						startActivityDeviceEdit(0);
						break;
					}
					case 1: {
						startActivityDeviceEdit(1);
						break;
					}
				}
			}
		});
		builder.setNeutralButton(R.string.all_cancel, null);
		builder.create().show();
	}

	/*
	 * After choosing an element from the list, the device at this position is opened for editing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions map one-to-one to adapter items because the list has no header views.
		editElement(deviceListAdapter.getItem(position));
	}

	@Override
	public void onDeviceDelete(Device device) {
		try {
			// Failures are swallowed, so a delete that fails gives the user no feedback.
			DeviceController.getInstance(getActivity()).deleteDevice(device.getId());
		} catch (Exception e) {
		}
	}

	@Override
	public void onDeviceEdit(Device device) {
		editElement(device);
	}
	@Override
	public void onDeviceSave(Device device) {
		try {
			DeviceController.getInstance(getActivity()).saveDevice(device);
		} catch (Exception e) {
		}
		// Redraws the rows so the saved values, such as a changed status, are shown at once.
		deviceListAdapter.notifyDataSetChanged();
	}

}
