/*
 * Checks the foreground service that watches the gyroscope and, on a double twist, opens
 * SecondActivity to tell the time. Before each test a shadow gyroscope is registered with the
 * sensor manager. start then delivers a START action through create and startCommand. twist pushes
 * synthetic readings to every registered listener, so the tests drive the gesture detector
 * directly. Further tests cover a restart with a null intent, the STOP action and its cleanup, and
 * SecondActivity starting the service only when it is not already running.
 */
package org.telbenor.vibratethetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoubleTwistToActivateServiceTest {

    private static final String START = "org.telbenor.vibratethetime.START_FOREGROUND_SERVICE";
    private static final String STOP = "org.telbenor.vibratethetime.STOP_FOREGROUND_SERVICE";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * This is the only gyroscope the service can register with; addGyroscope adds it before every
     * test.
     */
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private ShadowSensorManager sensors;

    @Before
    public void addGyroscope() {
        sensors = shadowOf(application.getSystemService(SensorManager.class));
        sensors.addSensor(gyroscope);
    }

    private ServiceController<DoubleTwistToActivateService> start() {
        Intent intent = new Intent(application, DoubleTwistToActivateService.class).setAction(START);
        // Flags 0 and start id 1; the returned controller lets a test send further commands to the
        // same instance.
        return Robolectric.buildService(DoubleTwistToActivateService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Each magnitude becomes a reading whose x and y are 0.6 and 0.8 times it, so the vector
     * length equals the magnitude. For example, twist(12) sends (7.2, 9.6, 0), whose length is 12.
     */
    private void twist(float... magnitudes) {
        for (float magnitude : magnitudes) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[] {magnitude * 0.6f, magnitude * 0.8f, 0}).build());
        }
    }

    @Test
    public void doubleTwistStartsSecondActivity() {
        DoubleTwistToActivateService service = start().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification must use channel "124", the app icon, and a content intent that opens
        // SecondActivity.
        assertEquals("124", notification.getChannelId());
        assertEquals(R.drawable.vibratethetime_48x48, notification.getSmallIcon().getResId());
        assertEquals(SecondActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(sensors.hasListener(service, gyroscope));

        // Four readings that alternate between strong and weak (12, 3, 11, 4) form one double
        // twist. It is expected to start SecondActivity in "vibrate_with_no_alarm" mode.
        twist(12, 3, 11, 4);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vibrate_with_no_alarm", started.getStringExtra("mode"));

        // restarted by the system after being killed: no intent, listens again
        DoubleTwistToActivateService restarted = Robolectric.buildService(DoubleTwistToActivateService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(sensors.hasListener(restarted, gyroscope));
    }

    @Test
    public void slowTwistStartsNothingAndBeginsAgain() throws InterruptedException {
        start();
        twist(12, 3, 11);
        // The fourth reading comes 1.6 s after the first three and must not complete the gesture.
        // The full sequence that follows must still work, so an expired partial gesture has to
        // start over rather than block detection.
        Thread.sleep(1600);
        twist(4);
        assertNull(shadowOf(application).getNextStartedActivity());

        twist(12, 3, 11, 4);
        assertEquals("vibrate_with_no_alarm", shadowOf(application).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test
    public void stopActionStopsTheServiceAndItsListener() {
        ServiceController<DoubleTwistToActivateService> controller = start();
        DoubleTwistToActivateService service = controller.get();
        // withIntent replaces the controller's intent, so this second command (start id 2) carries
        // STOP to the same running instance.
        controller.withIntent(new Intent(application, DoubleTwistToActivateService.class).setAction(STOP))
                .startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The listener is checked only after destroy, so the test accepts it being unregistered on
        // destruction rather than by the STOP command.
        controller.destroy();
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void secondActivityStartsTheServiceUnlessItRuns() {
        ShadowSettings.setCanDrawOverlays(true);
        // Reuses the SecondActivityTest helpers. "cancel_alarm" mode keeps the activity from
        // vibrating while it decides whether to start the service.
        SecondActivityTest.settings(application).putBoolean("doubleTwistToActivate", true).commit();
        Robolectric.buildActivity(SecondActivity.class, SecondActivityTest.withMode(application, "cancel_alarm")).setup();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(DoubleTwistToActivateService.class.getName(), started.getComponent().getClassName());
        assertEquals(START, started.getAction());

        // A running-services list that includes this service makes SecondActivity treat it as
        // already running, so no second start is expected.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(application, DoubleTwistToActivateService.class);
        shadowOf(application.getSystemService(ActivityManager.class)).setServices(List.of(running));
        Robolectric.buildActivity(SecondActivity.class, SecondActivityTest.withMode(application, "cancel_alarm")).setup();
        assertNull(shadowOf(application).getNextStartedService());
    }
}
