/*
 * Watches the system screen-brightness mode and level settings, forwards each change to native
 * callbacks, and lets native code read or change both. register attaches the observer to the two
 * setting URIs, and onChange compares the changed URI with them to decide which callback to fire
 * with a fresh read. A level change goes through a short-lived activity. setBrightness wakes the
 * screen for a moment and launches BrightnessActivity with the level as an extra. The activity
 * writes the setting 500 ms later, applies it to its own window and finishes itself.
 */
package com.zenrovex.situations.plugins;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenrovex.situations.SituationsCommon;

public class SituationsBrightness extends ContentObserver
{
	// Java callbacks

	private native void automaticChanged(boolean enabled);
	private native void brightnessChanged(int level);

	// Java implementation

	private Context mContext = null;

	public SituationsBrightness()
	{
		// With no Handler, onChange is called directly on the thread that delivers the
		// notification rather than being posted to a looper.
		super(null);

		mContext = SituationsCommon.context();
	}

	public void register()
	{
		ContentResolver cr = mContext.getContentResolver();

		// notifyForDescendants is false, so only these exact URIs match, which lets onChange tell
		// them apart with equals.
		cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, this);
		cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, this);
	}

	public void unregister()
	{
		ContentResolver cr = mContext.getContentResolver();

		// A single call detaches this observer from both URIs registered above.
		cr.unregisterContentObserver(this);
	}

	public boolean hasAutomatic()
	{
		boolean ret = false;

		try
		{
			SensorManager sm = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
			// Automatic mode is offered only when a light sensor exists; any failure, such as a
			// missing sensor service, leaves the result false.
			ret = (sensor == null ? false : true);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return ret;
	}

	public boolean isAutomatic()
	{
		boolean ret = false;

		try
		{
			// Any mode other than manual counts as automatic; if the setting is absent, getInt
			// throws, the exception is caught and false is returned.
			ret = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return ret;
	}

	public void setAutomatic(boolean enabled)
	{
		// A failed write is printed and ignored, so the caller gets no result; the observer
		// reports the real mode once it changes.
		try
		{
			if(enabled)
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			else
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public int brightness()
	{
		// Returns -1 when the setting is absent; no range is enforced here.
		return Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	@SuppressLint("Wakelock")
	public void setBrightness(int level)
	{
		try
		{
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// A dim wake lock that also wakes the screen, held for at most 5000 ms and released by
			// that timeout rather than by a release call.
			WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "situationsBrightnessWakeLock");
			wakeLock.acquire(5000);

			Intent intent = new Intent(mContext, BrightnessActivity.class);
			// NEW_TASK is needed to start an activity from a context that is not an activity;
			// REORDER_TO_FRONT makes a running instance receive onNewIntent instead of creating a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("brightness", level);
			mContext.startActivity(intent);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onChange(boolean selfChange)
	{
		// The older signature has no URI, so it forwards null; the two-argument version then
		// throws on uri.equals, catches it, and fires no callback.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri)
	{
		try
		{
			// Each branch rereads the current value instead of trusting the notification, so the
			// native side always gets the setting as stored.
			if(uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE)))
				automaticChanged(isAutomatic());
			else if(uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)))
				brightnessChanged(brightness());
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public static class BrightnessActivity extends Activity
	{
		private static final int DELAYED_MESSAGE = 1;

		private Handler mHandler = null;
		private int mBrightness = 0;

		@SuppressWarnings("deprecation")
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			Window window = getWindow();

			// From API 27 showing over the lock screen and turning the screen on are activity
			// methods; older versions only get the show-when-locked window flag.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			{
				setShowWhenLocked(true);
				setTurnScreenOn(true);
			}
			else
				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}

			// On Lollipop and later the KitKat translucent flags set just above are cleared again,
			// and the bars are drawn transparent by the window instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
				window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
			}

			if(mHandler == null)
			{
				// The no-argument Handler binds to the looper of the thread running onCreate, so
				// the write and finish happen on the main thread.
				mHandler = new Handler()
				{
					@Override
					public void handleMessage(Message message)
					{
						if(message.what == DELAYED_MESSAGE)
						{
							try
							{
								// Writes the requested level, reads it back and scales it to the
								// window's 0 to 1 range, e.g. 128 / 255 ≈ 0.502.
								Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, mBrightness);
								float value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) / 255f;
								WindowManager.LayoutParams layout = getWindow().getAttributes();
								layout.screenBrightness = value;
								getWindow().setAttributes(layout);
							}
							catch(Throwable ex)
							{
								ex.printStackTrace();
							}

							// Finishes even when the write failed; overridePendingTransition(0, 0)
							// removes the exit animation.
							finish();
							overridePendingTransition(0, 0);
						}

						super.handleMessage(message);
					}
				};
			}
			else
				mHandler.removeMessages(DELAYED_MESSAGE);

			// The level defaults to 30 when the extra is missing.
			mBrightness = getIntent().getIntExtra("brightness", 30);

			Message message = mHandler.obtainMessage(DELAYED_MESSAGE);
			// The write runs 500 ms after creation, so a request that arrives through onNewIntent
			// before then replaces mBrightness and is the value used.
			mHandler.sendMessageDelayed(message, 500);
		}

		@Override
		protected void onNewIntent(Intent intent)
		{
			super.onNewIntent(intent);
			// A request that finds this activity still waiting is reordered here; its level is the
			// one written.
			mBrightness = intent.getIntExtra("brightness", 30);
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			// When focused, the content is laid out behind the status and navigation bars, so the
			// transparent window covers the whole screen.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus)
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
