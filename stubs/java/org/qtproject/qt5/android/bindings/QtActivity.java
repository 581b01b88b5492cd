/*
 * Stand-in for Qt for Android's QtActivity (not served by any registry): a plain Activity that
 * loads the app's native library named in its "android.app.lib_name" meta-data, as Qt does.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            QtLoader.load(getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
