/*
 * Plays the time as a vibration pattern and manages the scheduled alarm that repeats it. onCreate
 * loads the settings written by DataLayerListenerService, turns the screen on with a wake lock and
 * checks whether the phone has the companion app. onResume then reads the mode extra, which
 * MainActivity, the alarm, the twist service and the data listener each set, and either vibrates,
 * schedules or cancels the alarm, or asks for the overlay permission. vibrateTheTime schedules one
 * timer per pulse, then releases the screen and wake lock and finishes.
 */
package org.telbenor.vibratethetime;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class SecondActivity extends Activity implements CapabilityClient.OnCapabilityChangedListener {

    CapabilityClient capabilityClient;
    /**
     * Last node reported with the phone app capability; set in checkIfPhoneHasApp and
     * onCapabilityChanged.
     */
    Node androidPhoneNodeWithApp;
    String CAPABILITY_PHONE_APP = "verify_remote_phone_app";
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.vibratethetime";

    /**
     * Milliseconds before the first pulse of a readout.
     */
    int initialDelay = 1000;

    /**
     * These defaults match the ones used when reading preferences in onCreate and in
     * DataLayerListenerService.
     */
    int amplitudeLong = 255;
    int amplitudeShort = 255;
    int durationLong = 500;
    int durationShort = 200;
    int pauseWhileCounting = 300;
    int pauseBetweenDigits = 500;
    int pauseBetweenHoursAndMinutes = 1000;
    /**
     * Alarm step in units of 15 minutes, where 0 means no scheduled alarm; for example, 2 gives a
     * 30 minute interval in setAlarm.
     */
    int scheduleToVibrate = 0;
    int startHourToVibrate = 9;
    int endHourToVibrate = 22;
    boolean overrideStartAndEndTimes = false;
    boolean use24HourClock = false;
    boolean doubleTwistToActivate = false;
    boolean overrideDoNotDisturb = false;

    Vibrator vibrator;
    /**
     * Acquired in onCreate and released either when the readout timer ends or in onDestroy,
     * whichever comes first.
     */
    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Splash screen
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean showSplashScreen = sharedPref.getBoolean("showSplashScreen", true);

        if(showSplashScreen) {
            androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putBoolean("showSplashScreen",true);
            prefsEditor.commit();
        }

        // Turn on screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on even when the activity is
        // launched by an alarm or the twist service while the watch is dark.
        wl = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "org.telbenor.vibratethetime:awake");
        wl.acquire();

        // Get user configs
        amplitudeLong = sharedPref.getInt("amplitudeLong", 255);
        amplitudeShort = sharedPref.getInt("amplitudeShort", 255);
        durationLong = sharedPref.getInt("durationLong", 500);
        durationShort = sharedPref.getInt("durationShort", 200);
        pauseWhileCounting = sharedPref.getInt("pauseWhileCounting", 300);
        pauseBetweenDigits = sharedPref.getInt("pauseBetweenDigits", 500);
        pauseBetweenHoursAndMinutes = sharedPref.getInt("pauseBetweenHoursAndMinutes", 1000);
        scheduleToVibrate = sharedPref.getInt("scheduleToVibrate", 0);
        overrideStartAndEndTimes = sharedPref.getBoolean("overrideStartAndEndTimes", false);
        startHourToVibrate = sharedPref.getInt("startHourToVibrate", 9) ;
        endHourToVibrate = sharedPref.getInt("endHourToVibrate", 22);
        use24HourClock = sharedPref.getBoolean("use24HourClock", false);
        doubleTwistToActivate = sharedPref.getBoolean("doubleTwistToActivate", false);
        overrideDoNotDisturb = sharedPref.getBoolean("overrideDoNotDisturb", false);

        // Get capability client
        capabilityClient = Wearable.getCapabilityClient(this);

        // Runs asynchronously; if no node has the phone app, the store listing is opened on the
        // phone.
        checkIfPhoneHasApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so capability changes are handled only while the
        // activity is in the foreground.
        Wearable.getCapabilityClient(this).addListener(this, CAPABILITY_PHONE_APP);

        // When alarms or the twist gesture are on, this activity is started from the alarm and
        // from the twist service, so it first shows the permission screen and does nothing else
        // until display over other apps is granted.
        if (!Settings.canDrawOverlays(this) && (scheduleToVibrate > 0 || doubleTwistToActivate)){
            setContentView(R.layout.display_over_other_apps_message_layout);

            // Buttons
            Button doneButton = findViewById(R.id.doneButton);

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });

        } else {
            startDoubleTwistToActivateServiceIfNeeded();

            Intent intent = getIntent();

            // A launch with no mode, as from MainActivity, vibrates regardless of Do Not Disturb.
            if (intent.getStringExtra("mode") == null) {
                intent.putExtra("mode", "vibrate_with_no_alarm_override_DND");
            }
            // The modes are distinct strings, so at most one of the branches below runs.
            if (intent.getStringExtra("mode").equals("vibrate_with_no_alarm_override_DND")) {
                vibrateTheTime();
            }
            if (intent.getStringExtra("mode").equals("vibrate_with_no_alarm")) {
                if (overrideDoNotDisturb) {
                    vibrateTheTime();
                } else {
                    try {
                        // A zen_mode of 0 means Do Not Disturb is off; any other value ends the
                        // activity without vibrating.
                        int currentDndState = Settings.Global.getInt(getApplicationContext().getContentResolver(),
                                "zen_mode");
                        if (currentDndState == 0) { // Not in DND, vibrate
                            vibrateTheTime();
                        } else {
                            finish();
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (intent.getStringExtra("mode").equals("vibrate_and_set_alarm")) {
                // The next alarm is scheduled before the Do Not Disturb check, so the chain
                // continues even when this readout is suppressed.
                setAlarm();
                if (overrideDoNotDisturb) {
                    vibrateTheTime();
                } else {
                    try {
                        int currentDndState = Settings.Global.getInt(getApplicationContext().getContentResolver(),
                                "zen_mode");
                        if (currentDndState == 0) { // Not in DND, vibrate
                            vibrateTheTime();
                        } else {
                            finish();
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (intent.getStringExtra("mode").equals("reset_alarm")) {
                // Settings changed on the phone: the alarm is recomputed from the current settings
                // and nothing vibrates.
                setAlarm();
                finish();
            }
            if (intent.getStringExtra("mode").equals("cancel_alarm")) {
                cancelAlarm();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_PHONE_APP);
    }

    void checkIfPhoneHasApp() {
        try {
            // FILTER_ALL also counts nodes that are known but not currently connected.
            Task<CapabilityInfo> capabilityInfoTask = capabilityClient.getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_ALL);

            capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                @Override
                public void onComplete(@NonNull Task<CapabilityInfo> task) {

                    if (task.isSuccessful()) {
                        Set<Node> nodes = task.getResult().getNodes();
                        if (nodes.size() > 0) {
                            // When several nodes have the app, the last one iterated is kept.
                            for (Node node : nodes) {

                                androidPhoneNodeWithApp = node;
                            }
                        } else {
                            openAppInStoreOnPhone();
                        }
                    }
                }
            });
        } catch (Exception exception) {
            // Do nothing
        }
    }

    void openAppInStoreOnPhone() {

        Intent intentAndroid =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(ANDROID_MARKET_APP_URI));

        try {
            // Sends the view intent to the paired phone rather than opening it on the watch.
            RemoteActivityHelper remoteActivityHelper =
                    new RemoteActivityHelper(SecondActivity.this, Executors.newSingleThreadExecutor());
            remoteActivityHelper.startRemoteActivity(intentAndroid, null);
        } catch (Exception exception) {
            // Do nothing
        }
    }

    void vibrateTheTime() {
        // Fetched before any timer is scheduled, because the timers in startVibration use this
        // field when they fire.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Calendar calendar = Calendar.getInstance();

        int hour;
        if(use24HourClock){
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            // HOUR runs 0 to 11, so noon and midnight read 0; in 24 hour mode HOUR_OF_DAY also
            // reads 0 at midnight, and both cases become 12 below.
            hour = calendar.get(Calendar.HOUR);
        }

        if(hour == 0){
            hour = 12;
        }

        int minute = calendar.get(Calendar.MINUTE);

        // Splits the hour into digits, so 12 gives tens 1 and units 2; the minutes are split the
        // same way.
        int hourDigitTens = hour / 10;
        int hourDigitUnits = hour - (hourDigitTens * 10);

        int minuteDigitTens = minute / 10;
        int minuteDigitUnits = minute - (minuteDigitTens * 10);

        // Each pulse gets its own timer with an absolute start offset. Example with defaults, a 12
        // hour clock and 14:37: hour 2 gives short pulses at 1000 and 1500; the hour gap moves the
        // offset to 3000; three long pulses fall at 3000, 3800 and 4600; the digit gap moves 5400
        // to 5900; seven short pulses follow every 500 ms up to 8900, ending at 9400.
        int durationIfShown = this.initialDelay;

        for (int i = 0; i < hourDigitTens; i++) {
            // Show ten
            startVibration(durationIfShown, durationLong, amplitudeLong);
            durationIfShown = durationIfShown + durationLong + pauseBetweenDigits;
        }

        for (int i = 0; i < hourDigitUnits; i++) {
            // Show units
            startVibration(durationIfShown, durationShort, amplitudeShort);
            durationIfShown = durationIfShown + durationShort + pauseWhileCounting;
        }

        // Added after the last hour pulse's trailing pause, so the gap is that pause plus this
        // value.
        durationIfShown = durationIfShown + pauseBetweenHoursAndMinutes;

        for (int i = 0; i < minuteDigitTens; i++) {
            // Show ten
            startVibration(durationIfShown, durationLong, amplitudeLong);
            durationIfShown = durationIfShown + durationLong + pauseWhileCounting;
        }

        // When minute tens is 0, only the two gaps separate the hour pulses from the unit pulses.
        durationIfShown = durationIfShown + pauseBetweenDigits;

        for (int i = 0; i < minuteDigitUnits; i++) {
            // Show units
            startVibration(durationIfShown, durationShort, amplitudeShort);
            durationIfShown = durationIfShown + durationShort + pauseWhileCounting;
        }

        // Fires once after the whole pattern, for example 9400 ms in the example above, to release
        // the screen and the wake lock.
        new CountDownTimer(durationIfShown, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Checked first because releasing a lock that is not held throws.
                if (wl.isHeld()) {
                    wl.release();
                }

                // With TalkBack on, the activity stays for one more screen-off timeout before
                // finishing, instead of closing at once.
                boolean talkBackRunning = isTalkBackEnabled();
                if (talkBackRunning) {
                    int currentScreenOffTimeout;
                    try {
                        // Use the current screen off timeout
                        currentScreenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                    } catch (Settings.SettingNotFoundException e) {
                        currentScreenOffTimeout = 15000; // 15 seconds if not found
                    }

                    // check every second
                    CountDownTimer finishTimer = new CountDownTimer(currentScreenOffTimeout, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            finish();
                        }
                    };
                    finishTimer.start();

                } else {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Returns true only when accessibility is enabled and one of the enabled spoken-feedback
     * services runs in TalkBack's process.
     */
    boolean isTalkBackEnabled() {

        boolean talkBackRunning = false;

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(
                Context.ACCESSIBILITY_SERVICE);

        if (accessibilityManager != null) {
            if (accessibilityManager.isEnabled()) {
                List<AccessibilityServiceInfo> accessibilityServices =
                        accessibilityManager.getEnabledAccessibilityServiceList(
                                AccessibilityServiceInfo.FEEDBACK_SPOKEN);

                for (AccessibilityServiceInfo info : accessibilityServices) {
                    if (info.getResolveInfo().serviceInfo.processName.equals(
                            "com.google.android.marvin.talkback")) {
                        talkBackRunning = true;
                        break;
                    }
                }
            }
        }
        return talkBackRunning;
    }

    void startVibration(long start, long duration, int amplitude){
        // The timer is used only for its onFinish, which runs once after start milliseconds; the
        // tick interval does nothing.
        new CountDownTimer(start, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // createOneShot accepts amplitudes from 1 to 255 or DEFAULT_AMPLITUDE and throws
                // on any other value, so the stored amplitudes must stay in that range.
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            }
        }.start();
    }

    public void setAlarm() {
        // A schedule of 0 means no alarm, so nothing is scheduled.
        if (this.scheduleToVibrate == 0) {
            return;
        }

        int alarmIntervalsMin = 15;
        long millsInMin = 60000;
        Calendar calendar = Calendar.getInstance();
        long nowMills = System.currentTimeMillis();
        // Example: scheduleToVibrate 4 gives 15 × 4 × 60000 = 3600000 ms, which is one hour.
        long intervalMills = ( alarmIntervalsMin * this.scheduleToVibrate * millsInMin );
        long offsetMills = calendar.getTimeZone().getOffset(nowMills);
        // Rounds up to the next interval boundary in local time: the zone offset is added before
        // the integer division and removed afterwards. Example with hourly steps at local 10:20:
        // it floors to 10:00 and adds an hour, giving 11:00 local; a time of exactly 10:00 also
        // gives 11:00.
        long nextNearestHoursMills = (( (nowMills + offsetMills) / intervalMills ) * intervalMills ) + intervalMills - offsetMills;

        // Set the time to the next interval
        calendar.setTimeInMillis(nextNearestHoursMills);

        // If outside user defined range (based on configuration), set to the starting hour on the same day
        if(calendar.get(Calendar.HOUR_OF_DAY) < this.startHourToVibrate
                && !this.overrideStartAndEndTimes) {
            // Example: with a window of 9 to 22, a next slot at 07:00 becomes 09:00:00 on the same
            // day.
            calendar.set(Calendar.HOUR_OF_DAY, this.startHourToVibrate);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        if(calendar.get(Calendar.HOUR_OF_DAY) >= this.endHourToVibrate
                && !this.overrideStartAndEndTimes) {
            // Example: a next slot at 22:00 with an end hour of 22 moves to the start hour
            // tomorrow; the date comes from now plus one day, not from the computed slot.
            calendar.setTimeInMillis(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            calendar.set(Calendar.HOUR_OF_DAY, this.startHourToVibrate);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("mode", "vibrate_and_set_alarm");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces
        // the previous alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAlarmClock sets an exact alarm; when it fires, SecondActivity runs in
        // vibrate_and_set_alarm mode and schedules the next one.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), alarmIntent);
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, SecondActivity.class);

        intent.putExtra("mode", "vibrate_and_set_alarm");

        // Built the same way as in setAlarm, so the system matches it to the scheduled
        // PendingIntent and cancels that alarm.
        PendingIntent alarmIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);
    }

    void startDoubleTwistToActivateServiceIfNeeded(){
        if(doubleTwistToActivate) {
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            boolean serviceRunning = false;
            // Since Android 8 this list holds only the app's own services, which is all this check
            // needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("org.telbenor.vibratethetime.DoubleTwistToActivateService".equals(service.service.getClassName())) {
                    serviceRunning = true;
                }
            }
            if (!serviceRunning) {

                Intent serviceIntent = new Intent(this, DoubleTwistToActivateService.class);
                serviceIntent.setAction("org.telbenor.vibratethetime.START_FOREGROUND_SERVICE");
                // Same start action the data listener sends; the service then posts its foreground
                // notification.
                startForegroundService(serviceIntent);
            }
        }
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {

        Set<Node> nodes = capabilityInfo.getNodes();

        // Same handling as checkIfPhoneHasApp: keep a node that has the app, or open the store
        // listing on the phone when none do.
        if (nodes.size() > 0) {

            for (Node node : nodes) {
                androidPhoneNodeWithApp = node;
            }

        } else {
            openAppInStoreOnPhone();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The readout timer may already have released the lock, so it is released only if still
        // held.
        if (wl.isHeld()) {
            wl.release();
        }
    }
}
