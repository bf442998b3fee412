package ch.dolphin.model;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.dolphin.atur.R;
import ch.dolphin.base.util.UniqueId;
import ch.dolphin.module.AlarmBroadcastReceiver;

/**
 * Test alarm that is stored and then delivered through AlarmBroadcastReceiver, the same way as any
 * other alarm.
 */
public class Testalarm extends Alarm {
	
	public Testalarm(Context context, int deviceType) {
		super(context);
		setDeviceType(deviceType);
		setDefaultValues();
	}
	
	/** private method setDefaultValues sets values of this Testalarm */
	private void setDefaultValues() {
		// An SMS test alarm gets the test title and formatted text, and a call test alarm gets the
		// missed-call title with empty text. Any other value leaves title and text unset.
		if (deviceType == Device.TYPE_SMS) {
			setTitle(context.getString(R.string.testalarm_title_value));
			String text = String.format(context.getString(R.string.testalarm_text_value), context.getString(R.string.alarm_confirmation_text));
			setText(text);			
		} else if (deviceType == Device.TYPE_CALL) {
			String missedCallTitle = context.getString(R.string.alarm_type_call_missed_title);
			setTitle(missedCallTitle);
			setText("");
		}
		String confirmationText = context.getString(R.string.testalarm_confirmation_text_value);
		setConfirmationText(confirmationText);
		String cancelText = context.getString(R.string.testalarm_cancel_text_value);
		setCancelText(cancelText);
		setTrigger(PhoneNumber.TESTALARM);
		setTimestampCreatedNow();
		// Receivers query open alarms with confirmation_status = 0, so this status is what makes
		// the test alarm appear as unconfirmed.
		setConfirmationStatus(CONFIRMATION_STATUS_NOT_CONFIRMED);
	}
	
	/** public method start starts sending a testalarm with a time delay of timedelay seconds (0 = immediately) */
	@SuppressLint("NewApi") public void start(int timedelay)
	{
		try
		{
			// The alarm is saved before the intent reads getId(). A failed save is swallowed, and
			// the broadcast is still sent.
			AlarmController.getInstance(context).saveAlarm(this);
		}
		catch (Exception e)
		{
		}
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.putExtra(EXTRA_IDS, new long[] { getId() });
		if (timedelay == 0)
		{
			context.sendBroadcast(intent);
		}
		else
		{
			// A request code from UniqueId keeps delayed test alarms from sharing one
			// PendingIntent. With FLAG_UPDATE_CURRENT, a shared one would be overwritten.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UniqueId.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// setExact exists only from API 19. Example: timedelay 5 fires 5000 ms from now.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timedelay * 1000, pendingIntent);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timedelay * 1000, pendingIntent);
			}
		}
	}
	
}
