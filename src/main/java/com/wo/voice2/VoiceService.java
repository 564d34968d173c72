/*
 * Runs a VoiceController inside a foreground service and makes it reachable through the
 * VoiceBinder returned from onBind. onCreate loads AppSettings, builds the controller with
 * keepAwake copied from the settings, and registers stopReceiver for the STOP_SERVER action.
 * onDestroy unregisters that receiver, removes the foreground notification and sets the controller
 * session's status to -1. showForegroundNotification builds the notification on channel
 * my_channel_01 and moves the service into the foreground.
 */
package com.wo.voice2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;

import unnamed.AppSettings;
import unnamed.VoiceBinder;
import unnamed.VoiceController;
import unnamed.mt;
import unnamed.sc;
import unnamed.so0;
import unnamed.vx0;
import unnamed.w90;
import unnamed.wa;

/**
 * Foreground service that runs the voice controller.
 * Tapping its notification broadcasts {@code com.wo.voice2.STOP_SERVER}.
 */
public class VoiceService extends Service {

    public AppSettings settings;
    public VoiceController voiceController;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public NotificationChannel notificationChannel;
    public so0 observer;
    public int status;

    public final void showForegroundNotification(String contentText) {
        Intent intent = new Intent("com.wo.voice2.STOP_SERVER");
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. FLAG_UPDATE_CURRENT
        // keeps request code 0 pointing at a single PendingIntent across repeated calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // notificationChannel caches the channel, so it is created only once per service instance,
        // and only on API 26 and later, where channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
            NotificationChannel nc = new NotificationChannel("my_channel_01", "WO Channel", NotificationManager.IMPORTANCE_DEFAULT);
            nc.setDescription("This is WO Mic channel");
            nc.enableLights(false);
            nc.setLightColor(Color.RED);
            nc.enableVibration(false);
            nc.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
            nc.setShowBadge(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(nc);
            notificationChannel = nc;
        }
        // Any exception thrown inside this block is caught and discarded, so the method returns
        // normally even if the service did not enter the foreground.
        try {
            vx0 mBuilder = new vx0(this, "my_channel_01");
            Notification notification = mBuilder.o;
            mBuilder.e = vx0.b(this.getResources().getString(R.string.app_name));
            mBuilder.f = vx0.b(contentText);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.when = Calendar.getInstance().getTimeInMillis();
            mBuilder.i = true;
            notification.icon = R.drawable.ic_notification;
            mBuilder.h = Notification.PRIORITY_DEFAULT;
            mBuilder.g = pendingIntent;
            Notification notification2 = mBuilder.a();
            int foregroundType = 0;
            // The microphone foreground type exists from API 30; earlier versions pass 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                foregroundType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                sc.o(this, notification2, foregroundType);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                sc.n(this, notification2, foregroundType);
            else
                startForeground(1, notification2);
        } catch (Exception ignored) { }
    }

    public final wa stopReceiver = new wa(3, this);

    @Override
    public final IBinder onBind(Intent intent) {
        return new VoiceBinder(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        settings = AppSettings.getInstance(this);
        voiceController = new VoiceController(new w90(29, this));
        voiceController.keepAwake = settings.keepAwake;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wo.voice2.STOP_SERVER");
        mt.y(this, stopReceiver, filter, null, 2);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Undoes the receiver registration made in onCreate. stopForeground(true) then also
        // removes the notification.
        unregisterReceiver(stopReceiver);
        stopForeground(true);
        voiceController.session.setStatus(-1);
        super.onDestroy();
    }
}
