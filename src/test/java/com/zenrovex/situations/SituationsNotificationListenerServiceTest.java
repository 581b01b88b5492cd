/*
 * Checks that the notification listener service broadcasts its active notifications as a JSON
 * array, and that it stops answering once disconnected. The updates helper runs the main looper's
 * pending work before reading the application's sent broadcasts, and count filters those
 * broadcasts by action. The test stages one notification in the shadow's active list and connects.
 * It then fires posted, removed and request events and counts the updates each one adds.
 */
package com.zenrovex.situations;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsNotificationListenerServiceTest {
    private static List<Intent> updates() {
        // Idling first runs work the service posted to the main looper, so broadcasts sent from
        // there are already in the list that is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static long count(String action) {
        return updates().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void mirrorsActiveNotificationsAsJson() throws Exception {
        SituationsNotificationListenerService service = Robolectric.buildService(SituationsNotificationListenerService.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(service);
        Notification notification = new Notification.Builder(service, "c").setContentTitle("Meeting").setContentText("at 10").build();
        // The content check below expects this span-carrying extra to be missing from the JSON,
        // while the plain title survives.
        notification.extras.putCharSequence("styled", new android.text.SpannableString("dropped"));
        shadow.addActiveNotification("com.example.mail", 7, notification);

        service.onListenerConnected();
        List<Intent> sent = updates();
        // The newest broadcast is the one sent on connecting; earlier entries may come from setup.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(SituationsNotificationListenerService.ACTION_UPDATE, update.getAction());
        JSONArray json = new JSONArray(update.getStringExtra(SituationsNotificationListenerService.NOTIFICATIONS));
        assertEquals(1, json.length());
        JSONObject first = json.getJSONObject(0);
        assertEquals("com.example.mail", first.getString("package"));
        assertEquals("Meeting", first.getJSONObject("content").getString("android.title"));
        assertEquals(false, first.getJSONObject("content").has("styled"));

        // Connecting gave one update, and posted, removed and the permission-guarded request each
        // add one: 1 + 3 = 4.
        service.onNotificationPosted(null);
        service.onNotificationRemoved(null);
        service.sendBroadcast(new Intent(SituationsNotificationListenerService.ACTION_REQUEST), SituationsNotificationListenerService.PERMISSION);
        assertEquals(4, count(SituationsNotificationListenerService.ACTION_UPDATE));

        // Once disconnected, a request adds nothing, so the count stays at four.
        service.onListenerDisconnected();
        service.sendBroadcast(new Intent(SituationsNotificationListenerService.ACTION_REQUEST), SituationsNotificationListenerService.PERMISSION);
        assertEquals(4, count(SituationsNotificationListenerService.ACTION_UPDATE));
    }
}
