/*
 * Exercises the activity recognition, daylight and location plugins and their map pickers.
 * Recognition results travel from a PendingIntent the plugin registered, into ActivityService, and
 * out as an activityChanged report. Daylight and location watch network and GPS fixes and report
 * them; each test first resets a static last-fix field so results don't carry over between tests.
 * The picker tests open a picker from the main app activity, move its map camera, recreate it and
 * check the accepted or rejected report.
 */
package com.zenrovex.situations.plugins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;
import com.zenrovex.situations2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activity recognition, daylight and location, with the Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SituationsLocationTest {
    /**
     * Builds a fix with the given position and accuracy, stamped with the current time.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void activityResultsReachTheNativeSideWhileRegistered() throws Exception {
        SituationsService service = NativeLog.startService();
        // SituationsActivity here is the plugin class in this package, not the app activity, which
        // picker() names in full.
        SituationsActivity recognition = new SituationsActivity();
        recognition.register();
        // Registering twice must still lead to a single report below.
        recognition.register();
        SituationsActivity.ActivityService delivery = Robolectric.buildService(SituationsActivity.ActivityService.class).create().get();
        List<DetectedActivity> activities = Arrays.asList(new DetectedActivity(3, 80), new DetectedActivity(0, 15));
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(activities, 1, 1));
        // Play services fills the result into the PendingIntent that the plugin handed over.
        PendingIntent handed = PendingIntent.getService(service, 3, new Intent(service, SituationsActivity.ActivityService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        handed.send(service, 0, result);
        // The intent filled with the result is taken from the started services and handed to the
        // service. The empty intent that follows carries no result and adds no report.
        delivery.onHandleIntent(shadowOf(service).getNextStartedService());
        delivery.onHandleIntent(new Intent());
        shadowOf(getMainLooper()).idle();
        // Each DetectedActivity is built as (type, confidence), so the report maps types to
        // confidences in list order: 3 to 80, 0 to 15.
        assertEquals("[SituationsActivity.activityChanged({\"3\":80,\"0\":15})]", NativeLog.calls().toString());

        recognition.unregister();
        delivery.onHandleIntent(result);
        shadowOf(getMainLooper()).idle();
        // After unregister() the same result adds nothing, so the log still holds one entry.
        assertEquals(1, NativeLog.calls().size());
    }

    @Test
    public void daylightFollowsNetworkFixesAtItsInterval() {
        SituationsService service = NativeLog.startService();
        // mLocation is static, so it is reset to null to start without an earlier fix.
        NativeLog.setStatic(SituationsDaylight.class, "mLocation", null);
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        SituationsDaylight daylight = new SituationsDaylight();
        assertFalse(daylight.isValid());
        // Without a fix, the plugin reports this default position and isValid() is false.
        assertEquals(60.1676, daylight.latitude(), 0);
        assertEquals(24.9532, daylight.longitude(), 0);
        daylight.setInterval(5);
        daylight.register();
        shadowOf(getMainLooper()).idle();
        // The interval is in minutes: 5 × 60000 ms = 300000 ms for the network provider request.
        assertEquals(300000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        daylight.setInterval(10);
        shadowOf(getMainLooper()).idle();
        // Changing the interval while registered re-requests updates: 10 minutes gives 600000 ms.
        assertEquals(600000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 61.5, 23.75, 40));
        shadowOf(getMainLooper()).idle();
        // Whole numbers are logged without a decimal part, so 23.75 stays as it is and 60.0 would
        // show as 60.
        assertEquals("[SituationsDaylight.locationChanged(61.5, 23.75)]", NativeLog.calls().toString());
        assertTrue(daylight.isValid());
        assertEquals(61.5, daylight.latitude(), 0);
    }

    @Test
    public void locationFollowsGpsFixes() {
        SituationsService service = NativeLog.startService();
        NativeLog.setStatic(SituationsLocation.class, "mLocation", null);
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        SituationsLocation location = new SituationsLocation();
        // With no fix stored, distanceTo returns 0.0.
        assertEquals(0.0, location.distanceTo(60, 25), 0);
        location.register();
        shadowOf(getMainLooper()).idle();
        // GPS updates are requested every 60000 ms.
        assertEquals(60000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.0, 25.0, 12));
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsLocation.locationChanged(60, 25, 12)]", NativeLog.calls().toString());
        assertEquals(12.0, location.accuracy(), 0);
        // One degree of latitude is about 111.2 km, so the distance from 60,25 to 61,25 is
        // expected within 500 m of 111200.
        assertEquals(111200, location.distanceTo(61.0, 25.0), 500);
        location.unregister();
        // unregister() removes the GPS request.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Opens a picker from the app's UI, as the native side does, and lays it out. */
    private static <T extends android.app.Activity> ActivityController<T> picker(Class<T> type, Runnable openView) {
        // openView must start the picker from this app activity; the activity's next started
        // intent is then used to build the picker.
        android.app.Activity app = Robolectric.buildActivity(com.zenrovex.situations.SituationsActivity.class).setup().get();
        openView.run();
        ActivityController<T> picker = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        return picker;
    }

    @Test
    public void locationPickerAcceptsTheCameraWithItsRadius() {
        ActivityController<SituationsLocation.LocationActivity> picker = picker(SituationsLocation.LocationActivity.class,
                () -> new SituationsLocation().openView(60.0, 25.0, 150.0, 15.0));
        View frame = picker.get().findViewById(R.id.location_frame);
        assertTrue(frame.getLeft() > 0);
        // Without a location permission the map shows no dot, and still keeps where it is panned
        // when the picker is made anew.
        ((SupportMapFragment) picker.get().getSupportFragmentManager().findFragmentById(R.id.location_map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(60.0, 26.0), 15))));
        shadowOf(getMainLooper()).idle();
        // Recreating the picker must keep the camera panned to 60,26, as the accepted report below
        // shows.
        picker.recreate();
        shadowOf(getMainLooper()).idle();
        picker.get().findViewById(R.id.button_ok).performClick();
        assertTrue(picker.get().isFinishing());
        String accepted = NativeLog.calls().get(0);
        assertTrue(accepted, accepted.startsWith("SituationsLocation.accepted(60, 26, "));
        // 70 dp at zoom 15 and latitude 60: 156543 m * cos(60) / 2^15 a dp.
        double radius = Double.parseDouble(accepted.split(", ")[2]);
        // Worked: 70 × 156543.03 × 0.5 / 32768 ≈ 167.2 m, allowed within 10 m.
        assertEquals(70 * 156543.03 * 0.5 / 32768, radius, 10);
        assertTrue(accepted, accepted.endsWith(", 15)"));

        picker(SituationsLocation.LocationActivity.class, () -> new SituationsLocation().openView(60.0, 25.0, 150.0, 15.0))
                .get().findViewById(R.id.button_cancel).performClick();
        picker(SituationsLocation.LocationActivity.class, () -> new SituationsLocation().openView(60.0, 25.0, 150.0, 15.0))
                .get().onBackPressed();
        // Both cancel and back give rejected(), after the accepted report at index 0.
        assertEquals(Arrays.asList("SituationsLocation.rejected()", "SituationsLocation.rejected()"), NativeLog.calls().subList(1, 3));
    }

    @Test
    public void daylightPickerAcceptsTheCamera() {
        ActivityController<SituationsDaylight.DaylightActivity> picker = picker(SituationsDaylight.DaylightActivity.class,
                () -> new SituationsDaylight().openView(61.5, 23.75, 9.0));
        ((SupportMapFragment) picker.get().getSupportFragmentManager().findFragmentById(R.id.daylight_map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(61.5, 24.0), 9))));
        shadowOf(getMainLooper()).idle();
        picker.recreate();
        shadowOf(getMainLooper()).idle();
        // The accepted report carries the camera kept through recreation, 61.5, 24 at zoom 9,
        // rather than the opened 23.75.
        picker.get().findViewById(R.id.button_ok).performClick();
        picker(SituationsDaylight.DaylightActivity.class, () -> new SituationsDaylight().openView(61.5, 23.75, 9.0))
                .get().findViewById(R.id.button_cancel).performClick();
        picker(SituationsDaylight.DaylightActivity.class, () -> new SituationsDaylight().openView(61.5, 23.75, 9.0))
                .get().onBackPressed();
        assertEquals("[SituationsDaylight.accepted(61.5, 24, 9), SituationsDaylight.rejected(), SituationsDaylight.rejected()]", NativeLog.calls().toString());
    }
}
