/*
 * Covers the open-URL, wallpaper and logging plugins. openUrl either starts UrlActivity directly
 * or, without the overlay permission, posts a notification whose full-screen intent opens
 * Launcher, which then starts UrlActivity; both paths end in an ACTION_VIEW intent. The wallpaper
 * tests set images from files and content URIs, and check that a single backup of the first
 * wallpaper is restored and then removed. A further test checks the image picker's accepted and
 * rejected reports.
 */
package com.zenrovex.situations.plugins;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsActivity;
import com.zenrovex.situations.SituationsActivityTest;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open URL, wallpaper and logging. */
@RunWith(RobolectricTestRunner.class)
public class SituationsMediaTest {
    /**
     * Builds UrlActivity from the given start intent, lets 1000 ms of main-looper time pass,
     * requires the activity to have finished and returns the view intent it started.
     */
    private static Intent viewed(Intent start) {
        SituationsUrl.UrlActivity activity = Robolectric.buildActivity(SituationsUrl.UrlActivity.class, start).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlViewsTheUrlDirectlyOrThroughItsNotification() {
        SituationsService service = NativeLog.startService();
        // The phone is locked: the activity shows over the lock screen and asks to dismiss it.
        shadowOf((android.app.KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ShadowSettings.setCanDrawOverlays(true);
        SituationsUrl.openUrl("https://example.com/guide.pdf", "text/html");
        Intent view = viewed(shadowOf(service).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/guide.pdf", view.getDataString());
        // The type comes from the .pdf ending rather than the text/html passed in; the page URL
        // below, which has no ending, keeps the given type.
        assertEquals("application/pdf", view.getType());
        SituationsUrl.openUrl("https://example.com/page", "text/html");
        assertEquals("text/html", viewed(shadowOf(service).getNextStartedActivity()).getType());

        ShadowSettings.setCanDrawOverlays(false);
        SituationsUrl.openUrl("https://example.com/page", "text/html");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // With overlays denied, the URL arrives by notification; the first notification with a
        // full-screen intent is picked, and its saved intent starts Launcher.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().get().fullScreenIntent).getSavedIntent();
        SituationsUrl.Launcher launcher = Robolectric.buildActivity(SituationsUrl.Launcher.class, tapped).setup().get();
        assertEquals("https://example.com/page", viewed(shadowOf(launcher).getNextStartedActivity()).getDataString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Launcher is expected to finish after another 500 ms of main-looper time.
        assertTrue(launcher.isFinishing());
    }

    /**
     * Writes a square width × width PNG to a temporary file, for use as a wallpaper source.
     */
    private static File png(int width) throws Exception {
        File file = File.createTempFile("wallpaper", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int wallpaperWidth(Context context) {
        // Reads the width of the system wallpaper bitmap kept by the Robolectric shadow.
        return ((ShadowWallpaperManager) shadowOf(WallpaperManager.getInstance(context))).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth();
    }

    @Test
    public void wallpaperIsBackedUpOnceAndRestored() throws Exception {
        SituationsService service = NativeLog.startService();
        WallpaperManager.getInstance(service).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        SituationsWallpaper wallpaper = new SituationsWallpaper();
        // current() is taken here as the backup file's path; setting that path back later restores
        // the original wallpaper.
        File backup = new File(wallpaper.current());
        wallpaper.setCurrent(png(4).getPath());
        assertEquals(4, wallpaperWidth(service));
        // The backup is written asynchronously: wait up to 100 × 50 ms = 5 s for it to gain bytes,
        // then 100 ms more.
        for (int i = 0; i < 100 && backup.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertTrue(backup.exists());

        Robolectric.setupContentProvider(SituationsActivityTest.Images.class, "images");
        // A content URI from the test provider under the images authority, with the PNG's path
        // encoded into it.
        wallpaper.setCurrent("content://images/" + Uri.encode(png(6).getPath()));
        assertEquals(6, wallpaperWidth(service));
        wallpaper.setCurrent(wallpaper.current());
        // Restoring gives width 8, the first wallpaper, not 4, so the second change did not
        // overwrite the backup; the backup file is then deleted.
        assertEquals(8, wallpaperWidth(service));
        assertFalse(backup.exists());
        assertEquals(service.getExternalFilesDir(null).getAbsolutePath(), new SituationsLogging().getExternalFilesDir());
    }

    @Test
    public void pickerReportsThePickedImageOrARejection() {
        SituationsActivity app = Robolectric.buildActivity(SituationsActivity.class).setup().get();
        new SituationsWallpaper().openView("content://media/external/images/media");
        Intent open = shadowOf(app).getNextStartedActivity();
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            ActivityController<SituationsWallpaper.WallpaperActivity> picker = Robolectric.buildActivity(SituationsWallpaper.WallpaperActivity.class, open).setup();
            ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
            assertEquals("image/*", pick.intent.getType());
            assertEquals(Uri.parse("content://media/external/images/media"), pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
            // The same data comes back with both results, so only RESULT_OK may be reported as
            // accepted.
            shadowOf(picker.get()).receiveResult(pick.intent, result, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
            assertTrue(picker.get().isFinishing());
        }
        Robolectric.buildActivity(SituationsWallpaper.WallpaperActivity.class, open).setup().get().onBackPressed();
        assertEquals("[SituationsWallpaper.accepted(content://media/external/images/media/3), SituationsWallpaper.rejected(), SituationsWallpaper.rejected()]", NativeLog.calls().toString());
        // Only the accepted image keeps a persisted URI permission, hence one entry.
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
    }
}
