package ch.dolphin.alarm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.PhoneNumber;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;
import ch.dolphin.widget.EditText;
import ch.dolphin.widget.TextView;

import java.util.ArrayList;

/**
 * Adds or edits one device. The mode comes from ExtraDeviceID, and the type comes from
 * ExtraDeviceType.
 */
public class DeviceEditActivity extends DolphinActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_CONTACT = 0;
	/**
	 * NUMBER and NAME index both textViews and editTexts; a label and its field share the same
	 * index.
	 */
	private static final int NUMBER = 0;
	private static final int NAME = 1;
	private TextView[] textViews = new TextView[2];
	private EditText[] editTexts = new EditText[2];
	private Animation animation;
	private Mode mode;
	private Device device;
	private int deviceType;
	private ArrayList<String> contactPhoneNumbers;
	private String contactName;
	/**
	 * Captured before any error coloring, so areValuesCorrect can restore the original label
	 * color.
	 */
	private int textViewColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mode = Mode.ADD;
		contactName = "";

		// Get the variables from the Intent.
		deviceType = getIntent().getIntExtra(Device.EXTRA_DEVICE_TYPE, Device.TYPE_SMS);

		setContentView(R.layout.activity_device_edit);

		textViews[NUMBER] = (TextView) findViewById(R.id.TextViewDeviceNumber);
		textViews[NAME] = (TextView) findViewById(R.id.TextViewDeviceName);
		editTexts[NUMBER] = (EditText) findViewById(R.id.EditTextDeviceNumber);
		editTexts[NAME] = (EditText) findViewById(R.id.EditTextDeviceName);
		// Save textviewcolor as it changes on error and must be back on edit.
		textViewColor = textViews[NUMBER].getCurrentTextColor();

		findViewById(R.id.ButtonDeviceSave).setOnClickListener(this);
		findViewById(R.id.ButtonDevicePhonebook).setOnClickListener(this);

		setMode();
		animation = AnimationUtils.loadAnimation(this, R.anim.shake);
		setActionBar();
		// Keep the screen on while editing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}

	/*
	 * The method onActivityResult is defined to receive a result from Intents. After getting the result, we check which
	 * Intent it was by the given request code. If its from the phonebook, we get the phone number from the Intent result
	 * and put it to the textview.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CONTACT && resultCode == RESULT_OK) {
			contactPhoneNumbers = new ArrayList<String>();

			// Numbers from every returned row are collected, but contactName is overwritten per
			// row, so the name of the last row wins.
			Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
			while (cursor.moveToNext()) {
				String contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

				String contactHasPhoneNumber = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (contactHasPhoneNumber.equals("1")) {
					Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = ?", new String[] { contactID }, null);

					while (phoneCursor.moveToNext()) {
						// From Jelly Bean on, DATA4 holds the normalized number and is preferred.
						// When it is null, the row falls through to the raw Phone.NUMBER.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							String contactNumberNormalized = phoneCursor.getString(phoneCursor
									.getColumnIndex(ContactsContract.Data.DATA4));
							if (contactNumberNormalized != null) {
								contactPhoneNumbers.add(contactNumberNormalized);
								// Skip the raw-number add so each phone row contributes exactly
								// one entry.
								continue;
							}
						}
						String contactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
						contactPhoneNumbers.add(contactNumber);
					}
					phoneCursor.close();
				}

				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			cursor.close();

			// Normalize phone number.
			for (int i = 0; i < contactPhoneNumbers.size(); i++) {
				contactPhoneNumbers.set(
						i,
						PhoneNumber.normalizedNumber(contactPhoneNumbers.get(i),
								ch.dolphin.base.util.Device.getSimCountry(this)));
			}

			// If no number is found, take the name only and show a hint.
			if (contactPhoneNumbers.size() == 0) {
				// Clear the number so a previous number is not left paired with the new contact's
				// name.
				editTexts[NUMBER].setText("");
				editTexts[NAME].setText(contactName);
				Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayoutDeviceContainer),
						R.string.device_snackbar_no_number_found, Snackbar.LENGTH_LONG);
				android.widget.TextView textView = (android.widget.TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(getResources().getColor(R.color.app_text_light));
				snackbar.show();
			}
			// If only on number, put in the field.
			else if (contactPhoneNumbers.size() == 1) {
				editTexts[NUMBER].setText(contactPhoneNumbers.get(0));
				editTexts[NAME].setText(contactName);
			}
			// If multible numbers are available, show them in a dialog to choose them.
			else {
				ArrayAdapter<String> phonelistAdapter = new ArrayAdapter<String>(this,
						android.R.layout.select_dialog_item, contactPhoneNumbers);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.device_dialog_choose_number_title);
				dialog.setAdapter(phonelistAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes contactPhoneNumbers directly, because the adapter is
						// backed by that same list.
						editTexts[NUMBER].setText(contactPhoneNumbers.get(which));
						editTexts[NAME].setText(contactName);
					}
				});
				dialog.setNeutralButton(R.string.all_cancel, null);
				dialog.create().show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finishActivity();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}

		}
	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.ToolbarDefault);
		toolbar.setTitle((mode == Mode.ADD) ? R.string.device_title_add : R.string.device_title_edit);
		// The SMS type is shown as SMS; any other value is shown as call.
		toolbar.setSubtitle((deviceType == Device.TYPE_SMS) ? R.string.device_type_sms : R.string.device_type_call);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/*
	 * Check if activity was called by an intent with the extra ExtraDeviceID or not. If its called with the Extra the
	 * device already exists and is loaded for editing. If not, a new device is added.
	 */
	private void setMode() {
		// Missing extra defaults to -1; only ids greater than 0 open EDIT mode, so 0 also means
		// ADD.
		long deviceID = getIntent().getLongExtra(Device.EXTRA_DEVICE_ID, -1);
		if (deviceID > 0) {
			mode = Mode.EDIT;
			try {
				device = DeviceController.getInstance(this).getDevice(deviceID);
			} catch (Exception e) {
				device = new Device();
				device.setId(deviceID);
			}
		}
		else {
			mode = Mode.ADD;
			device = new Device();
			device.setType(deviceType);
		}
		editTexts[NUMBER].setText(device.getNumber());
		editTexts[NAME].setText(device.getName());
	}

	/**
	 * Builds a fresh device from the current field values. The id comes from the loaded or new
	 * device. Status is carried over only in EDIT mode; in ADD mode it keeps the Device default.
	 */
	private Device createDevice() {
		Device device = new Device();
		device.setId(this.device.getId());
		device.setType(deviceType);
		device.setNumber(PhoneNumber.normalizedNumber(editTexts[NUMBER].getText().toString(),
				ch.dolphin.base.util.Device.getSimCountry(this)));
		device.setName(editTexts[NAME].getText().toString());
		if (mode == Mode.EDIT) {
			device.setStatus(this.device.getStatus());
		}
		return device;
	}

	/*
	 * If the data is not in the correct format, the labels are changed to the error color and the fields are shaken.
	 */
	private boolean areValuesCorrect() {
		boolean correctValues = true;

		// Reset every label first, so errors from an earlier attempt disappear once fixed.
		for (TextView textView : textViews) {
			textView.setTextColor(textViewColor);
		}

		String number = editTexts[NUMBER].getText().toString();
		// The number must have at least 2 characters and at least one digit: "1" fails on length,
		// "ab" fails on the digit, "+1" passes. The duplicate check runs only in ADD mode, so an
		// edited device may keep its own number. Because || short-circuits, the duplicate Snackbar
		// appears only when the first two checks pass.
		if (number.length() < 2 || !number.matches("^.*[0-9]{1,}.*$") || (mode == Mode.ADD && isNumberAlreadyUsed())) {
			textViews[NUMBER].setTextColor(getResources().getColor(R.color.error));
			editTexts[NUMBER].startAnimation(animation);
			correctValues = false;
		}

		String name = editTexts[NAME].getText().toString();
		if (name.length() < 2) {
			textViews[NAME].setTextColor(getResources().getColor(R.color.error));
			editTexts[NAME].startAnimation(animation);
			correctValues = false;
		}

		return correctValues;
	}

	/**
	 * Check if the device number is already in use by another device. This also checks for the type!
	 * 
	 * @return true if the number is in use already.
	 */
	private boolean isNumberAlreadyUsed() {
		boolean isUsed = false;
		// Normalized exactly as in createDevice, so the lookup matches the stored form.
		String number = PhoneNumber.normalizedNumber(editTexts[NUMBER].getText().toString(),
				ch.dolphin.base.util.Device.getSimCountry(this));

		Device device = null;
		try {
			// Lookup is by type and number, so the same number under the other type is not a
			// duplicate. A failed lookup counts as "not used".
			device = DeviceController.getInstance(this).getDevice(deviceType, number);
		} catch (Exception e) {
			// Nothing to do
		}

		if (device != null) {
			String text;
			String deviceTypeString = (device.getType() == Device.TYPE_SMS) ? getString(R.string.device_type_sms)
					: getString(R.string.device_type_call);
			text = getString(R.string.device_toast_number_already_used, device.getName(), deviceTypeString);

			Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayoutDeviceContainer), text,
					Snackbar.LENGTH_LONG);
			android.widget.TextView textView = (android.widget.TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(R.color.app_text_light));
			snackbar.show();

			isUsed = true;
		}

		return isUsed;
	}

	private void finishActivity() {
		// Close directly when nothing has changed, otherwise ask before discarding the changes.
		if (device.equalValues(createDevice())) {
			this.finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(true);
			dialog.setMessage(R.string.dialog_data_modified_text);
			dialog.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					DeviceEditActivity.this.finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
			dialog.setNegativeButton(R.string.all_no, null);
			dialog.create().show();
		}
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/*
	 * Methods onClick is called, if one of the two buttons (save, add by phonebook) has been clicked. With the button
	 * "Save" the data will be saved in the database if it is valid and changed, then the activity is finished. With
	 * Phonebook the Intent "Pick" from the provider ContactsContract.Contacts.CONTENT_URI will return a contact, which is
	 * handled in onActivityResult.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ButtonDevicePhonebook) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_CONTACT);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else if (view.getId() == R.id.ButtonDeviceSave) {
			if (areValuesCorrect()) {
				Device newDevice = createDevice();
				// Writes only when something changed. Save failures are swallowed, and the
				// activity closes either way.
				if (!newDevice.equalValues(device)) {
					try {
						DeviceController.getInstance(view.getContext()).saveDevice(newDevice);
					} catch (Exception e) {
					}
				}
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	}

	private enum Mode {
		ADD, EDIT
	}

}
