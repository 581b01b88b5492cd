/*
 * Watches the device's serving cells and its location mode, and passes changes to native code.
 * register() sets up three sources: this object as a receiver for phone-state broadcasts, a
 * PendingIntent for network-provider location updates aimed at a service of the context's own
 * class, and a PhoneStateListener built on the main looper. The broadcast and listener sources
 * each call the native cellsChanged(), and the static handleIntent() does the same for an intent
 * it is handed. On Android P and later, a content observer on the location-mode setting reports
 * isPermission() through the native permissionChanged(). cells() is polled separately and returns
 * the registered cells as a JSON array string, and unregister() undoes register().
 */
package com.zenrovex.situations.plugins;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zenrovex.situations.SituationsCommon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsCell extends BroadcastReceiver
{
    /**
     * Taken from SituationsCommon.context() and used for every system service, receiver and
     * activity start in this class.
     */
    private Context mContext = null;
    /**
     * PhoneStateListener delivers its callbacks on the looper of the thread that builds it, so the
     * listener is built and removed only inside runnables posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, inside posted runnables. It is null before
     * register() and after unregister().
     */
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * The same instance must reach removeUpdates(), so it is kept from register() until
     * unregister().
     */
    private PendingIntent mPendingIntent = null;
    /**
     * A null handler means onChange runs on a binder thread, so permissionChanged() is called from
     * that thread and not the main one.
     */
    private ContentObserver mPermissionObserver = new ContentObserver(null)
    {
        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback is forwarded so that both callback forms end in the same
            // report.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The URI is ignored and the setting is read fresh, so the report is always the
            // current state.
            permissionChanged(isPermission());
        }
    };

    /**
     * SituationsCommon must already hold a context, because every method here relies on mContext.
     */
    public SituationsCell()
    {
        super();

        this.mContext = SituationsCommon.context();
    }

    /**
     * Everything except the observer sits in one try block, so a throw skips the later setup
     * steps, the posted listener among them. For example, requestLocationUpdates throws
     * SecurityException without location permission. The location-mode observer below is still
     * registered.
     */
    @SuppressLint("MissingPermission")
    public void register()
    {
        try {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
            this.mContext.registerReceiver(this, intentFilter);

            // This is an explicit intent to the context's own class, which assumes the context is
            // a service. The action and the handler extra let the receiving side recognise it.
            // Request code 2 with FLAG_UPDATE_CURRENT makes a repeat call reuse and update the
            // same PendingIntent instead of adding a second one. FLAG_MUTABLE lets the location
            // manager attach location extras when it fires the intent.
            Intent intent = new Intent(this.mContext, this.mContext.getClass());
            intent.putExtra("handler", SituationsCell.class.getCanonicalName());
            intent.setAction("SituationsCell");
            this.mPendingIntent = PendingIntent.getService(this.mContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationManager locationManager = (LocationManager)this.mContext.getSystemService(Context.LOCATION_SERVICE);
            // A minimum time of 0 and a distance of 0 ask for every update the network provider
            // produces.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.mPendingIntent);

            this.mHandler.post(new Runnable() { @Override public void run() {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // A repeat register() replaces the listener, so the earlier one is stopped.
                    if (mPhoneStateListener != null) {
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    // All three callbacks ignore their argument and just report a change. A throw
                    // is caught because it would otherwise escape onto the main looper.
                    mPhoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onCellInfoChanged(List<CellInfo> cellinfo) {
                            super.onCellInfoChanged(cellinfo);

                            try {
                                cellsChanged();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCellLocationChanged(CellLocation location) {
                            super.onCellLocationChanged(location);

                            try {
                                cellsChanged();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onServiceStateChanged(ServiceState serviceState) {
                            super.onServiceStateChanged(serviceState);

                            try {
                                cellsChanged();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The three event masks are OR-ed together so one listener receives all of
                    // them.
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SERVICE_STATE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }});
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The observer is registered only on P and later, the same range in which isPermission()
        // reads the setting. Passing false means changes to descendant URIs are not reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ContentResolver contentResolver = this.mContext.getContentResolver();
            contentResolver.registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE),
                    false,
                    this.mPermissionObserver);
        }
    }

    public void unregister()
    {
        // This call sits outside the try block, so calling unregister() without a prior register()
        // throws IllegalArgumentException to the caller.
        this.mContext.unregisterReceiver(this);

        try {
            // The removal is posted to the same main-looper handler. If the register runnable is
            // still queued, it runs first, so its listener is the one removed.
            this.mHandler.post(new Runnable() { @SuppressLint("MissingPermission") @Override public void run() {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    mPhoneStateListener = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }});

            LocationManager locationManager = (LocationManager)this.mContext.getSystemService(Context.LOCATION_SERVICE);
            // removeUpdates needs the same PendingIntent instance that register() passed to
            // requestLocationUpdates.
            locationManager.removeUpdates(this.mPendingIntent);
            this.mPendingIntent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Mirrors the API check in register(), so the observer is removed only where it
                // was added.
                this.mContext.getContentResolver().unregisterContentObserver(this.mPermissionObserver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On P and later, any mode other than LOCATION_MODE_OFF counts as permitted: high accuracy,
     * for example, gives true. If the setting cannot be read, mode stays 0, the value of
     * LOCATION_MODE_OFF, so the result is false. Below P this always returns true.
     */
    public boolean isPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ContentResolver contentResolver = mContext.getContentResolver();

            int mode = 0;
            try {
                mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            return true;
        }
    }

    /**
     * The argument is ignored. The method only opens the system location settings so the user can
     * change the mode there.
     */
    public void setPermission(boolean value)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The stored context may be the service, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns a string such as [{"type":"lte","cid":12345,"mcc":"001","mnc":"01"}]. CDMA entries
     * carry networkid and systemid instead of mcc and mnc, and GSM and WCDMA entries add lac. It
     * returns "[]" when no usable cell is found and "" only if something threw.
     */
    @SuppressLint("MissingPermission")
    public String cells()
    {
        String data = "";

        try {
            JSONArray cellsArray = new JSONArray();

            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo exists from API 17. Older releases fall back to the single serving
            // cell from getCellLocation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                List<CellInfo> cells = telephonyManager.getAllCellInfo();
                // getAllCellInfo may return null, for example when no cell information is
                // available, so the list is then left empty.
                if (cells != null) {
                    for (CellInfo cellInfo : cells) {
                        // Only registered (serving) cells are reported, and neighbouring cells are
                        // skipped.
                        if (cellInfo.isRegistered()) {
                            if (cellInfo instanceof CellInfoCdma) {
                                CellInfoCdma cellCdma = (CellInfoCdma)cellInfo;
                                CellIdentityCdma identity = cellCdma.getCellIdentity();
                                // Integer.MAX_VALUE is the platform's marker for an unavailable
                                // identity, so cells without a usable id are left out.
                                if (identity.getBasestationId() != Integer.MAX_VALUE) {
                                    JSONObject cellObject = new JSONObject();
                                    cellObject.put("type", "cdma");
                                    cellObject.put("cid", identity.getBasestationId());
                                    cellObject.put("networkid", identity.getNetworkId());
                                    cellObject.put("systemid", identity.getSystemId());
                                    cellsArray.put(cellObject);
                                }
                            }
                            if (cellInfo instanceof CellInfoGsm) {
                                CellInfoGsm cellGsm = (CellInfoGsm)cellInfo;
                                CellIdentityGsm identity = cellGsm.getCellIdentity();
                                if (identity.getCid() != Integer.MAX_VALUE) {
                                    JSONObject cellObject = new JSONObject();
                                    cellObject.put("type", "gsm");
                                    cellObject.put("cid", identity.getCid());
                                    cellObject.put("lac", identity.getLac());
                                    // From P, the string getters keep leading zeros. The older int
                                    // getters turn an MNC of "01" into 1.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellObject.put("mcc", identity.getMccString());
                                        cellObject.put("mnc", identity.getMncString());
                                    }
                                    else {
                                        //noinspection deprecation
                                        cellObject.put("mcc", identity.getMcc());
                                        //noinspection deprecation
                                        cellObject.put("mnc", identity.getMnc());
                                    }
                                    cellsArray.put(cellObject);
                                }
                            }
                            if (cellInfo instanceof CellInfoLte) {
                                CellInfoLte cellLte = (CellInfoLte)cellInfo;
                                CellIdentityLte identity = cellLte.getCellIdentity();
                                // LTE entries record only cid, mcc and mnc, with no area code.
                                if (identity.getCi() != Integer.MAX_VALUE) {
                                    JSONObject cellObject = new JSONObject();
                                    cellObject.put("type", "lte");
                                    cellObject.put("cid", identity.getCi());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellObject.put("mcc", identity.getMccString());
                                        cellObject.put("mnc", identity.getMncString());
                                    }
                                    else {
                                        //noinspection deprecation
                                        cellObject.put("mcc", identity.getMcc());
                                        //noinspection deprecation
                                        cellObject.put("mnc", identity.getMnc());
                                    }
                                    cellsArray.put(cellObject);
                                }
                            }
                            if (cellInfo instanceof CellInfoWcdma) {
                                CellInfoWcdma cellWcdma = (CellInfoWcdma)cellInfo;
                                CellIdentityWcdma identity = cellWcdma.getCellIdentity();
                                if (identity.getCid() != Integer.MAX_VALUE) {
                                    JSONObject cellObject = new JSONObject();
                                    cellObject.put("type", "wcdma");
                                    cellObject.put("cid", identity.getCid());
                                    cellObject.put("lac", identity.getLac());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cellObject.put("mcc", identity.getMccString());
                                        cellObject.put("mnc", identity.getMncString());
                                    }
                                    else {
                                        //noinspection deprecation
                                        cellObject.put("mcc", identity.getMcc());
                                        //noinspection deprecation
                                        cellObject.put("mnc", identity.getMnc());
                                    }
                                    cellsArray.put(cellObject);
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Before API 17 only the serving cell is available, as either a CDMA or a GSM
                // location.
                CellLocation location = telephonyManager.getCellLocation();
                if (location instanceof CdmaCellLocation) {
                    CdmaCellLocation cellCdma = (CdmaCellLocation)telephonyManager.getCellLocation();
                    if ((cellCdma != null) && (cellCdma.getBaseStationId() != Integer.MAX_VALUE)) {
                        JSONObject cellObject = new JSONObject();
                        cellObject.put("type", "cdma");
                        cellObject.put("cid", cellCdma.getBaseStationId());
                        cellObject.put("networkid", cellCdma.getNetworkId());
                        cellObject.put("systemid", cellCdma.getSystemId());
                        cellsArray.put(cellObject);
                    }
                }
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation cellGsm = (GsmCellLocation) telephonyManager.getCellLocation();
                    if ((cellGsm != null) && (cellGsm.getCid() != Integer.MAX_VALUE)) {
                        JSONObject cellObject = new JSONObject();
                        cellObject.put("type", "gsm");
                        cellObject.put("cid", cellGsm.getCid());
                        cellObject.put("lac", cellGsm.getLac());
                        cellsArray.put(cellObject);
                    }
                }
            }

            // With no usable cells this is "[]", which callers can tell apart from the "" returned
            // on failure.
            data = cellsArray.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * A static entry point for delivered intents. The intent's content is not read, and a change
     * is simply reported.
     */
    public static void handleIntent(Intent intent)
    {
        try {
            PowerManager powerManager = (PowerManager)SituationsCommon.context().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsCellWakeLock");
            // A timed partial wake lock keeps the CPU awake for 200 ms while cellsChanged() runs,
            // and it releases itself, so no release call is needed.
            wakeLock.acquire(200);

            cellsChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            cellsChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented natively. permissionChanged receives the result of isPermission() from the
     * observer, and cellsChanged is called on each cell-related event.
     */
    private native void permissionChanged(boolean permission);
    private native static void cellsChanged();
}
