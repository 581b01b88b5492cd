/*
 * Stores one process-wide context in a static field. Helpers use it to open the main activity, to
 * start the background service, to ask whether the assistant service is the active voice
 * interaction service, and to check which store installed the app. setContext must come first,
 * since every helper reads the field without a null check.
 */
package com.zenrovex.situations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class SituationsCommon {
    private static Context mContext = null;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context context() {
        return mContext;
    }

    public static void startClient() {
        Intent intent = new Intent(mContext, SituationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required because the stored context need not be an activity.
        mContext.startActivity(intent);
    }

    public static void startService() {
        mContext.startService(new Intent(mContext, SituationsService.class));
    }

    public static boolean isActiveAssistant() {
        boolean isActiveAssistant = false;
        // Below Lollipop the check is skipped and the method reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = new ComponentName(mContext, SituationsAssistantService.class);
            isActiveAssistant = SituationsAssistantService.isActiveService(mContext, componentName);
        }
        return isActiveAssistant;
    }

    public static boolean isGooglePlayInstalled() {
        PackageManager packageManager = mContext.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(mContext.getPackageName());
        // A null installer name gives false, as does any installer other than the Play Store
        // package.
        return (installerPackageName != null ? installerPackageName.equals("com.android.vending") : false);
    }
}
