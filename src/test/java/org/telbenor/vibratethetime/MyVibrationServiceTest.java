/*
 * Checks the service that plays the current time as one vibration waveform, sets, resets and
 * cancels its own repeating alarm, and stays silent under Do Not Disturb, a locked keyguard or an
 * unknown mode. setUp fixes the pulse settings and turns Do Not Disturb off. start sends a
 * prefixed mode extra through create and startCommand. playedWaveform reads the segments recorded
 * by the shadow vibrator, and waveformFor rebuilds the expected steps from the same settings. The
 * expected waveform is built for the time both before and after the start, so a minute boundary
 * crossed during the test does not break it.
 */
package org.telbenor.vibratethetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyVibrationServiceTest {

    /**
     * Service modes are this package prefix followed by an upper-case name, unlike
     * SecondActivity's lower-case mode strings.
     */
    private static final String MODE = "org.telbenor.vibratethetime.";

    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowVibrator vibrator;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        vibrator = shadowOf(application.getSystemService(Vibrator.class));
        alarms = shadowOf(application.getSystemService(AlarmManager.class));
        // zen_mode 0 means Do Not Disturb is off, so only the tests that change it see silencing.
        Settings.Global.putInt(application.getContentResolver(), "zen_mode", 0);
        // waveformFor hard-codes these numbers. Tens digits play as 600 ms pulses at amplitude 200
        // and unit digits as 250 ms pulses at 100. There is a 300 ms pause after every pulse, 700
        // ms extra after a tens digit and 1100 ms extra between the hours and the minutes.
        SecondActivityTest.settings(application).putBoolean("use24HourClock", false)
                .putInt("amplitudeLong", 200).putInt("amplitudeShort", 100)
                .putInt("durationLong", 600).putInt("durationShort", 250).putInt("pauseWhileCounting", 300)
                .putInt("pauseBetweenDigits", 700).putInt("pauseBetweenHoursAndMinutes", 1100).commit();
    }

    private ShadowService start(String mode) {
        Intent intent = new Intent(application, MyVibrationService.class).putExtra("mode", MODE + mode);
        return shadowOf(Robolectric.buildService(MyVibrationService.class, intent).create().startCommand(0, 1).get());
    }

    /** The played waveform as duration@amplitude steps. */
    @SuppressWarnings("unchecked")
    private static List<String> playedWaveform() {
        List<String> steps = new ArrayList<>();
        // The shadow keeps the played segments in a private static field, so it is read by
        // reflection. Amplitudes are stored as fractions of 255 and are rounded back, for example
        // 0.784 times 255 gives 200.
        for (Object segment : (List<Object>) ReflectionHelpers.getStaticField(ShadowVibrator.class,
                "vibrationEffectSegments")) {
            StepSegment step = (StepSegment) segment;
            steps.add(step.getDuration() + "@" + Math.round(step.getAmplitude() * 255));
        }
        return steps;
    }

    /** An initial pause, then per digit that many pulses, each followed by a pause. */
    private static List<String> waveformFor(Calendar calendar) {
        // The hour is read on a 12-hour clock, with 0 shown as 12. Each row holds the digit, the
        // pulse length, the amplitude and the extra pause after that digit's last pulse. For 9:47
        // the hour tens digit adds nothing. It plays nine 250@100 pulses, the last followed by
        // 1400@0, then four 600@200 pulses ending in 1000@0, then seven 250@100 pulses ending in
        // 300@0.
        int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int[][] digits = {{hour / 10, 600, 200, 700}, {hour % 10, 250, 100, 1100},
                {minute / 10, 600, 200, 700}, {minute % 10, 250, 100, 0}};
        // Every waveform opens with a 1000 ms silent step. A zero digit adds no pulses, so its
        // extra pause disappears with it.
        List<String> steps = new ArrayList<>(List.of("1000@0"));
        for (int[] digit : digits) {
            for (int i = 0; i < digit[0]; i++) {
                steps.add(digit[1] + "@" + digit[2]);
                steps.add((300 + (i == digit[0] - 1 ? digit[3] : 0)) + "@0");
            }
        }
        return steps;
    }

    @Test
    public void playsTheTimeAsOneWaveformThenStops() {
        Calendar before = Calendar.getInstance();
        ShadowService service = start("VIBRATE_WITH_NO_ALARM_OVERRIDE_DND");
        Calendar after = Calendar.getInstance();
        assertNotNull(service.getLastForegroundNotification());
        List<String> waveform = playedWaveform();
        assertTrue(waveform.toString(), waveform.equals(waveformFor(before)) || waveform.equals(waveformFor(after)));

        assertFalse(service.isStoppedBySelf());
        // The service must still be running right after playing, and must have stopped itself once
        // 60 s of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void setsResetsAndCancelsItsOwnAlarm() {
        // India's offset includes a half hour, so aligning to local hours differs from aligning to
        // UTC hours. A schedule of 4 is expected to mean one hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        SecondActivityTest.settings(application).putInt("scheduleToVibrate", 4)
                .putBoolean("overrideStartAndEndTimes", true).commit();
        long began = System.currentTimeMillis();
        start("VIBRATE_AND_SET_ALARM");
        assertNotNull(vibrator.getPattern());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        SecondActivityTest.assertNextInterval(began, 60 * 60000, alarm.getTriggerAtMs());
        // The alarm fires a foreground-service intent back to this service with the same mode, so
        // each firing plays the time and sets the next alarm.
        assertTrue(shadowOf(alarm.operation).isForegroundServiceIntent());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyVibrationService.class.getName(), fired.getComponent().getClassName());
        assertEquals(MODE + "VIBRATE_AND_SET_ALARM", fired.getStringExtra("mode"));

        // Clears the recorded vibration so the final null check shows that resetting and
        // cancelling play nothing.
        ShadowVibrator.reset();
        assertTrue(start("RESET_ALARM").isStoppedBySelf());
        // Resetting replaces the alarm rather than adding a second one, and the service then stops
        // itself.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(start("CANCEL_ALARM").isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(vibrator.getPattern());
    }

    @Test
    public void doNotDisturbSilencesUnlessOverridden() {
        // With zen_mode 1 the service must stop at once without vibrating.
        Settings.Global.putInt(application.getContentResolver(), "zen_mode", 1);
        assertTrue(start("VIBRATE_WITH_NO_ALARM").isStoppedBySelf());
        assertNull(vibrator.getPattern());

        SecondActivityTest.settings(application).putBoolean("overrideDoNotDisturb", true).commit();
        assertFalse(start("VIBRATE_WITH_NO_ALARM").isStoppedBySelf());
        assertNotNull(vibrator.getPattern());
    }

    @Test
    public void playsNothingWhenLockedOrForAnUnknownMode() {
        // A locked keyguard blocks playback even in the mode that overrides Do Not Disturb.
        shadowOf(application.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        start("VIBRATE_WITH_NO_ALARM_OVERRIDE_DND");
        assertNull(vibrator.getPattern());

        shadowOf(application.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // An unknown mode name makes the service stop itself at once without vibrating.
        assertTrue(start("SOMETHING_ELSE").isStoppedBySelf());
        assertNull(vibrator.getPattern());

        // restarted by the system after being killed: no intent
        MyVibrationService restarted = Robolectric.buildService(MyVibrationService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
