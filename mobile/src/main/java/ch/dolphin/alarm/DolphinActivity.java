package ch.dolphin.alarm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.dolphin.atur.R;

/**
 * Base activity that styles the recent-apps entry on creation.
 */
public class DolphinActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRecentAppsLayout();
	}

	/**
	 * Set up the {@link android.app.ActivityManager.TaskDescription}, a special entry for the recent apps list
	 * customizing the appearance of the activity's entry in that list.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setRecentAppsLayout() {
		// TaskDescription exists only from Lollipop on; older versions keep the default
		// recent-apps entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.ic_launcher_white_border);
			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
					getString(R.string.app_name), icon, getResources().getColor(R.color.app_main));
			this.setTaskDescription(taskDescription);
		}
	}

}
