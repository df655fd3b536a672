/*
 * Foreground service that keeps the app process running while the taxi app is in use. The static
 * start launches it as a foreground service, and stop stops it and shows whether it was running.
 * Both onCreate and every start command without the "stop" extra post the same ongoing
 * notification under id 1, so repeats update it rather than add another. Tapping the notification
 * opens Regions. Destroying the service shuts TaxiApplication down.
 */
package com.braladex.taxi;

import app.core.ChannelFactory;
import app.core.TaxiApplication;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.braladex.taxi.activity.Regions;

import com.braladex.taxi.R;

import app.base.AppContext;

import app.util.Dialogs;

public class KeepAliveService extends Service {
    /**
     * startForegroundService needs startForeground to be called soon after; onCreate does this.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, KeepAliveService.class);
        ContextCompat.startForegroundService(activity, intent);
    }

    public static void stop(Activity activity) {
        Intent intent = new Intent(activity, KeepAliveService.class);
        // stopService returns true only when a running service was stopped; that result picks the
        // message logged.
        boolean started = activity.stopService(intent);
        Dialogs.show(started ? "KeepAliveService was started" : "KeepAliveService was not started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, skips both branches; onCreate has already posted
        // the notification by then.
        if (intent != null) {
            boolean stop = intent.getBooleanExtra("stop", false);
            if (stop) {
                stopSelf();
            } else {
                startForegroundNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // This runs however the service ends, including through stop(), so shutdown always follows
        // the service.
        TaxiApplication.shutdown();
        super.onDestroy();
    }

    /**
     * The channel id must match the one passed to the builder in startForegroundNotification.
     * Creating a channel that already exists with the same values changes nothing.
     */
    private void createNotificationChannel() {
        String channelId = "com.braladex.taxi.KeepAliveService";
        String channelName = "Taxi";
        NotificationChannel channel = ChannelFactory.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
    }

    private void startForegroundNotification() {
        // Runs first, before AppContext.get() is read for the intents below.
        TaxiApplication.getInstance().initOnAttach(this);
        Intent notificationIntent = new Intent(AppContext.get(), Regions.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with new extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.get(), 0, notificationIntent, flags);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_large_icon);

        String channelId = "com.braladex.taxi.KeepAliveService";
        // Channels exist only from Android O; older versions use the builder's channel id without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.notification_small_icon)
                .setColor(0xffef6c00)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIcon)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        // From Android 14 a foreground service type must be given. The location type is added only
        // when a location permission is granted, because claiming it without one throws a
        // SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean hasLocationPermission = hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int foregroundServiceType = hasLocationPermission
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            startForeground(1, notification, foregroundServiceType);
        } else {
            startForeground(1, notification);
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
