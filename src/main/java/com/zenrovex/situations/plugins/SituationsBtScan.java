/*
 * Bridges Bluetooth adapter state to native code. It reports on/off changes, discovery start and
 * finish, each discovered device, and the connected and paired device lists as JSON text, and it
 * lets native code toggle the adapter and discovery. register installs the broadcast receiver and
 * asks for profile proxies. These arrive later through onServiceConnected, so connected() includes
 * only devices of profiles whose proxies have arrived, plus GATT devices from the manager.
 * unregister closes the proxies it holds and removes the receiver.
 */
package com.zenrovex.situations.plugins;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenrovex.situations.SituationsCommon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsBtScan extends BroadcastReceiver implements BluetoothProfile.ServiceListener
{
	// Java callbacks

	private native void enabledChanged(boolean enabled);
	private native void scanningChanged(boolean enabled);
	private native void connectedChanged(String devices);
	private native void deviceFound(String device);
	private native void pairedChanged(String devices);

	// Java implementation

	private Context mContext = null;
	/**
	 * Profile proxies are set in onServiceConnected and cleared in onServiceDisconnected; each
	 * stays null until its service binds.
	 */
	private BluetoothProfile mProfileA2dp = null;		// A2dp
	private BluetoothProfile mProfileHeadset = null;	// Headset
	private BluetoothProfile mProfileHealth = null;		// Health
	private BluetoothProfile mProfileHid = null;		// HID device

	public SituationsBtScan()
	{
		mContext = SituationsCommon.context();
	}

	public void register()
	{
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

		// The ACL and bond-state actions date from API 5, so they are added only from that level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}

		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

		// The HID device profile exists from API 28, so its action and proxy are requested only
		// from that level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			intentFilter.addAction(BluetoothHidDevice.ACTION_CONNECTION_STATE_CHANGED);

		mContext.registerReceiver(this, intentFilter);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter the receiver stays registered but no proxies are requested, so every
		// profile field stays null.
		if(adapter == null)
			return;

		// Each request binds asynchronously; the matching field is filled when onServiceConnected
		// runs.
		adapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP);
		adapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
		adapter.getProfileProxy(mContext, this, BluetoothProfile.HEALTH);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			adapter.getProfileProxy(mContext, this, BluetoothProfile.HID_DEVICE);
	}

	public void unregister()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null)
		{
			if(mProfileA2dp != null)
				adapter.closeProfileProxy(BluetoothProfile.A2DP, mProfileA2dp);

			if(mProfileHeadset != null)
				adapter.closeProfileProxy(BluetoothProfile.HEADSET, mProfileHeadset);

			if(mProfileHealth != null)
				adapter.closeProfileProxy(BluetoothProfile.HEALTH, mProfileHealth);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(mProfileHid != null)
					adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, mProfileHid);
			}
		}

		// Android throws here if the receiver was never registered, and this method does not catch
		// it, so register must come first.
		mContext.unregisterReceiver(this);
	}

	public boolean isEnabled()
	{
		boolean ret = false;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null)
			ret = adapter.isEnabled();

		return ret;
	}

	public void setEnabled(boolean enabled)
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			if(adapter != null)
			{
				// The boolean returned by enable or disable is ignored; the outcome reaches native
				// code through the ACTION_STATE_CHANGED broadcast.
				if(enabled)
					adapter.enable();
				else
					adapter.disable();
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isScanning()
	{
		boolean ret = false;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null)
			ret = adapter.isDiscovering();

		return ret;
	}

	public void setScanning(boolean scanning)
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			if(adapter != null)
			{
				if(scanning)
				{
					// Discovery is started or cancelled only while the adapter is on; otherwise
					// the call does nothing.
					if(isEnabled())
						adapter.startDiscovery();
				}
				else
				{
					if(isEnabled())
						adapter.cancelDiscovery();
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Merges every profile's connected devices into a JSON array of name and address; no
	 * duplicates are removed, so a device connected on A2DP and HEADSET appears twice. Any failure
	 * returns "" rather than "[]".
	 */
	public String connected()
	{
		String ret = "";

		try
		{
			List<BluetoothDevice> all = new ArrayList<BluetoothDevice>();

			if(mProfileA2dp != null)
				all.addAll(mProfileA2dp.getConnectedDevices());

			if(mProfileHeadset != null)
				all.addAll(mProfileHeadset.getConnectedDevices());

			if(mProfileHealth != null)
				all.addAll(mProfileHealth.getConnectedDevices());

			// BluetoothManager and its GATT queries exist from API 18.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				BluetoothManager manager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);

				if(manager != null)
				{
					all.addAll(manager.getConnectedDevices(BluetoothProfile.GATT));
					all.addAll(manager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
				}
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(mProfileHid != null)
					all.addAll(mProfileHid.getConnectedDevices());
			}

			JSONArray jDevices = new JSONArray();

			for(BluetoothDevice aDevice : all)
			{
				JSONObject jObject = new JSONObject();
				jObject.put("name", aDevice.getName());
				jObject.put("address", aDevice.getAddress());
				jDevices.put(jObject);
			}

			ret = jDevices.toString();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns "" when there is no adapter or the query fails, and "[]" when the adapter has no
	 * bonded devices.
	 */
	public String paired()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null)
		{
			try
			{
				JSONArray jDevices = new JSONArray();

				for(BluetoothDevice aDevice : adapter.getBondedDevices())
				{
					JSONObject jObject = new JSONObject();
					jObject.put("name", aDevice.getName());
					jObject.put("address", aDevice.getAddress());
					jDevices.put(jObject);
				}

				return jDevices.toString();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		return "";
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent == null)
			return;

		try
		{
			String action = intent.getAction();

			// The action is tested against every known string with no else, and an intent carries
			// one action, so at most one branch fires.
			if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
				connectedChanged(connected());

			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// MIN_VALUE matches neither case, so a missing extra or a turning-on or
				// turning-off state fires no enabled callback.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

				switch(state)
				{
					case BluetoothAdapter.STATE_OFF:
					{
						enabledChanged(false);
						break;
					}

					case BluetoothAdapter.STATE_ON:
					{
						enabledChanged(true);
						break;
					}
				}

				// The paired list is re-sent on every adapter state change, including the turning
				// states skipped above.
				pairedChanged(paired());
			}

			if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
				scanningChanged(true);

			if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
				scanningChanged(false);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			{
				if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
					connectedChanged(connected());

				if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
					connectedChanged(connected());

				if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
					pairedChanged(paired());
			}

			if(action.equals(BluetoothDevice.ACTION_FOUND))
			{
				// A found device is sent on its own as one JSON object, not as part of an array.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if(device != null)
				{
					JSONObject jObject = new JSONObject();
					jObject.put("name", device.getName());
					jObject.put("address", device.getAddress());
					deviceFound(jObject.toString());
				}
			}

			if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
				connectedChanged(connected());

			if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
				connectedChanged(connected());

			if(action.equals(BluetoothHidDevice.ACTION_CONNECTION_STATE_CHANGED))
				connectedChanged(connected());
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy)
	{
		try
		{
			// The profile id decides which field receives the proxy; an id not listed here is
			// ignored, but the list is still re-sent.
			if(profile == BluetoothProfile.A2DP)
				mProfileA2dp = proxy;

			if(profile == BluetoothProfile.HEADSET)
				mProfileHeadset = proxy;

			if(profile == BluetoothProfile.HEALTH)
				mProfileHealth = proxy;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(profile == BluetoothProfile.HID_DEVICE)
					mProfileHid = proxy;
			}

			// The connected list is re-sent after each proxy arrives, so it grows as the profiles
			// bind one by one.
			connectedChanged(connected());
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(int profile)
	{
		try
		{
			if(profile == BluetoothProfile.A2DP)
				mProfileA2dp = null;

			if(profile == BluetoothProfile.HEADSET)
				mProfileHeadset = null;

			if(profile == BluetoothProfile.HEALTH)
				mProfileHealth = null;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(profile == BluetoothProfile.HID_DEVICE)
					mProfileHid = null;
			}

			// After a proxy is lost, the re-sent list no longer includes that profile's devices.
			connectedChanged(connected());
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
