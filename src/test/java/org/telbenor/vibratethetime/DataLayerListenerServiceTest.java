/*
 * Checks how the wearable data-layer listener service turns incoming setting changes into stored
 * preferences, alarm changes and twist-service commands. Each test builds a one-event buffer with
 * mocked Play Services types through dataEvents. It hands that buffer to a freshly created service
 * through deliver. It then inspects the default shared preferences and the activity and service
 * intents the application recorded as started. One test also plays the recorded reset intent
 * through SecondActivity, to confirm that the stored settings lead to a scheduled alarm.
 */
package org.telbenor.vibratethetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {

    /**
     * Each key gets its index plus one as its value, so a key stored under the wrong name shows up
     * as a wrong number: "durationLong" is sent as 3 and "scheduleToVibrate" as 8.
     */
    private static final String[] INT_SETTINGS = {"amplitudeLong", "amplitudeShort", "durationLong",
            "durationShort", "pauseWhileCounting", "pauseBetweenDigits", "pauseBetweenHoursAndMinutes",
            "scheduleToVibrate", "startHourToVibrate", "endHourToVibrate"};
    private static final String[] BOOLEAN_SETTINGS = {"overrideStartAndEndTimes", "use24HourClock",
            "doubleTwistToActivate", "overrideDoNotDisturb"};

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The service is expected to write into this default preferences file. The last test asserts
     * that it is still empty afterwards, so it relies on each test starting with an empty store.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    /** What Google Play Services hands the service: one event on one data item. */
    private static DataEventBuffer dataEvents(String path, int type, DataMap dataMap) {
        // The URI carries the event path behind a node authority. getData returns the serialized
        // DataMap so the service can read the settings back. freeze returns the mock itself so a
        // frozen item still answers these stubs.
        DataItem item = mock(DataItem.class);
        when(item.getUri()).thenReturn(Uri.parse("wear://node" + path));
        when(item.getData()).thenReturn(dataMap.toByteArray());
        when(item.freeze()).thenReturn(item);
        DataEvent event = mock(DataEvent.class);
        when(event.getType()).thenReturn(type);
        when(event.getDataItem()).thenReturn(item);
        DataEventBuffer buffer = mock(DataEventBuffer.class);
        // The same iterator object is returned on every call, so the buffer can be walked only
        // once before it is exhausted.
        when(buffer.iterator()).thenReturn(List.of(event).iterator());
        return buffer;
    }

    private void deliver(DataEventBuffer dataEvents) {
        // A new service is built and created for every delivery, and onDataChanged is called on it
        // directly.
        Robolectric.buildService(DataLayerListenerService.class).create().get().onDataChanged(dataEvents);
    }

    @Test
    public void changedSettingsAreStoredAndResetTheAlarm() {
        DataMap dataMap = new DataMap();
        for (int i = 0; i < INT_SETTINGS.length; i++) {
            dataMap.putInt(INT_SETTINGS[i], i + 1);
        }
        for (String key : BOOLEAN_SETTINGS) {
            dataMap.putBoolean(key, true);
        }
        deliver(dataEvents("/vibratethetime", DataEvent.TYPE_CHANGED, dataMap));

        for (int i = 0; i < INT_SETTINGS.length; i++) {
            assertEquals(INT_SETTINGS[i], i + 1, preferences.getInt(INT_SETTINGS[i], -1));
        }
        for (String key : BOOLEAN_SETTINGS) {
            assertTrue(key, preferences.getBoolean(key, false));
        }
        // The nonzero schedule is expected to forward a "reset_alarm" request to an activity.
        // Because doubleTwistToActivate is true, the twist service is expected to be started.
        Intent reset = shadowOf(application).getNextStartedActivity();
        assertEquals("reset_alarm", reset.getStringExtra("mode"));
        Intent twist = shadowOf(application).getNextStartedService();
        assertEquals("org.telbenor.vibratethetime.START_FOREGROUND_SERVICE", twist.getAction());

        // The recorded reset intent is then run through SecondActivity with overlays allowed.
        // Because scheduleToVibrate is now 8 and overrideStartAndEndTimes is true, an alarm must
        // end up scheduled.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(SecondActivity.class, reset).setup();
        assertNotNull(shadowOf(application.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void turningOffCancelsTheAlarmAndStopsTheTwistService() {
        // These values are preset so the empty DataMap can be seen overwriting them. Missing keys
        // arrive as 0 and false, which turns the schedule off and disables the twist.
        preferences.edit().putInt("scheduleToVibrate", 4).putBoolean("doubleTwistToActivate", true).commit();
        deliver(dataEvents("/vibratethetime", DataEvent.TYPE_CHANGED, new DataMap()));

        assertEquals("cancel_alarm", shadowOf(application).getNextStartedActivity().getStringExtra("mode"));
        assertEquals("org.telbenor.vibratethetime.STOP_FOREGROUND_SERVICE",
                shadowOf(application).getNextStartedService().getAction());
        // The stored 4 must be replaced by 0, confirming that absent keys are written as their
        // defaults rather than skipped.
        assertEquals(0, preferences.getInt("scheduleToVibrate", -1));
    }

    @Test
    public void otherPathsAndDeletionsChangeNothing() {
        DataMap dataMap = new DataMap();
        dataMap.putInt("scheduleToVibrate", 4);
        // A path other than "/vibratethetime", and a deletion on the right path, must both be
        // ignored entirely: nothing is stored and no activity is started.
        deliver(dataEvents("/other", DataEvent.TYPE_CHANGED, dataMap));
        deliver(dataEvents("/vibratethetime", DataEvent.TYPE_DELETED, dataMap));

        assertTrue(preferences.getAll().isEmpty());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
