/*
 * Reports to native code whether the display is on. register() listens for the screen-on and
 * screen-off broadcasts, and each one makes onReceive() recompute the state with isActive() rather
 * than take it from the action.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenrovex.situations.SituationsCommon;

public class SituationsDisplay extends BroadcastReceiver
{
  private Context mContext = null;

  public SituationsDisplay()
  {
    mContext = SituationsCommon.context();
  }

  public void register()
  {
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    mContext.registerReceiver(this, intentFilter);
  }

  /**
   * Must follow register() on the same object, because unregistering a receiver that is not
   * registered throws IllegalArgumentException.
   */
  public void unregister()
  {
    mContext.unregisterReceiver(this);
  }

	public boolean isActive()
  {
    boolean state;

    // On API 20 and later every display counts, and any state except STATE_OFF, including doze,
    // makes the result true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
    {
      android.hardware.display.DisplayManager dm = (android.hardware.display.DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
      state = false;

      android.view.Display[] displays = dm.getDisplays();
      for (android.view.Display display : displays)
      {
        if (display.getState() != android.view.Display.STATE_OFF)
        {
          state = true;
        }
      }
    }
    else
    {
      // Before API 20 only PowerManager's interactive screen flag is available.
      android.os.PowerManager pm = (android.os.PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
      state = pm.isScreenOn();
    }

    return state;
	}

@Override
public void onReceive(Context context, Intent intent)
{
  if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
  {
    try
    {
      activeChanged(isActive());
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
}

  private native void activeChanged(boolean state);
}
