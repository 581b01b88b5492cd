/*
 * Tests SituationsTimer through Robolectric's alarm shadow. start schedules an RTC_WAKEUP alarm
 * that may fire while idle. deliver plays Android's part: it fires the PendingIntent, takes the
 * service intent that was recorded, and runs it through the service controller, which should lead
 * to the native timeout call. mController must be assigned at the top of each test before alarms
 * or deliver is used.
 */
package com.zenrovex.situations;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsTimerTest {
    private ServiceController<SituationsService> mController;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mController.get().getSystemService(Context.ALARM_SERVICE));
    }

    /** Android delivers the alarm: its PendingIntent starts the service with the timer's intent. */
    private void deliver(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // send only records the service start on the shadow. Running onStartCommand takes the
        // controller call that follows.
        alarm.operation.send();
        Intent intent = shadowOf(mController.get()).getNextStartedService();
        mController.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void alarmReachesTimeoutThroughTheService() throws Exception {
        mController = NativeLog.serviceController();
        new SituationsTimer().start(5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.isAllowWhileIdle());
        // 5000 ms was requested. Allowing for time spent between scheduling and this check, the
        // gap must fall in 4000 < ahead <= 5000.
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 4000 && ahead <= 5000);

        deliver(alarm);
        assertEquals("[SituationsTimer.timeout()]", NativeLog.calls().toString());
    }

    @Test
    public void stopCancelsAndANewStartReplaces() throws Exception {
        mController = NativeLog.serviceController();
        SituationsTimer first = new SituationsTimer();
        first.start(5000);
        ShadowAlarmManager.ScheduledAlarm stale = alarms().getNextScheduledAlarm();
        first.stop();
        assertNull(alarms().getNextScheduledAlarm());
        // The intent of a stopped timer still reaches the service, but no timeout is reported.
        deliver(stale);
        assertTrue(NativeLog.calls().isEmpty());

        first.start(5000);
        // The 8000 ms alarm replaces the first timer's. Stopping the older timer afterwards leaves
        // it scheduled, and delivering it twice gives a single timeout.
        new SituationsTimer().start(8000);
        first.stop(); // the replaced timer leaves the newer one's alarm
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 7000);
        deliver(alarm);
        deliver(alarm);
        assertEquals("[SituationsTimer.timeout()]", NativeLog.calls().toString());
    }
}
