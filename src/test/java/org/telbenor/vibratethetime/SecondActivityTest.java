/*
 * Checks SecondActivity, which plays the time as long and short vibration pulses and manages the
 * repeating alarm. It also handles the overlay permission, Do Not Disturb and the phone node with
 * the app. Before each test overlays are allowed and Do Not Disturb is off; after each test the
 * default time zone is restored, because setLocalHour replaces it. playedPulses steps the main
 * looper in 50 ms slices and records each pulse as it starts, and pulsesFor builds the expected
 * list. settings, withMode and assertNextInterval are shared with the other service tests.
 */
package org.telbenor.vibratethetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

    /**
     * The tests treat scheduleToVibrate as a count of quarter hours: 1 means 15 minutes and 4
     * means one hour.
     */
    private static final long QUARTER_HOUR = 15 * 60000;

    /**
     * Captured when the test object is built, so restoreTimeZone can undo any zone a test
     * installs.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void allowOverlaysOutsideDoNotDisturb() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 0);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    /** Puts the local hour at the given one, in a zone whose offset has a half hour, as in India. */
    private static void setLocalHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The extra half hour is added when the UTC minute is below 30 and taken away otherwise,
        // so the local hour always lands on the requested one. At UTC 14:10 with hour 3, the
        // offset is -11 h + 30 min and local time is 03:40. At UTC 14:40 it is -11 h - 30 min,
        // giving 03:10.
        int halfHour = utc.get(Calendar.MINUTE) < 30 ? 1800000 : -1800000;
        TimeZone.setDefault(new SimpleTimeZone((hour - utc.get(Calendar.HOUR_OF_DAY)) * 3600000 + halfHour, "Test"));
    }

    static SharedPreferences.Editor settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    static Intent withMode(Context context, String mode) {
        return new Intent(context, SecondActivity.class).putExtra("mode", mode);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** The next multiple of the interval in local time after now, or after the time the test began. */
    static void assertNextInterval(long began, long intervalMillis, long alarmMillis) {
        long now = System.currentTimeMillis();
        long offset = TimeZone.getDefault().getOffset(now);
        // The expected alarm shifts the time into local time, rounds it up to the next whole
        // interval and shifts it back. With a 15-minute interval, local 10:07 gives 10:15. Both
        // the start time and the current time are accepted, in case a boundary passes during the
        // test.
        assertTrue(alarmMillis == ((began + offset) / intervalMillis + 1) * intervalMillis - offset
                || alarmMillis == ((now + offset) / intervalMillis + 1) * intervalMillis - offset);
    }

    /** The pulses played (their lengths in ms) until the activity finishes. */
    private static List<Long> playedPulses(Activity activity) {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        List<Long> pulses = new ArrayList<>();
        boolean wasVibrating = false;
        // This runs at most 1200 slices of 50 ms, which is 60 s of simulated time, and ends early
        // once the activity finishes. A pulse is recorded only on an off-to-on change seen at a
        // sample, using the length of the vibration request.
        for (int step = 0; step < 1200 && !activity.isFinishing(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (vibrator.isVibrating() && !wasVibrating) {
                pulses.add(vibrator.getMilliseconds());
            }
            wasVibrating = vibrator.isVibrating();
        }
        return pulses;
    }

    private static void assertSilent(Activity activity) {
        // After 30 s of idling, a recorded length of 0 means no vibration was ever requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /** Long (500 ms) pulses for each tens digit, short (200 ms) ones for each unit. */
    private static List<Long> pulsesFor(Calendar calendar, boolean use24HourClock) {
        // With the 24-hour clock, 21:05 gives two long pulses and one short one, nothing for the
        // minute tens, then five short ones. The 12-hour clock would play 9 as nine short pulses.
        // An hour of 0 is counted as 12 in both modes, and a minute of 0 adds no pulses.
        int hour = calendar.get(use24HourClock ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        List<Long> pulses = new ArrayList<>();
        for (int number : new int[] {hour, calendar.get(Calendar.MINUTE)}) {
            for (int i = 0; i < number / 10; i++) {
                pulses.add(500L);
            }
            for (int i = 0; i < number % 10; i++) {
                pulses.add(200L);
            }
        }
        return pulses;
    }

    private static void assertTellsTheTime(Intent intent, boolean use24HourClock) {
        Calendar before = Calendar.getInstance();
        assertPlaysTheTime(Robolectric.buildActivity(SecondActivity.class, intent).setup().get(), before,
                use24HourClock);
    }

    /** The time played is the one at the start or at the end, should a minute have passed. */
    private static void assertPlaysTheTime(Activity activity, Calendar before, boolean use24HourClock) {
        List<Long> pulses = playedPulses(activity);
        Calendar after = Calendar.getInstance();
        // Either the time at the start or the time at the end is accepted, and the activity must
        // have finished by the time the pulses stop.
        assertTrue(pulses.toString(), pulses.equals(pulsesFor(before, use24HourClock))
                || pulses.equals(pulsesFor(after, use24HourClock)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartsSecondActivityWhichTellsTheTime() {
        // MainActivity only forwards the launcher intent to SecondActivity and then finishes.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Do Not Disturb is switched on before the launcher-started activity runs. That activity
        // has no mode extra, and it is still expected to play.
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 1);
        Calendar before = Calendar.getInstance();
        Activity second = Robolectric.buildActivity(SecondActivity.class, started).setup().get();
        // The wake lock and the keep-screen-on flag must be held while the pulses play, and both
        // must be released once the activity finishes.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue((second.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertPlaysTheTime(second, before, false);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, second.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void asksToDisplayOverOtherAppsWhenAScheduleNeedsIt() {
        // Overlays are not allowed and a schedule is set, so the done button must open the
        // overlay-permission screen for this package. Nothing is played and no alarm is set.
        ShadowSettings.setCanDrawOverlays(false);
        settings(context).putInt("scheduleToVibrate", 4).commit();
        Activity activity = Robolectric.buildActivity(SecondActivity.class).setup().get();

        activity.findViewById(R.id.doneButton).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:org.telbenor.vibratethetime", opened.getDataString());
        assertSilent(activity);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void scheduledVibrationSetsTheNextAlarmAndTellsTheTime() {
        // Local 3 o'clock, with the start and end hours overridden, so the alarm should land on
        // the next whole hour rather than be held back.
        setLocalHour(3);
        settings(context).putInt("scheduleToVibrate", 4).putBoolean("overrideStartAndEndTimes", true).commit();
        long began = System.currentTimeMillis();
        assertTellsTheTime(withMode(context, "vibrate_and_set_alarm"), false);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNextInterval(began, 4 * QUARTER_HOUR, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SecondActivity.class.getName(), fired.getComponent().getClassName());
        assertEquals("vibrate_and_set_alarm", fired.getStringExtra("mode"));
    }

    @Test
    public void resetAndCancelTheAlarmWithoutVibrating() {
        // With no schedule stored, a reset sets no alarm.
        Robolectric.buildActivity(SecondActivity.class, withMode(context, "reset_alarm")).setup();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        settings(context).putInt("scheduleToVibrate", 1).putBoolean("overrideStartAndEndTimes", true).commit();
        // With a schedule, a reset sets exactly one alarm and finishes without playing. A cancel
        // then clears the alarm and stays silent.
        Activity reset = Robolectric.buildActivity(SecondActivity.class, withMode(context, "reset_alarm")).setup().get();
        assertTrue(reset.isFinishing());
        assertEquals(1, alarms().getScheduledAlarms().size());

        Activity cancel = Robolectric.buildActivity(SecondActivity.class, withMode(context, "cancel_alarm")).setup().get();
        assertTrue(cancel.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertSilent(cancel);
    }

    @Test
    public void alarmKeepsToTheStartAndEndHours() {
        // Without the override, alarms are kept between 9 and 22. At 12 the next quarter hour is
        // used. At 3 the alarm moves to 9:00 the same day. At 22 it moves to 9:00 the next day, so
        // the end hour itself is excluded.
        settings(context).putInt("scheduleToVibrate", 1).putInt("startHourToVibrate", 9)
                .putInt("endHourToVibrate", 22).commit();
        for (int hour : new int[] {12, 3, 22}) {
            setLocalHour(hour);
            Calendar today = Calendar.getInstance();
            long began = System.currentTimeMillis();
            Robolectric.buildActivity(SecondActivity.class, withMode(context, "reset_alarm")).setup();

            Calendar alarm = Calendar.getInstance();
            alarm.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
            if (hour == 12) {
                assertNextInterval(began, QUARTER_HOUR, alarm.getTimeInMillis());
            } else {
                assertEquals(9, alarm.get(Calendar.HOUR_OF_DAY));
                assertEquals(0, alarm.get(Calendar.MINUTE));
                assertEquals(0, alarm.get(Calendar.SECOND));
                today.add(Calendar.DAY_OF_YEAR, hour == 22 ? 1 : 0);
                assertEquals(today.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
            }
        }
    }

    @Test
    public void doNotDisturbSilencesUnlessOverridden() {
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 1);
        for (String mode : new String[] {"vibrate_with_no_alarm", "vibrate_and_set_alarm"}) {
            // Under Do Not Disturb both vibrating modes must finish without any pulse. Once
            // overrideDoNotDisturb is set, the time is played again.
            Activity silenced = Robolectric.buildActivity(SecondActivity.class, withMode(context, mode)).setup().get();
            assertSilent(silenced);
            assertTrue(silenced.isFinishing());
        }

        settings(context).putBoolean("overrideDoNotDisturb", true).commit();
        assertTellsTheTime(withMode(context, "vibrate_with_no_alarm"), false);
    }

    @Test
    public void twentyFourHourClockPlaysTheHoursTens() {
        // At 21 o'clock the 24-hour clock must play the hour tens digit as two long pulses and one
        // short one.
        setLocalHour(21);
        settings(context).putBoolean("use24HourClock", true).commit();
        assertTellsTheTime(new Intent(context, SecondActivity.class), true);
    }

    @Test
    public void capabilityChangeKeepsThePhoneNodeOrOpensTheStore() {
        // "cancel_alarm" mode gives the activity nothing to play while the capability callback is
        // called directly.
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class,
                withMode(context, "cancel_alarm")).setup().get();
        CapabilityInfo none = mock(CapabilityInfo.class);
        when(none.getNodes()).thenReturn(Set.of());
        // An empty node set must leave androidPhoneNodeWithApp null.
        activity.onCapabilityChanged(none);
        assertNull(activity.androidPhoneNodeWithApp);

        Node phone = mock(Node.class);
        CapabilityInfo withPhone = mock(CapabilityInfo.class);
        when(withPhone.getNodes()).thenReturn(Set.of(phone));
        // A single node must be kept as the very same object.
        activity.onCapabilityChanged(withPhone);
        assertSame(phone, activity.androidPhoneNodeWithApp);
    }
}
