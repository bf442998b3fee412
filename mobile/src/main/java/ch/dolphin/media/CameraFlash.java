/*
 * Blinks the camera LED by switching torch mode every second, using one shared instance. start
 * opens a camera on a timer thread and schedules the toggling timer. stop cancels both timers and
 * releases the camera on a further timer thread. stopLocked stays set until the opening task
 * finishes, so an earlier stop is recorded in forceStop and carried out by that task. startLocked
 * stays set until cleanup is done. The cameras list and texture are shared across these threads.
 */
package ch.dolphin.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Flash the camera led
 */
public class CameraFlash {
	private static final long TIMER_INTERVAL = 1000L;
	private static CameraFlash cameraFlash = null;

	private List<Camera> cameras = new ArrayList<Camera>();
	/**
	 * Slot 0 holds the timer that opens the camera, and slot 1 the timer that toggles the flash.
	 */
	private Timer[] timers = new Timer[2];
	private SurfaceTexture surfaceTexture;

	private boolean startLocked   = false;
	/**
	 * Starts set, so a stop before any camera has been opened only records forceStop.
	 */
	private boolean stopLocked    = true;
	private boolean forceStop     = false;

	private CameraFlash() {
	}

	public static synchronized CameraFlash getInstance() {
		if (cameraFlash == null) {
			cameraFlash = new CameraFlash();
		}
		return cameraFlash;
	}

	public void start() {
		if (!startLocked) {
			startLocked = true;
			// A stop() while nothing was starting is not carried into this start.
			forceStop = false;
			cameras.clear();
			timers[0] = new Timer();
			timers[0].schedule(new TimerTask() {
				@Override
				public void run() {
					// Opening runs on the timer thread, not on the thread that called start.
					cameras.addAll(getCameras());
					if (cameras.size() > 0) {
						turnFlashOn();
					}

					// Only from here may stop go ahead; a stop that arrived while the camera was
					// opening set forceStop and is carried out now.
					stopLocked = false;
					if (forceStop) {
						stop();
					}
				}
			}, 0);
		}
	}

	public void stop() {
		if (stopLocked) {
			forceStop = true;
		}
		else {
			stopLocked = true;
			forceStop  = false;

			// Cancelling both timers ends the toggling before turnFlashOff releases the camera and
			// clears startLocked.
			for (Timer timer : timers) {
				if (timer != null) {
					timer.cancel();
				}
			}

			turnFlashOff();
		}
	}

	public static boolean isAvailable(Context context) {
		// Both the camera feature and the camera-flash feature must be present.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
			   context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public static boolean isEnabled(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.pref_camera_flash_key), context.getResources().getBoolean(R.bool.pref_camera_flash_default_value));
	}

	private List<Camera> getCameras() {
		List<Camera> cameras = new ArrayList<Camera>();
		int counter = Camera.getNumberOfCameras();
		List<Integer> sortCamera = new ArrayList<Integer>();
		for(int i = 0; i < counter; i++) {
			CameraInfo camInfo = new CameraInfo();
			Camera.getCameraInfo(i, camInfo);
			// Back-facing cameras are put at the front of the order. With camera 0 front and
			// camera 1 back, the order is [1, 0]; with two back cameras, the later one comes
			// first.
			if (camInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				sortCamera.add(0, i);
			} else {
				sortCamera.add(i);
			}
		}
		for(int i : sortCamera) {
			Camera camera;
			try {
				// A camera that throws on open is skipped.
				camera = Camera.open(i);
			} catch(Exception ex) {
				continue;
			}
			Camera.Parameters params = camera.getParameters();
			String flashMode = params.getFlashMode();
			// A null flash mode means no flash, so that camera is released. The first camera with
			// a flash is kept and the search ends, so the list holds at most one camera.
			if (flashMode == null) {
				try {
					camera.release();
				} catch (Exception ex) {
				}
			} else {
				cameras.add(camera);
				break;
			}
		}

		return cameras;
	}

	private void turnFlashOn() {
		// The preview gets this texture as its target, so it runs without a visible view.
		surfaceTexture = new SurfaceTexture(0);

		// Replaces any earlier toggling timer, so only one timer switches the mode.
		if (timers[1] != null) {
			timers[1].cancel();
			timers[1] = null;
		}
		timers[1] = new Timer();
		timers[1].schedule(new TimerTask() {
			@Override
			public void run() {
				for(Camera camera : cameras) {
					try {
						camera.stopPreview();
						Camera.Parameters params = camera.getParameters();
						String flashMode = params.getFlashMode();
						// Each tick switches between torch and off; any mode other than torch
						// becomes torch. With TIMER_INTERVAL at 1000 ms, the LED is lit for one
						// second and dark for the next, and the first tick runs at once.
						String newMode = flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)
								? Camera.Parameters.FLASH_MODE_OFF
								: Camera.Parameters.FLASH_MODE_TORCH;
						params.setFlashMode(newMode);
						camera.setParameters(params);
						camera.setPreviewTexture(surfaceTexture);
						camera.startPreview();
					} catch (Exception ex) {
						// error
					}
				}
			}
		}, 0, TIMER_INTERVAL);
	}

	private void turnFlashOff() {
		// Cleanup runs on its own timer thread. startLocked clears only after the cameras and
		// texture are released, so a start() before that is ignored. The task then cancels its
		// timer, so the timer's thread ends.
		final Timer offTimer = new Timer();
		offTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				for(Camera camera : cameras) {
					try {
						if (camera != null) {
							camera.stopPreview();
							camera.release();
						}
					} catch (Exception ex) {
						// error
					}
                }
				cameras.clear();
				if (surfaceTexture != null) {
					surfaceTexture.release();
					surfaceTexture = null;
				}
				startLocked = false;
				offTimer.cancel();
			}
		}, 0);
	}
}
