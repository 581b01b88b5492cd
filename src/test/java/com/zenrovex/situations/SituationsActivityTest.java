/*
 * Drives SituationsActivity under Robolectric and checks what it does for the native side: it runs
 * a handler named in the launch intent, survives a rotation, exports and imports JSON through
 * document pickers, checks and requests special settings, and makes bitmaps and the update link.
 * Tests start it through launch(), which idles the main looper so that posted work has run before
 * anything is asserted. What the activity reports back is read as the newest SituationsNative log
 * message through last(). The nested Images provider serves files by path, so getThumbnail gets a
 * content URI it can decode.
 */
package com.zenrovex.situations;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsActivityTest {
    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs what those callbacks posted, so a handler started from the intent has
     * reported before the caller asserts.
     */
    private static SituationsActivity launch(Intent intent) {
        SituationsActivity activity = Robolectric.buildActivity(SituationsActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The plain launcher intent has no handler extra, for tests that only need a running activity.
     */
    private static SituationsActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void launchRunsTheIntentsHandlerAndStoresTheContext() {
        // The handler extra names a plugin class. The activity runs it, which puts the cell
        // plugin's cellsChanged() call in the log, and it stores itself as the context that
        // SituationsCommon.context() returns.
        SituationsActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("handler", "com.zenrovex.situations.plugins.SituationsCell"));
        assertSame(activity, SituationsCommon.context());
        assertTrue(NativeLog.calls().contains("SituationsCell.cellsChanged()"));
        // With no Play Store the billing connection stays not ready: a purchase launches no flow.
        activity.purchase("pro");
        // Idling lets any flow the purchase posted start before the check that no activity was
        // started.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void configurationChangesKeepTheActivity() throws Exception {
        // The controller is kept, not just the activity, because the configuration change is
        // delivered through it.
        ActivityController<SituationsActivity> controller = Robolectric.buildActivity(SituationsActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SituationsActivity activity = controller.get();
        // Only the orientation differs from the current configuration, so diff() yields the
        // orientation flag. Masking off the declared configChanges leaves 0 only when the
        // declaration covers it.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A change the activity did not declare would recreate it, and its onDestroy ends the process.
        assertEquals(0, landscape.diff(activity.getResources().getConfiguration()) & ~activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).configChanges);
        // The controller delivers the change as Android would: it calls onConfigurationChanged
        // when the change is declared and recreates the activity when it is not. So the same,
        // undestroyed instance shows it was handled in place.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
    }

    @Test
    public void exportWritesTheBytesToThePickedDocument() throws Exception {
        SituationsActivity activity = launch();
        byte[] json = "{\"situations\":[]}".getBytes(StandardCharsets.UTF_8);
        // The bytes are written only once the picker's result arrives. So the request alone must
        // start ACTION_CREATE_DOCUMENT with a JSON type and the suggested file name.
        activity.reqExportData(json);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("application/json", request.intent.getType());
        assertEquals("situations.json", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        // A real temporary file serves as the picked document. Its file URI can be opened for
        // writing through the content resolver, so the written bytes can be read back.
        File file = File.createTempFile("export", ".json");
        // receiveResult hands the result to onActivityResult under the request's own intent, so
        // the activity can match it to the pending export.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertArrayEquals(json, Files.readAllBytes(file.toPath()));
        // After writing, the activity reports success to the native side with indExportData(true).
        assertEquals("SituationsActivity.indExportData(true)", last());

        activity.reqExportData(json);
        // A cancelled picker returns no data, so nothing is written and false is reported.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("SituationsActivity.indExportData(false)", last());
    }

    @Test
    public void importReadsThePickedDocument() throws Exception {
        SituationsActivity activity = launch();
        // A documents app that answers ACTION_OPEN_DOCUMENT, as the system has.
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // Registering the component with a filter for openable documents of any type makes
        // ACTION_OPEN_DOCUMENT resolve in the package manager, as it does on a device.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(documents, filter);

        activity.reqImportData();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The open request arrives wrapped in a chooser, so the inner intent is taken from
        // EXTRA_INTENT to check its action.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent open = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());

        File file = File.createTempFile("import", ".json");
        Files.write(file.toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The document's text is passed to the native side as the first argument, with true.
        assertEquals("SituationsActivity.indImportData({\"a\":1}, true)", last());

        activity.reqImportData();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // On cancel there is no text, so the first argument is empty and the logged call reads
        // indImportData(, false).
        assertEquals("SituationsActivity.indImportData(, false)", last());
    }

    @Test
    public void checkExtraFollowsEachSetting() {
        SituationsActivity activity = launch();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        ComponentName listener = new ComponentName(activity, SituationsNotificationListenerService.class);
        ComponentName assistant = new ComponentName(activity, SituationsAssistantService.class);

        // Every switch is turned off first. The six names below each read one of these switches,
        // and each must read false.
        shadowOf(notifications).setNotificationListenerAccessGranted(listener, false);
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        // Each name is the key the native side passes to checkExtra, and the assertion message
        // names the key that failed.
        String[] extras = {"notification_listener", "notification_policy_access", "schedule_exact_alarms", "active_assistant", "can_draw_overlay", "ignoring_battery_optimization"};
        for (String extra : extras) {
            assertFalse(extra, activity.checkExtra(extra));
        }

        shadowOf(notifications).setNotificationListenerAccessGranted(listener, true);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The active assistant is read from the secure VOICE_INTERACTION_SERVICE setting, so
        // storing the service's flattened component name turns it on.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.VOICE_INTERACTION_SERVICE, assistant.flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        for (String extra : extras) {
            assertTrue(extra, activity.checkExtra(extra));
        }
        // The test sets neither of these two, so they are compared with what the platform reports
        // rather than with a fixed value.
        assertEquals(Settings.System.canWrite(activity), activity.checkExtra("system_settings_write"));
        assertEquals(activity.getPackageManager().isAutoRevokeWhitelisted(), activity.checkExtra("auto_revoke_whitelisted"));
        // A key that checkExtra does not know reads as true.
        assertTrue(activity.checkExtra("unknown"));
    }

    @Test
    public void requestExtraOpensTheMatchingSettings() {
        SituationsActivity activity = launch();
        // Each row holds a key, the settings action it must start and the data URI. Per-app
        // screens carry a package: URI for the app's package; the other screens carry none, so
        // their data string is null.
        String[][] expected = {
                {"notification_listener", Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, null},
                {"notification_policy_access", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, null},
                {"schedule_exact_alarms", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:com.zenrovex.situations2"},
                {"active_assistant", Settings.ACTION_VOICE_INPUT_SETTINGS, null},
                {"can_draw_overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, null},
                {"ignoring_battery_optimization", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.zenrovex.situations2"},
                {"system_settings_write", Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:com.zenrovex.situations2"},
                {"auto_revoke_whitelisted", Intent.ACTION_AUTO_REVOKE_PERMISSIONS, "package:com.zenrovex.situations2"},
        };
        // getNextStartedActivity removes the intent it returns, so each row sees only the intent
        // its own request started.
        for (String[] row : expected) {
            activity.requestExtra(row[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getAction());
            assertEquals(row[0], row[2], started.getDataString());
        }
        // An unknown key starts nothing.
        activity.requestExtra("unknown");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapsForTheUi() throws Exception {
        SituationsActivity activity = launch();
        // A resource name that exists gives a bitmap, and one that does not gives null rather than
        // an exception.
        Bitmap status = activity.getResourceBitmap("ic_status");
        assertNotNull(status);
        assertNull(activity.getResourceBitmap("no_such_icon"));

        // Native graphics mode gives real bitmaps, so sizes survive. The test's WallpaperManager
        // shadow returns this system wallpaper from getDrawable, and getWallpaperBitmap keeps its
        // 20 px width.
        Bitmap wallpaper = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        WallpaperManager.getInstance(activity).setBitmap(wallpaper);
        Bitmap shown = activity.getWallpaperBitmap();
        assertEquals(20, shown.getWidth());

        File png = File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Images is registered under the authority images. The file path becomes the URI's last
        // segment, encoded so that its slashes stay inside that one segment.
        Robolectric.setupContentProvider(Images.class, "images");
        Uri image = Uri.parse("content://images/" + Uri.encode(png.getPath()));
        // Android subsamples the image to the size: 64x48 by 4.
        Bitmap thumbnail = activity.getThumbnail(image.toString(), 16, 16);
        // The height is 12, not 16: subsampling divides both sides by the same factor, so the 4:3
        // ratio stays.
        assertEquals(16, thumbnail.getWidth());
        assertEquals(12, thumbnail.getHeight());
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // A file that is not an image decodes to nothing, and getThumbnail returns null.
        assertNull(activity.getThumbnail("content://images/" + Uri.encode(text.getPath()), 16, 16));

        // The update link is a market: details URI carrying the app's package.
        activity.openUpdateLink();
        assertEquals("market://details?id=com.zenrovex.situations2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A provider that serves image files, as the media provider does. */
    public static class Images extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * getLastPathSegment decodes the segment back to the file's path, which is opened
         * read-only for the bitmap decoder.
         */
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The thumbnail path opens only the file, so the remaining provider operations return null
         * or 0.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the newest SituationsNative message, or null when none was logged, so each check
     * sees the call that the step just before it caused.
     */
    private static String last() {
        java.util.List<String> calls = NativeLog.calls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }
}
