/*
 * On the first phone-state broadcast in a process, registers one PhoneStateMonitor for call-state
 * changes; later broadcasts find it set and do nothing.
 */
package ch.dolphin.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	
	private static PhoneStateMonitor phoneStateMonitor;

	@Override
	public void onReceive(Context context, Intent intent){
		// The static field lives as long as the process, so the listener is registered at most
		// once per process.
		if (phoneStateMonitor == null) {
			phoneStateMonitor = new PhoneStateMonitor(context);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
}
