/*
 * Reports to native code whether the GPS location provider is enabled. register() listens for the
 * providers-changed broadcast, and onReceive() re-reads the GPS state each time it arrives.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.zenrovex.situations.SituationsCommon;

public class SituationsGps extends BroadcastReceiver
{
  private Context mContext = null;

  public SituationsGps()
  {
    mContext = SituationsCommon.context();
  }

  public void register()
  {
    IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    mContext.registerReceiver(this, intentFilter);
  }

  public void unregister()
  {
    mContext.unregisterReceiver(this);
  }

  public boolean isEnabled()
  {
    return  ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

	public void setEnabled(boolean enabled)
	{
	}

@Override
public void onReceive(Context context, Intent intent)
{
  // The broadcast is sent when any provider changes, so the same GPS state may be reported more
  // than once.
  if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION))
  {
    try
    {
      enabledChanged(isEnabled());
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
}

  private native void enabledChanged(boolean state);
}
