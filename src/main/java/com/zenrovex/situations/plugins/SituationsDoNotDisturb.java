/*
 * Reads and sets the Do Not Disturb interruption filter and reports changes to native code.
 * register() listens for filter changes and for changes to notification policy access, and
 * onReceive() re-reads the matching value and passes it to enabledChanged() or
 * permissionChanged().
 */
package com.zenrovex.situations.plugins;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrovex.situations.SituationsCommon;

public class SituationsDoNotDisturb extends BroadcastReceiver
{
  private Context mContext = null;

  public SituationsDoNotDisturb()
  {
    mContext = SituationsCommon.context();
  }

  public void register()
  {
    IntentFilter intentFilter = new IntentFilter("android.app.action.INTERRUPTION_FILTER_CHANGED");
    intentFilter.addAction("android.app.action.NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED");

    mContext.registerReceiver(this, intentFilter);
  }

  public void unregister()
  {
    mContext.unregisterReceiver(this);
  }

  /**
   * Any filter other than INTERRUPTION_FILTER_ALL counts as enabled, including priority-only and
   * alarms-only.
   */
  public boolean isEnabled()
  {
      return ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
  }

  /**
   * Enabling selects INTERRUPTION_FILTER_NONE, which is total silence; without policy access the
   * call changes nothing.
   */
  public void setEnabled(boolean enabled)
  {
    try
    {
      if (isPermission())
      {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).setInterruptionFilter(enabled ? NotificationManager.INTERRUPTION_FILTER_NONE : NotificationManager.INTERRUPTION_FILTER_ALL);
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  public boolean isPermission()
  {
    return ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
  }

  /**
   * Access cannot be granted or revoked from code, so when the wish differs from the current state
   * the system settings page is opened for the user; the result comes back through the access
   * broadcast.
   */
  public void setPermission(boolean permission)
  {
    if (permission != isPermission())
    {
      Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
      // The stored context may be the service, which starts activities only in a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      // The broadcast carries no new value, so the current state is read again at this point.
      if (intent.getAction().equals("android.app.action.INTERRUPTION_FILTER_CHANGED"))
      {
        enabledChanged(isEnabled());
      }
      else if (intent.getAction().equals("android.app.action.NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED"))
      {
        permissionChanged(isPermission());
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  private native void enabledChanged(boolean state);
  private native void permissionChanged(boolean state);

}
