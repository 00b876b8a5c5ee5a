/*
 * Receives settings pushed from the phone over the Wearable data layer and stores them in the
 * default shared preferences, which SecondActivity reads when it starts. For each changed data
 * item at path /vibratethetime it reads every setting, compares the schedule, hour window and
 * twist flag with the stored values, and only when they differ starts SecondActivity in an alarm
 * mode or sends a start or stop action to DoubleTwistToActivateService. The comparison has to run
 * before the new values are written, because until then the stored values are still the old ones.
 */
package org.telbenor.vibratethetime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    /*
    RECEIVE CONFIG FROM PHONE APP
     */

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {

        // A buffer can hold several events; each matching one is applied in turn, so when several
        // arrive together the last one decides the stored settings.
        for (DataEvent event : dataEvents) {
            if (event.getDataItem().getUri().getPath().equals("/vibratethetime")) {
                // Only changed items are applied; a deleted item at this path leaves the stored
                // settings as they are.
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    // A key the phone did not send falls back to the same default SecondActivity
                    // uses, and that default is then written over any stored value below, so a
                    // partial map still yields a complete settings set.
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    // Get values
                    int amplitudeLong = dataMap.getInt("amplitudeLong", 255);
                    int amplitudeShort = dataMap.getInt("amplitudeShort", 255);
                    int durationLong = dataMap.getInt("durationLong", 500);
                    int durationShort = dataMap.getInt("durationShort", 200);
                    int pauseWhileCounting = dataMap.getInt("pauseWhileCounting", 300);
                    int pauseBetweenDigits = dataMap.getInt("pauseBetweenDigits", 500);
                    int pauseBetweenHoursAndMinutes = dataMap.getInt("pauseBetweenHoursAndMinutes", 1000);
                    int scheduleToVibrate = dataMap.getInt("scheduleToVibrate", 0);
                    boolean overrideStartAndEndTimes = dataMap.getBoolean("overrideStartAndEndTimes", false);
                    int startHourToVibrate = dataMap.getInt("startHourToVibrate", 9) ;
                    int endHourToVibrate = dataMap.getInt("endHourToVibrate", 22);
                    boolean use24HourClock = dataMap.getBoolean("use24HourClock", false);
                    boolean doubleTwistToActivate = dataMap.getBoolean("doubleTwistToActivate", false);
                    boolean overrideDoNotDisturb = dataMap.getBoolean("overrideDoNotDisturb", false);

                    // Get current values
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

                    // These old values are read before the editor overwrites them; only the
                    // schedule, the hour window and the twist flag trigger side effects, and the
                    // other settings are simply copied.
                    int currentScheduleToVibrate = sharedPref.getInt("scheduleToVibrate", 0);
                    int currentStartHourToVibrate = sharedPref.getInt("startHourToVibrate", 9) ;
                    int currentEndHourToVibrate = sharedPref.getInt("endHourToVibrate", 22);
                    boolean currentDoubleTwistToActivate = sharedPref.getBoolean("doubleTwistToActivate", false);

                    // If alarm changed, reset alarm
                    if (scheduleToVibrate != currentScheduleToVibrate ||
                            startHourToVibrate != currentStartHourToVibrate ||
                            endHourToVibrate != currentEndHourToVibrate) {

                        // Example: stored 2 and incoming 0 gives cancel_alarm; a change of hours
                        // only, or a schedule going from 0 to 3, gives reset_alarm.
                        if (scheduleToVibrate == 0 && currentScheduleToVibrate > 0) { // Turn alarm off
                            Intent intent = new Intent(this, SecondActivity.class);
                            intent.putExtra("mode", "cancel_alarm");
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context, which has no task of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(this, SecondActivity.class);
                            intent.putExtra("mode", "reset_alarm");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);                        }
                    }

                    // If double twist to start changed, set service state
                    if (doubleTwistToActivate != currentDoubleTwistToActivate) {
                        if (doubleTwistToActivate) { //Start service
                            Intent serviceIntent = new Intent(this, DoubleTwistToActivateService.class);
                            serviceIntent.setAction("org.telbenor.vibratethetime.START_FOREGROUND_SERVICE");
                            startForegroundService(serviceIntent);
                        } else { // Turn service off
                            // The stop request also goes through startForegroundService; the
                            // service's onStartCommand sees the STOP action and stops itself.
                            Intent serviceIntent = new Intent(this, DoubleTwistToActivateService.class);
                            serviceIntent.setAction("org.telbenor.vibratethetime.STOP_FOREGROUND_SERVICE");
                            startForegroundService(serviceIntent);
                        }
                    }

                    // Set values
                    SharedPreferences.Editor prefsEditor = sharedPref.edit();
                    prefsEditor.putInt("amplitudeLong", amplitudeLong);
                    prefsEditor.putInt("amplitudeShort", amplitudeShort);
                    prefsEditor.putInt("durationLong", durationLong);
                    prefsEditor.putInt("durationShort", durationShort);
                    prefsEditor.putInt("pauseWhileCounting", pauseWhileCounting);
                    prefsEditor.putInt("pauseBetweenDigits", pauseBetweenDigits);
                    prefsEditor.putInt("pauseBetweenHoursAndMinutes", pauseBetweenHoursAndMinutes);
                    prefsEditor.putInt("scheduleToVibrate", scheduleToVibrate);
                    prefsEditor.putBoolean("overrideStartAndEndTimes", overrideStartAndEndTimes);
                    prefsEditor.putInt("startHourToVibrate", startHourToVibrate);
                    prefsEditor.putInt("endHourToVibrate", endHourToVibrate);
                    prefsEditor.putBoolean("use24HourClock", use24HourClock);
                    prefsEditor.putBoolean("doubleTwistToActivate", doubleTwistToActivate);
                    prefsEditor.putBoolean("overrideDoNotDisturb", overrideDoNotDisturb);

                    // commit writes synchronously, so the values are stored by the time this
                    // callback moves on to the next event.
                    prefsEditor.commit();
                }
            }
        }
    }

}
