/*
 * Runs as a foreground service that plays the current time as a vibration pattern and schedules
 * its own next run. Each start reads the settings from the default shared preferences into fields.
 * It then acts on the "mode" extra: vibrate, reschedule, cancel, or just stop. vibrateTheTime
 * builds a waveform with a long pulse for each unit of a tens digit and a short pulse for each
 * unit of a ones digit. A CountDownTimer then stops the service once that waveform has had time to
 * finish. setAlarm and cancelAlarm build the same PendingIntent, so a cancel matches the alarm
 * that was set.
 */
package org.telbenor.vibratethetime;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class MyVibrationService extends Service {

    AlarmManager alarmManager;
    /**
     * The same ID names the channel made in createNotificationChannel and the notification built
     * in onStartCommand, so the two must match.
     */
    String CHANNEL_ID = "124";

    /**
     * initialDelay is not read from preferences; it becomes the silent first entry of every
     * waveform and the starting value of its total duration.
     */
    int initialDelay = 1000;
    int amplitudeLong = 255;
    int amplitudeShort = 255;
    int durationLong = 500;
    int durationShort = 200;
    int pauseWhileCounting = 300;
    int pauseBetweenDigits = 500;
    int pauseBetweenHoursAndMinutes = 1000;

    /**
     * Counts quarter hours between scheduled runs; 0 makes setAlarm return without scheduling
     * anything.
     */
    int scheduleToVibrate = 0;

    /**
     * Local 24-hour bounds of the window in which setAlarm places alarms; they are ignored when
     * overrideStartAndEndTimes is true.
     */
    int startHourToVibrate = 9;
    int endHourToVibrate = 22;
    boolean overrideStartAndEndTimes = false;

    boolean use24HourClock = false;
    boolean doubleTwistToActivate = false;
    boolean overrideDoNotDisturb = false;

    Vibrator vibrator;

    /**
     * Set when a waveform starts, so a second start in the same instance cannot build and play
     * another waveform over it.
     */
    boolean vibrationInProgress = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        createNotificationChannel();
        Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("VTT vibration service")
                .setContentText("You can disable this notification so that TalkBack will remain silent. Tap Open on watch, permissions, notifications, don't allow.")
                .setSmallIcon(R.drawable.vibratethetime_48x48)
                .setContentIntent(pendingIntent)
                .build();
        // This runs before the mode is checked, so every start enters the foreground first, even
        // one that stops at once; a start through PendingIntent.getForegroundService requires it.
        startForeground(998, notification);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Settings are reread on every start, and each default matches the field's initial value.
        amplitudeLong = prefs.getInt("amplitudeLong", 255);
        amplitudeShort = prefs.getInt("amplitudeShort", 255);

        durationLong = prefs.getInt("durationLong", 500);
        durationShort = prefs.getInt("durationShort", 200);

        pauseWhileCounting = prefs.getInt("pauseWhileCounting", 300);
        pauseBetweenDigits = prefs.getInt("pauseBetweenDigits", 500);
        pauseBetweenHoursAndMinutes = prefs.getInt("pauseBetweenHoursAndMinutes", 1000);

        scheduleToVibrate = prefs.getInt("scheduleToVibrate", 0);

        overrideStartAndEndTimes = prefs.getBoolean("overrideStartAndEndTimes", false);

        startHourToVibrate = prefs.getInt("startHourToVibrate", 9);
        endHourToVibrate = prefs.getInt("endHourToVibrate", 22);

        // When no choice is stored, the system's own 24-hour setting decides.
        use24HourClock = prefs.getBoolean("use24HourClock", DateFormat.is24HourFormat(this));
        doubleTwistToActivate = prefs.getBoolean("doubleTwistToActivate", false);

        overrideDoNotDisturb = prefs.getBoolean("overrideDoNotDisturb", false);

        // A restart after the system killed the service has no intent; no mode stops the service below
        String mode = intent != null && intent.getStringExtra("mode") != null ? intent.getStringExtra("mode") : "";

        // This mode plays the time without the Do Not Disturb check and without scheduling a next
        // run.
        if (mode.equals("org.telbenor.vibratethetime.VIBRATE_WITH_NO_ALARM_OVERRIDE_DND"))
        {
            vibrateTheTime();
        }
        else if (mode.equals("org.telbenor.vibratethetime.VIBRATE_AND_SET_ALARM"))
        {
            // Rescheduling comes first, so the next run is set even when Do Not Disturb stops this
            // one.
            setAlarm();

            if (overrideDoNotDisturb == true)
            {
                vibrateTheTime();
            }
            else try
            {
                // "zen_mode" 0 means Do Not Disturb is off
                if (Settings.Global.getInt(getApplicationContext().getContentResolver(), "zen_mode") == 0)
                {
                    vibrateTheTime();
                }
                else
                {
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Settings.SettingNotFoundException e) {
                // On this path nothing vibrates and stopSelf is not called.
                e.printStackTrace();
            }
        }
        else if (mode.equals("org.telbenor.vibratethetime.VIBRATE_WITH_NO_ALARM"))
        {
            // Same Do Not Disturb handling as the scheduled mode, but no next run is set.
            if (overrideDoNotDisturb == true)
            {
                vibrateTheTime();
            }
            else try
            {
                if (Settings.Global.getInt(getApplicationContext().getContentResolver(), "zen_mode") == 0)
                {
                    vibrateTheTime();
                }
                else
                {
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if (mode.equals("org.telbenor.vibratethetime.RESET_ALARM"))
        {
            // Only reschedules, then stops without vibrating.
            setAlarm();

            stopForeground(true);
            stopSelf();
        }
        else if (mode.equals("org.telbenor.vibratethetime.CANCEL_ALARM"))
        {
            cancelAlarm();

            stopForeground(true);
            stopSelf();
        }
        else
        {
            stopForeground(true);
            stopSelf();
        }

        // The base implementation lets the system restart the service with a null intent, which
        // leads to the final branch above.
        return super.onStartCommand(intent, flags, startId);
    }

    // Tens digits are counted with long pulses, ones digits with short pulses
    void vibrateTheTime()
    {
        // Returns without vibrating while the lock screen is up.
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.isKeyguardLocked())
        {
            return;
        }

        if (vibrationInProgress == true)
        {
            return;
        }

        vibrationInProgress = true;

        Calendar calendar = Calendar.getInstance();

        int hours;
        // Calendar.HOUR runs 0 to 11, so noon and midnight arrive as 0. In 24-hour mode midnight
        // also arrives as 0, and the check below turns both into 12.
        if (use24HourClock == true)
        {
            hours = calendar.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            hours = calendar.get(Calendar.HOUR);
        }

        if (hours == 0)
        {
            hours = 12;
        }

        int minutes = calendar.get(Calendar.MINUTE);

        // Digits are split by division, for example 10:47 gives hoursTens 1, hoursOnes 0,
        // minutesTens 4, minutesOnes 7.
        int hoursTens = hours / 10;
        int hoursOnes = hours - hoursTens * 10;

        int minutesTens = minutes / 10;
        int minutesOnes = minutes - minutesTens * 10;

        // Each counted unit takes one pulse entry and one gap entry, plus the initial delay entry.
        // For 10:47 that is (1+0+4+7)*2+1 = 25 entries. A zero digit adds no entries.
        int waveformLength = (hoursTens + hoursOnes + minutesTens + minutesOnes) * 2 + 1;

        long[] timings = new long[waveformLength];
        int[] amplitudes = new int[waveformLength];

        // Running total in milliseconds of every timing written, used for the stop timer.
        int duration = initialDelay;

        int timingsWritePosition = 0;

        timings[timingsWritePosition] = initialDelay;
        amplitudes[timingsWritePosition] = 0;
        timingsWritePosition = timingsWritePosition + 1;

        if (hoursTens > 0)
        {
            for (int i = 0; i < hoursTens; i++)
            {
                timings[timingsWritePosition + i * 2] = durationLong;
                timings[timingsWritePosition + 1 + i * 2] = pauseWhileCounting;
                amplitudes[timingsWritePosition + i * 2] = amplitudeLong;
                amplitudes[timingsWritePosition + 1 + i * 2] = 0;
                duration = duration + durationLong + pauseWhileCounting;
            }
            // The last gap of the group is lengthened, so with defaults it becomes 300+500 = 800
            // ms before the next digit.
            timings[timingsWritePosition + 1 + (hoursTens - 1) * 2] = timings[timingsWritePosition + 1 + (hoursTens - 1) * 2] + pauseBetweenDigits;
            duration = duration + pauseBetweenDigits;
            timingsWritePosition = timingsWritePosition + hoursTens * 2;
        }

        if (hoursOnes > 0)
        {
            for (int i = 0; i < hoursOnes; i++)
            {
                timings[timingsWritePosition + i * 2] = durationShort;
                timings[timingsWritePosition + 1 + i * 2] = pauseWhileCounting;
                amplitudes[timingsWritePosition + i * 2] = amplitudeShort;
                amplitudes[timingsWritePosition + 1 + i * 2] = 0;
                duration = duration + durationShort + pauseWhileCounting;
            }
            // Only a nonzero hours ones digit adds the hour-to-minute pause. At 10:47 the gap
            // after the single hours pulse is just pauseWhileCounting plus pauseBetweenDigits.
            timings[timingsWritePosition + 1 + (hoursOnes - 1) * 2] = timings[timingsWritePosition + 1 + (hoursOnes - 1) * 2] + pauseBetweenHoursAndMinutes;
            duration = duration + pauseBetweenHoursAndMinutes;
            timingsWritePosition = timingsWritePosition + hoursOnes * 2;
        }

        if (minutesTens > 0)
        {
            for (int i = 0; i < minutesTens; i++)
            {
                timings[timingsWritePosition + i * 2] = durationLong;
                timings[timingsWritePosition + 1 + i * 2] = pauseWhileCounting;
                amplitudes[timingsWritePosition + i * 2] = amplitudeLong;
                amplitudes[timingsWritePosition + 1 + i * 2] = 0;
                duration = duration + durationLong + pauseWhileCounting;
            }
            timings[timingsWritePosition + 1 + (minutesTens - 1) * 2] = timings[timingsWritePosition + 1 + (minutesTens - 1) * 2] + pauseBetweenDigits;
            duration = duration + pauseBetweenDigits;
            timingsWritePosition = timingsWritePosition + minutesTens * 2;
        }

        // The final gap keeps only pauseWhileCounting, since nothing follows it.
        if (minutesOnes > 0)
        {
            for (int i = 0; i < minutesOnes; i++)
            {
                timings[timingsWritePosition + i * 2] = durationShort;
                timings[timingsWritePosition + 1 + i * 2] = pauseWhileCounting;
                amplitudes[timingsWritePosition + i * 2] = amplitudeShort;
                amplitudes[timingsWritePosition + 1 + i * 2] = 0;
                duration = duration + durationShort + pauseWhileCounting;
            }
        }

        // On API 33 and above the waveform is tagged with alarm usage; the -1 repeat index plays
        // it once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
        } else {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }

        // A 500 ms margin is added. With defaults at 10:47 the total is 1000+800+500+3200+500+3500
        // = 9500, so the timer runs 10000 ms.
        duration = duration + 500;

        // Keep the service alive until the waveform has finished playing
        new CountDownTimer(duration, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Not being used
            }

            @Override
            public void onFinish() {
                // Ends the service once the waveform should be over.
                stopForeground(true);
                stopSelf();
            }
        }.start();
    }

    public void setAlarm()
    {
        if (scheduleToVibrate == 0)
        {
            return;
        }

        Calendar currentDateCalendar = Calendar.getInstance();

        // scheduleToVibrate counts quarter hours; round up to the next multiple of that interval in local time
        long currentTimeMillis = System.currentTimeMillis();
        long alarmInterval = 1000L * 60L * 15L * scheduleToVibrate;
        long offset = currentDateCalendar.getTimeZone().getOffset(currentTimeMillis);
        // Local time is floored to a multiple of the interval and moved forward one interval, then
        // converted back. With a UTC+2 zone and a 15-minute interval, 10:07:30 local gives 10:15
        // local. A time exactly on a boundary moves a full interval ahead.
        long alarmTime = (currentTimeMillis + offset) / alarmInterval * alarmInterval + alarmInterval - offset;

        currentDateCalendar.setTimeInMillis(alarmTime);

        // An alarm before the start hour is moved to the start hour of the same day.
        if (currentDateCalendar.get(Calendar.HOUR_OF_DAY) < startHourToVibrate && overrideStartAndEndTimes == false)
        {
            currentDateCalendar.set(Calendar.HOUR_OF_DAY, startHourToVibrate);
            currentDateCalendar.set(Calendar.MINUTE, 0);
            currentDateCalendar.set(Calendar.SECOND, 0);
        }

        // An alarm after the end hour, or past minute 0 of it, moves to the start hour of the next
        // day. With end 22, an alarm at 22:15 becomes 09:00 the following day with defaults.
        if ((currentDateCalendar.get(Calendar.HOUR_OF_DAY) > endHourToVibrate
                || (currentDateCalendar.get(Calendar.HOUR_OF_DAY) == endHourToVibrate
                && currentDateCalendar.get(Calendar.MINUTE) > 0)) && overrideStartAndEndTimes == false)
        {
            currentDateCalendar.setTimeInMillis(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

            currentDateCalendar.set(Calendar.HOUR_OF_DAY, startHourToVibrate);
            currentDateCalendar.set(Calendar.MINUTE, 0);
            currentDateCalendar.set(Calendar.SECOND, 0);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, MyVibrationService.class);
        intent.putExtra("mode", "org.telbenor.vibratethetime.VIBRATE_AND_SET_ALARM");

        // Request code 2 and this intent must stay identical to those in cancelAlarm.
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier PendingIntent with that identity.
        PendingIntent pendingIntent = PendingIntent.getForegroundService(this, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // An alarm-clock alarm fires at the exact time even in idle modes. The null show intent
        // means no activity is linked to the alarm.
        alarmManager.setAlarmClock(
                new AlarmManager.AlarmClockInfo(
                        currentDateCalendar.getTimeInMillis(),
                        null
                ),
                pendingIntent
        );
    }

    public void cancelAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, MyVibrationService.class);
        intent.putExtra("mode", "org.telbenor.vibratethetime.VIBRATE_AND_SET_ALARM");

        PendingIntent pendingIntent = PendingIntent.getForegroundService(this, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent matches the one from setAlarm by request code and intent equality, so
        // the scheduled run is removed.
        alarmManager.cancel(pendingIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }

    /**
     * IMPORTANCE_MIN keeps the foreground notification as quiet as the system allows. Creating a
     * channel with an existing ID again on each start is allowed.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_MIN
        );
        getSystemService(NotificationManager.class).createNotificationChannel(serviceChannel);
    }
}
