/*
 * Runs a foreground service that listens to the gyroscope and turns a quick back-and-forth wrist
 * twist into a time readout. onStartCommand posts the ongoing notification, handles the start and
 * stop actions, registers for sensor updates and resets the timing window. onSensorChanged counts
 * alternations between a high and a low rotation magnitude in the shared fields sequenceLength,
 * isHighValue and startTimeLong, and launches SecondActivity in vibrate_with_no_alarm mode when
 * four arrive within 1500 ms.
 */
package org.telbenor.vibratethetime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DoubleTwistToActivateService extends Service implements SensorEventListener {

    /**
     * Channel id used both when creating the channel and when building the notification.
     */
    String CHANNEL_ID = "124";
    long startTimeLong = 0;
    /**
     * Number of alternations seen so far; it returns to 0 once it reaches 4.
     */
    int sequenceLength = 0;
    /**
     * True while waiting for a high magnitude, false while waiting for a low one.
     */
    boolean isHighValue = true;
    SensorManager sensorManager;
    Sensor sensor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        createNotificationChannel();

        Intent notificationIntent = new Intent(this, SecondActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Twist to activate VTT service")
                .setContentText("Twist to activate VTT running")
                .setSmallIcon(R.drawable.vibratethetime_48x48)
                .setContentIntent(pendingIntent)
                .build();

        // A service started with startForegroundService has to call startForeground within the
        // system's time limit, so the notification is posted as soon as the START action is seen.
        if (intent != null && intent.getAction().equals("org.telbenor.vibratethetime.START_FOREGROUND_SERVICE")) {
            startForeground(998, notification);
        }

        if (intent != null && intent.getAction().equals("org.telbenor.vibratethetime.STOP_FOREGROUND_SERVICE")){
            // Passing true removes the notification together with the foreground state.
            stopForeground(true);
            stopSelf();
        }


        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        // start counting
        startTimeLong = System.currentTimeMillis();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float gX = sensorEvent.values[0];
        float gY = sensorEvent.values[1];
        float gZ = sensorEvent.values[2];

        // Magnitude of the angular velocity vector in rad/s; for example, axes 8, 6 and 3 give
        // about 10.4, which counts as high.
        float gForce = (float) Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));

        // High means above 10 and low means below 5; readings between 5 and 10 change nothing, so
        // sequenceLength reaches 4 only after the pattern high, low, high, low.
        if (isHighValue) {
            if(gForce > 10) {
                sequenceLength++;
                isHighValue = !isHighValue;
            }
        } else { // is low value
            if (gForce < 5) {
                sequenceLength++;
                isHighValue = !isHighValue;
            }
        }

        // Until the first high reading, every event moves the window start forward, so the 1500 ms
        // are measured from the last quiet event before the twist.
        if (sequenceLength == 0) { //First move
            startTimeLong = System.currentTimeMillis();
        } else if (sequenceLength >= 4) {
            if(System.currentTimeMillis() - startTimeLong < 1500) { //Desired twist action
                Intent intent = new Intent(this, SecondActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mode", "vibrate_with_no_alarm");
                startActivity(intent);
            }
            // The state resets whether or not the four alternations came in time, so a slow
            // sequence is dropped and counting starts over.
            isHighValue = true;
            sequenceLength = 0;
            startTimeLong = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onDestroy() {
        // Stops the gyroscope callbacks that onStartCommand registered.
        sensorManager.unregisterListener(this);
        stopSelf();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Foreground Service Channel";
            // IMPORTANCE_LOW shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
