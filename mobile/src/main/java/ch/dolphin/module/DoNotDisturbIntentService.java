package ch.dolphin.module;

import android.app.IntentService;
import android.content.Intent;

public class DoNotDisturbIntentService extends IntentService {		

	public DoNotDisturbIntentService() {
		super("DoNotDisturbIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// reset do not disturb to its default value
    	DoNotDisturb doNotDisturb = DoNotDisturb.getInstance(this);
    	// reset() clears the alarm, the notification and the start time before the listener hears
    	// onTimeFinished on this worker thread. The open alarms are shown last.
    	doNotDisturb.reset();

    	// inform the listener that the time has finished
		DoNotDisturb.OnDoNotDisturbListener onDoNotDisturbListener = doNotDisturb.getOnDoNotDisturbListener();
		if (onDoNotDisturbListener != null) {
			onDoNotDisturbListener.onTimeFinished();
		}
		
		doNotDisturb.showOpenAlarms();
	}
}
