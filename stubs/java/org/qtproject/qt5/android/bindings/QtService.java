/*
 * Stand-in for Qt for Android's QtService (not served by any registry): a plain Service that
 * loads the app's native library named in its "android.app.lib_name" meta-data, as Qt does.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

public abstract class QtService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            QtLoader.load(getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
