/*
 * Runs the alarm notice for a fixed time. After one second it starts rumble, camera flash, sound
 * and wearable alarming, each only when its run check passes, and after ALARM_STOP_TIMER_SEK
 * seconds it stops itself. The timer threads only post to behaviourHandler, so each start runs on
 * the main thread and first checks behaviourStop, which skips any start that arrives after
 * onDestroy. onDestroy cancels the timers and stops the behaviours that may be running. If the
 * bell should still ring at timeout, the ring is cleared and ReminderManager is started.
 */
package ch.dolphin.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import ch.dolphin.media.CameraFlash;
import ch.dolphin.media.Rumble;
import ch.dolphin.media.Sound;
import ch.dolphin.model.AlarmType;
import ch.dolphin.model.SilentAlarm;
import ch.dolphin.module.AlarmBellManager;
import ch.dolphin.module.PhoneStateMonitor;
import ch.dolphin.module.ReminderManager;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmNoticeService extends Service
{
	/**
	 * Seconds until the service stops itself; 120 becomes 120000 ms in the schedule call.
	 */
	public static final int ALARM_STOP_TIMER_SEK = 120;

	/**
	 * One slot per timer: 0 is the stop timer, then rumble, flash, sound and wearable; slots whose
	 * behaviour is off stay null and onDestroy skips them.
	 */
	private Timer[] behaviourTimers = new Timer[5];
	/**
	 * Created with the service on the main thread, so the runnables posted to it run there.
	 */
	private Handler behaviourHandler = new Handler();
	/**
	 * Set in onDestroy; each start runnable checks it, so nothing starts after the service is
	 * destroyed.
	 */
	private boolean behaviourStop = false;
	/**
	 * Lets onDestroy stop the flash only when it was actually started.
	 */
	private boolean behaviourCameraStarted = false;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		/* Initiate alarm type */
		AlarmType.getInstance().setType(Sound.isCustomSound(Sound.getSoundIndexFromPreferences(this)) ? AlarmType.TYPE_CUSTOM : AlarmType.TYPE_DEFAULT);

		/* Start service behaviours */
		this.behaviourTimers[0] = new Timer();
		this.behaviourTimers[0].schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// If the bell should still ring when the time is up, the ring flag is cleared and
				// a reminder is started; the service stops itself in both cases.
				if (AlarmBellManager.getInstance().shouldRing())
				{
					/* Cancel alarm bell */
					AlarmBellManager.getInstance().setRing(false);

					ReminderManager reminderManager = ReminderManager.getInstance(AlarmNoticeService.this);
					reminderManager.start();
				}
				stopSelf();
			}
		}, 1000L * ALARM_STOP_TIMER_SEK);
		
		if (runRumble())
		{
			this.behaviourTimers[1] = new Timer();
			this.behaviourTimers[1].schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					/* Post to the main thread */
					AlarmNoticeService.this.behaviourHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!AlarmNoticeService.this.behaviourStop)
							{
								/* Start rumble */
								Rumble.getInstance(AlarmNoticeService.this).start();
							}
						}
					});
				}
			}, 1000L);
		}

		if (runCameraFlash())
		{
			this.behaviourTimers[2] = new Timer();
			this.behaviourTimers[2].schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					/* Post to the main thread */
					AlarmNoticeService.this.behaviourHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!AlarmNoticeService.this.behaviourStop)
							{
								/* Start camera flash */
								AlarmNoticeService.this.behaviourCameraStarted = true;
								CameraFlash.getInstance().start();
							}
						}
					});
				}
			}, 1000L);
		}

		if (runSound())
		{
			this.behaviourTimers[3] = new Timer();
			this.behaviourTimers[3].schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					/* Post to the main thread */
					AlarmNoticeService.this.behaviourHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!AlarmNoticeService.this.behaviourStop)
							{
								/* Start sound */
								Sound sound = Sound.getInstance();
								Sound.setVolumeFull(AlarmNoticeService.this);
								sound.play(AlarmNoticeService.this);
							}
						}
					});
				}
			}, 1000L);
		}

		if (runWearable())
		{
			this.behaviourTimers[4] = new Timer();
			this.behaviourTimers[4].schedule(new TimerTask() {
				@Override
				public void run()
				{
					/* Post to the main thread */
					AlarmNoticeService.this.behaviourHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!AlarmNoticeService.this.behaviourStop)
							{
								/* Start wearable */
								ch.dolphin.media.Wearable.getInstance(AlarmNoticeService.this).startAlarming();
							}
						}
					});
				}
			}, 1000L);
		}
	}

	@Override
	public void onDestroy()
	{
		// Set before anything else so that runnables already posted to the handler see it and do
		// not start a behaviour.
		this.behaviourStop = true;

		super.onDestroy();

	    /* Cancel behaviour timers */
	    for (Timer timer : this.behaviourTimers)
	    {
	    	if (timer != null)
	    	{
	    		// Cancelling a timer keeps any start that is still pending from being posted.
	    		timer.cancel();
	    	}
	    }
		
		/* Stop and reset used behaviours */
		if (Rumble.isAvailable(this))
		{
			Rumble rumble = Rumble.getInstance(this);
			rumble.stop();
		}
		if (this.behaviourCameraStarted)
		{
			this.behaviourCameraStarted = false;
			CameraFlash cameraFlash = CameraFlash.getInstance();
			cameraFlash.stop();
		}
		Sound sound = Sound.getInstance();
		sound.stop();
		sound.resetVolume(this);
		sound.destory();
		// Wearable alarming is stopped even when it was never started.
		ch.dolphin.media.Wearable.getInstance(this).stopAlarming();
	}

	/* ##################### Behaviour ##################### */

	private boolean runRumble()
	{
		return (Rumble.isAvailable(this) && Rumble.isEnabled(this));
	}

	private boolean runCameraFlash()
	{
		return (CameraFlash.isAvailable(this) && CameraFlash.isEnabled(this));
	}

	private boolean runSound()
	{
		// Sound plays unless the device is muted, or silent alarm is enabled while a phone call is
		// active.
		return (!Sound.isMute(this) && 
				!(SilentAlarm.isEnabled(this) && 
				  PhoneStateMonitor.isPhoneConversationActive(this)));
	}
	
	private boolean runWearable()
	{
		return (ch.dolphin.media.Wearable.isEnabled(this));
	}
}
