/*
 * Puts the audio player's service into the foreground with a low-importance notification each time
 * it is started; it offers no binding.
 */
package com.evsanex.audiobook;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evsanex.R;

/**
 * The audio player's service. HLApplication starts it with startForegroundService from O on, so it
 * goes to the foreground as soon as it is started.
 */
public class AudioPlayerService extends Service {
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from O on; creating the same channel id again on each
        // start is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // After a startForegroundService start, startForeground must be called soon or the system
        // stops the app. Reusing NOTIFICATION_ID on later starts replaces the notification.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
