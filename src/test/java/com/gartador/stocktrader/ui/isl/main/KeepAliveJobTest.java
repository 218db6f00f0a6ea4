/*
 * Launching the login screen starts WakeupService; the service returns START_STICKY from
 * onStartCommand; removing its task schedules an ELAPSED_REALTIME alarm whose pending intent
 * starts the same service again. The service is built directly with Robolectric from the captured
 * intent, and the alarm is read back from the alarm manager's shadow rather than fired.
 */
package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The keep-alive service: started with the app, sticky, and restarting itself when its task goes. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobTest extends AppTest {

    @Test
    public void theServiceStartsWithTheAppAndRestartsAfterItsTaskIsRemoved() throws Exception {
        Host.launchLogin();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WakeupService.class.getName(), started.getComponent().getClassName());

        // Built from the intent the app sent, so onStartCommand sees the same extras the real
        // start would carry.
        WakeupService service = Robolectric.buildService(WakeupService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));

        // Read before onTaskRemoved, so it is a lower bound: with removed at 5000 ms, the trigger
        // must be at 6000 ms or later.
        long removed = SystemClock.elapsedRealtime();
        service.onTaskRemoved(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
        assertTrue(restart.getTriggerAtMs() >= removed + 1000);
        Intent restarted = shadowOf(restart.operation).getSavedIntent();
        assertEquals(WakeupService.class.getName(), restarted.getComponent().getClassName());
        // This also requires the pending intent to start a service, not an activity or a
        // broadcast.
        assertTrue(shadowOf(restart.operation).isServiceIntent());
    }
}
