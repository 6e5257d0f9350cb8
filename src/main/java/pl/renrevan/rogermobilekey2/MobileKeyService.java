/*
 * Runs as a started background service that keeps an ongoing notification and tracks screen and
 * lock state through broadcasts. While the screen is on, it attaches shake and rotate gesture
 * listeners to the accelerometer. onStartCommand registers both receivers with one shared filter
 * and starts a one-second tick thread. It registers the sensor listeners unless the static
 * Utils.sensorManagerRegistered flag says they already are. The screen receiver sets the static
 * Utils.blockGestures and Utils.deviceIsLocked flags that the gesture listeners read. onDestroy
 * undoes the receivers, the listeners and the thread.
 */
package pl.renrevan.rogermobilekey2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

public class MobileKeyService extends Service {

	SensorManager mSensorManager;
	Sensor accelerometerSensor;
	DBHelper database;
	NotificationManager mNotificationManager;
	Notification.Builder mBuilder;
	private ShakeEventListener shakeSensorListener;
	private RotateEventListener rotateSensorListener;
	int mT = 0;
	int mTble = 0;
	ServiceTickTimerThread mServiceTickTimerThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		database = new DBHelper(this);
		Log.e("MobileKeyService onStartCommand" , "onStartCommand");
		final IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Both receivers are registered with this filter, so each one receives all four actions
		// and checks the action itself.
		screenFilter.addAction("CloseNotificationAction");

		mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		registerScreenReceiver(screenFilter);
		// The flag is static, so listeners attached by an earlier start are not attached a second
		// time.
		if(!Utils.sensorManagerRegistered) {
			registerSensorManagerAndListeners();
		}
		registerCloseNotificationReceiver(screenFilter);

		// Each start resets both counters, but the tick thread is created only once per service
		// instance.
		mT = 0;
		mTble = 0;
		if (mServiceTickTimerThread == null) {
			mServiceTickTimerThread = new ServiceTickTimerThread();
			mServiceTickTimerThread.start();
		}

		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.main_icon_notification);
		mBuilder = new Notification.Builder(this)
				.setSmallIcon(R.mipmap.main_icon_notification)
				.setLargeIcon(bm)
				.setContentTitle(getApplicationContext().getResources().getString(R.string.service_notification_content_title))
				.setOngoing(true)
				.setAutoCancel(false);

		Intent mIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		mBuilder.setContentIntent(contentIntent);
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is the notification that the close receiver and onTaskRemoved later cancel or post
		// again.
		mNotificationManager.notify(0, mBuilder.build());

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlocking marks the device as unlocked and allows gestures only when the
			// refSettingsMKServiceCheckbox preference is true.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                boolean stateOfRefCheckboxMKService = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
				Utils.deviceIsLocked = false;
                if(stateOfRefCheckboxMKService) {
                    Utils.blockGestures = false;
                } else {
                    Utils.blockGestures = true;
                }
			} else if (!intent.getAction().equals("CloseNotificationAction")) {
				Utils.blockGestures = true;
				Utils.deviceIsLocked = true;
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Listeners are dropped while the screen is off and reattached on screen on, if
				// the shared flag shows none are attached.
				try {
					unregisterSensorManagerAndListeners();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.w("###########RMKv2@@@@@@@@@@@@", "wasScreenOn = false");
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if(!Utils.sensorManagerRegistered) {
					registerSensorManagerAndListeners();
				}
				Log.w("###########RMKv2@@@@@@@@@@@@", "wasScreenOn = true");
			}
		}
	};

	private BroadcastReceiver closeNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("CloseNotificationAction")) {
                boolean stateOfRefCheckboxMKService = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
                // With the preference off, the notification is removed; with it on, the
                // notification built in onStartCommand is posted again.
                if(!stateOfRefCheckboxMKService) {
                    mNotificationManager.cancel(0);
                } else {
                    mNotificationManager.notify(0, mBuilder.build());
                }
			}
		}
	};

	public void registerSensorManagerAndListeners() {
		if(mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

		// Add rotate listener
		rotateSensorListener = new RotateEventListener(this, database);
		rotateSensorListener.setOnRotateListener(new RotateEventListener.OnRotateListener() {
			@Override
			public void onRotate() {
				Log.w("onRotate called" , "onRotate");
			}
		});

		// Add shake listener
		shakeSensorListener = new ShakeEventListener(this, database);
		shakeSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			@Override
			public void onShake() {
				Log.w("onShake called" , "onShake");
			}
		});

		// Both listeners receive readings from the same accelerometer at the normal rate.
		accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager
				.registerListener(shakeSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager
				.registerListener(rotateSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		Utils.sensorManagerRegistered = true;
	}

	public void unregisterSensorManagerAndListeners() {
		// Nothing happens unless all three references are set. Clearing them afterwards makes the
		// next register call fetch a new SensorManager and build new listeners.
		if(mSensorManager != null && shakeSensorListener != null && rotateSensorListener != null) {
			mSensorManager.unregisterListener(shakeSensorListener);
			mSensorManager.unregisterListener(rotateSensorListener);
			mSensorManager = null;
			shakeSensorListener = null;
			rotateSensorListener = null;
			Utils.sensorManagerRegistered = false;
		}
	}

	public void registerScreenReceiver(IntentFilter screenFilter) {
		registerReceiver(screenStateReceiver, screenFilter);
	}

	public void registerCloseNotificationReceiver(IntentFilter screenFilter) {
		registerReceiver(closeNotificationReceiver, screenFilter);
	}

	public void unregisterSensorReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Setting the field to null after a successful call makes any second call do
		// nothing.
		if (screenStateReceiver != null) {
			try {
				unregisterReceiver(screenStateReceiver);
				screenStateReceiver = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.e("MobileKeyService onDestroy" , "destroyed");
		this.unregisterSensorReceiver();
		this.unregisterSensorManagerAndListeners();
		if (mServiceTickTimerThread != null) {
			mServiceTickTimerThread.interrupt();
		}
		try {
			unregisterReceiver(closeNotificationReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the task is swiped away, gestures are unblocked, the notification is removed and
		// the service stops.
		Utils.blockGestures = false;
		Log.e("MobileKeyService onTaskRemoved" , "onTaskRemoved");
        mNotificationManager.cancel(0);
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	private class ServiceTickTimerThread extends Thread {
		@Override
		public void run() {
			super.run();

			while(!isInterrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt during sleep, as sent by onDestroy, ends the thread.
					return;
				}
				// mT counts whole seconds since the last start. mTble advances only while it is
				// above zero and wraps at 7, so starting from 1 it returns to 0 after six ticks.
				mT++;
				if(mTble > 0) {
					mTble++;
				}
				if(mTble == 7) {
					mTble = 0;
				}
			}
		}
	}

}
