/*
 * Opens a URL in whatever app handles it, turning the screen on and showing over the lock screen.
 * openUrl() holds a ten-second dim wake lock and starts UrlActivity directly, except on Android Q
 * and later without overlay permission, where it posts a notification whose tap opens Launcher,
 * which in turn starts UrlActivity. UrlActivity waits one second, picks a MIME type from the URL's
 * extension when one is known, fires ACTION_VIEW and closes without animation. Launcher is a
 * transparent trampoline that closes itself after half a second.
 */
package com.zenrovex.situations.plugins;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.zenrovex.situations.SituationsCommon;
import com.zenrovex.situations.SituationsNotification;

public class SituationsUrl {

    public static void openUrl(String url, String mimeType) {
        Context context = SituationsCommon.context();

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps it
        // on.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SituationsUrlWakeLock");
        // The timeout releases the lock automatically after 10000 ms, so no release call is
        // needed.
        wakeLock.acquire(10000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, background apps may start activities directly only with the overlay
            // permission.
            if (Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("mimeType", mimeType);
                // NEW_TASK is required when starting from a non-activity context; MULTIPLE_TASK
                // opens a separate task each time.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
            } else {
                // Without overlay permission the activity is started from a notification
                Intent intent = new Intent(context, Launcher.class);
                // The URL is put in the action because PendingIntent matching ignores extras;
                // different URLs get distinct pending intents, and FLAG_UPDATE_CURRENT refreshes
                // the extras when the same URL repeats.
                intent.setAction("SituationsUrl" + url);
                intent.putExtra("url", url);
                intent.putExtra("mimeType", mimeType);
                SituationsNotification.showUrlNotification(context, PendingIntent.getActivity(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), url);
            }
        } else {
            Intent intent = new Intent(context, UrlActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("mimeType", mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
        }
    }

    public static class UrlActivity extends Activity {

        private static final int DELAYED_MESSAGE = 1;

        private Handler mHandler = null;
        private String mUrl = "";
        private String mMimeType = "";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // API 27 and later use the activity methods; older versions use the equivalent window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                keyguardManager.requestDismissKeyguard(this, null);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }

            // On a repeated onCreate with an existing handler, the pending launch is cancelled
            // before a new one is scheduled.
            if (mHandler == null) {
                mHandler = new Handler() {

                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == DELAYED_MESSAGE) {
                            // The type from the extension takes precedence: a URL ending in ".pdf"
                            // is opened as application/pdf whatever type was passed, while a URL
                            // with no known extension keeps the given type.
                            Uri uri = Uri.parse(mUrl);
                            String mimeType = mMimeType;
                            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                            if (mimeTypes.hasExtension(extension)) {
                                mimeType = mimeTypes.getMimeTypeFromExtension(extension);
                            }

                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            webIntent.setDataAndType(uri, mimeType);
                            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(webIntent);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Finishes whether or not a handler activity was found;
                            // overridePendingTransition(0, 0) suppresses the close animation.
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        super.handleMessage(message);
                    }
                };
            } else {
                mHandler.removeMessages(DELAYED_MESSAGE);
            }

            // Read after the handler is prepared but before the delayed message is sent, so the
            // message always sees these values.
            mUrl = getIntent().getStringExtra("url");
            mMimeType = getIntent().getStringExtra("mimeType");

            Message message = mHandler.obtainMessage(DELAYED_MESSAGE);
            // The view intent fires 1000 ms after creation.
            mHandler.sendMessageDelayed(message, 1000);
        }
    }

    public static class Launcher extends Activity {

        private static final int DELAYED_MESSAGE = 1;

        private Handler mHandler = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Final window state: from LOLLIPOP the translucent flags are cleared again and the
            // bars are drawn with transparent colours; on KITKAT only the translucent flags
            // remain.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
                window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }

            if (mHandler == null) {
                mHandler = new Handler() {

                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == DELAYED_MESSAGE) {
                            finish();
                            overridePendingTransition(0, 0);
                        }

                        super.handleMessage(message);
                    }
                };
            } else {
                mHandler.removeMessages(DELAYED_MESSAGE);
            }

            Message message = mHandler.obtainMessage(DELAYED_MESSAGE);
            // Launcher closes 500 ms after creation, independently of the UrlActivity it starts.
            mHandler.sendMessageDelayed(message, 500);

            Bundle extras = getIntent().getExtras();
            // With no extras, nothing is started and the activity just closes.
            if (extras != null) {
                String url = extras.getString("url");
                String mimeType = extras.getString("mimeType");
                Intent intent = new Intent(this, UrlActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("mimeType", mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Re-applied on each focus gain so the layout stays behind the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }
}
