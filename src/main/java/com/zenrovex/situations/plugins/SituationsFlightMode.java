/*
 * Reports flight mode and the permission to change it to native code, and sets flight mode.
 * register() adds a receiver for the airplane-mode broadcast and a content observer on the secure
 * setting "assistant", whose changes are reported as permission changes. setEnabled() sends a
 * permission-protected broadcast while the app is the active assistant and otherwise writes the
 * setting directly and broadcasts the change.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenrovex.situations.SituationsCommon;

public class SituationsFlightMode extends BroadcastReceiver
{
  private Context mContext = null;
  /**
   * Both onChange overloads end in permissionChanged(), so the outcome is the same whichever one
   * the platform calls.
   */
  private ContentObserver mPermissionObserver = new ContentObserver(null)
  {
    @Override public void onChange(boolean selfChange)
    {
      onChange(selfChange, null);
    }

    @Override public void onChange(boolean selfChange, Uri uri)
    {
      permissionChanged(isPermission());
    }
  };

  public SituationsFlightMode()
  {
    mContext = SituationsCommon.context();
  }

  public void register()
  {
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    mContext.registerReceiver(this, intentFilter);

    // Watches only the "assistant" entry itself, because notifyForDescendants is false.
    mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("assistant"), false, mPermissionObserver);
  }

  public void unregister()
  {
    mContext.unregisterReceiver(this);
    mContext.getContentResolver().unregisterContentObserver(mPermissionObserver);
  }

  public boolean isEnabled()
  {
    return Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
  }

  public void setEnabled(boolean enabled)
  {
    try
    {
      if (SituationsCommon.isActiveAssistant())
      {
        // The ACTION and state extras ask for the voice-control airplane-mode change; only
        // receivers holding the named permission get this broadcast.
        Intent intent = new Intent("com.zenrovex.situations.action.ASSISTANT");
        intent.putExtra("ACTION", Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE);
        intent.putExtra(Settings.EXTRA_AIRPLANE_MODE_ENABLED, enabled);
        mContext.sendBroadcast(intent, "com.zenrovex.situations.permission.ASSISTANT");
      }
      else
      {
        // From Android 4.2 the setting lives in the global table, where a system write is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
          Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        }
        else
        {
          Settings.System.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        }
        // Announces the new state so that listeners, this receiver among them, see the change.
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabled);
        mContext.sendBroadcast(intent);
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  public boolean isPermission()
  {
    // Before API 21 this reports true; from API 21 the app must be the active assistant.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SituationsCommon.isActiveAssistant() : true;
  }

  /**
   * The argument is not read: the voice input settings screen, where the assistant is chosen, is
   * opened every time.
   */
  public void setPermission(boolean permission)
  {
    Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
    // The stored context may be the service, which starts activities only in a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
    {
      try
      {
        // Takes the state from the broadcast extra; a missing extra is reported as disabled.
        enabledChanged(intent.getBooleanExtra("state", false));
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  private native void enabledChanged(boolean state);
  private native void permissionChanged(boolean state);
}
