/*
 * Forwards phone call state changes to native code through a PhoneStateListener that is created
 * and registered on the main thread. register and unregister only post work to the main looper, so
 * they return before it runs, and the posts run in call order. The listener keeps the last state
 * it saw and forwards only real transitions. callState reads the current state directly.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.SituationsCommon;

public class SituationsCallState
{
	// Java callbacks

	private native void callStateChanged(int state);

	// Java implementation

	private Context mContext = null;
	/**
	 * Bound to the main looper, so the listener is built on a thread with a looper and delivers
	 * its callbacks there.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private PhoneStateListener mPhoneStateListener = null;

	public SituationsCallState()
	{
		mContext = SituationsCommon.context();
	}

	public void register()
	{
		try
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mPhoneStateListener = new PhoneStateListener()
						{
							// Starting from IDLE means the first idle report from listen is not
							// forwarded; only a change away from idle is.
							private int mCallState = TelephonyManager.CALL_STATE_IDLE;

							@Override
							public void onCallStateChanged(int state, @SuppressWarnings("unused") String incomingNumber)
							{
								if(state != mCallState)
								{
									mCallState = state;

									try
									{
										callStateChanged(mCallState);
									}
									catch(Throwable ex)
									{
										ex.printStackTrace();
									}
								}
							}
						};

						TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
						tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void unregister()
	{
		try
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
					// LISTEN_NONE stops callbacks for this listener; because this runs as a posted
					// task, it runs after any register task posted earlier.
					tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
					mPhoneStateListener = null;
				}
			});
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public int callState()
	{
		int ret = 0;
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Not wrapped in a try, so a telephony failure propagates to the caller; 0 is
		// CALL_STATE_IDLE.
		ret = tm.getCallState();
		return ret;
	}
}
