/*
 * Android service that owns one VoiceManager and lets in-process clients start and stop it through
 * LocalBinder with a transport mode, media port and codec. Each state change reported by the
 * manager is turned into a foreground notification, a wake lock change and an ACTION_UPDATE_STATE
 * broadcast carrying the state and error code. A broadcast receiver stops the server when the
 * notification is tapped, or when Wi-Fi or Bluetooth turns off while the saved transport mode uses
 * it.
 */
package com.wo.voice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.wo.voice.audio.AudioGenerator;
import com.wo.voice.audio.MicAudioCapture;
import com.wo.voice.transport.BluetoothTransport;
import com.wo.voice.transport.Transport;
import com.wo.voice.transport.UsbTransport;
import com.wo.voice.transport.WifiDirectTransport;
import com.wo.voice.transport.WifiTransport;

public class VoiceService extends Service {
    private static final boolean D = false;
    private static final String TAG = "VoiceService";

    // Intent's action name
    public static final String ACTION_UPDATE_STATE = "com.wo.voice.VoiceService.ACTION_STATE";

    // ACTION_UPDATE_STATE intent's fields
    public static final String EXTRA_STATE = "com.wo.voice.VoiceService.EXTRA_STATE";
    /**
     * EXTRA_STATE holds a VoiceManager STATE_* value and EXTRA_REASON the matching ERROR_* code.
     */
    public static final String EXTRA_REASON = "com.wo.voice.VoiceService.EXTRA_REASON";

    /**
     * Also used as the request code of the notification's pending intent.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Sent when the notification is tapped and handled by mReceiver, which stops the server.
     */
    public static final String ACTION_STOP_SERVER_FROM_NOTIFICATION = "com.wo.voice.VoiceService.STOP_SERVER";

    /**
     * Acquired when the server reaches STARTED and released when a state such as STOPPED reaches
     * the default branch of notifyState.
     */
    private PowerManager.WakeLock mWakeLock;
    private Settings mSettings;

    VoiceManager mVoiceManager;

    // declare channel
    private static final String CHANNEL_ID = "my_channel_01";
    private static final String CHANNEL_NAME = "WO Channel";
    private static final String CHANNEL_DESCRIPTION = "This is WO Mic channel";
    /**
     * Created once, on API 26 and later, the first time a notification is shown.
     */
    NotificationChannel mChannel;

    // Define the callback that handles the state changes from VoiceManager.
    class MyVoiceListener implements VoiceManager.VoiceListener {
        /**
         * Runs on the thread that performs VoiceManager's state change, not necessarily the main
         * thread.
         */
        @Override
        public void onStateChanged(int state, int errorNo) {
            notifyState(state, errorNo);
        }
    }

    /**
     * Handles three actions, all registered in onCreate: notification tap, Wi-Fi state change and
     * Bluetooth state change.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                checkWifiState();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                checkBluetoothState();
            } else if (action.equals(ACTION_STOP_SERVER_FROM_NOTIFICATION)) {
                mVoiceManager.stopServer();
            }
        }
    };

    // Return the communication channel to the service.
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them delegate to the single mVoiceManager.
        return new LocalBinder();
    }

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * An unknown transport mode throws from makeTransport before anything is posted to the
         * manager.
         */
        public void start(int transportMode, int mediaPort, int codec) {
            Transport transport = makeTransport(transportMode, mediaPort);
            AudioGenerator audioGen = new MicAudioCapture(codec);
            mVoiceManager.startServer(transport, audioGen);
        }

        public void stop() {
            mVoiceManager.stopServer();
        }

        /**
         * Returns the manager's state directly; it may change right after as posted messages are
         * handled.
         */
        public int getState() {
            return mVoiceManager.getState();
        }

        public void setMuted(boolean on) {
            mVoiceManager.setMute(on);
        }

        public void setVolumeLevel(int level) {
            mVoiceManager.setVolumeLevel(level);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        mSettings = Settings.getInstance(this);

        mVoiceManager = new VoiceManager(new MyVoiceListener());
        // Volume comes from saved settings so the first stream uses it before any client sets one.
        mVoiceManager.setVolumeLevel(mSettings.getVolume());

        // Register the broadcast receiver to update state
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STOP_SERVER_FROM_NOTIFICATION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);

        // Reports STOPPED at creation; with no wake lock yet, this only calls stopForeground and
        // broadcasts.
        notifyState(VoiceManager.STATE_STOPPED, VoiceManager.ERROR_NONE);
    }

    @Override
    public void onDestroy() {
        // unregister WIFI and BT receiver
        unregisterReceiver(mReceiver);

        // Make sure the notification is removed to avoid being leaked.
        setNotificationEnabled(false, null);

        // Only the manager's looper is shut down; a running server is not stopped here.
        mVoiceManager.destroy();
        super.onDestroy();
    }

    /**
     * Maps each state to notification text and wake-lock handling, then always broadcasts the
     * state and error.
     */
    private void notifyState(int state, int error) {
        switch (state) {
            case VoiceManager.STATE_CONNECTED:
                setNotificationEnabled(true, getString(R.string.notification_connected_text));
                break;

            case VoiceManager.STATE_STARTED:
                // Acquire Wakelock if server starts
                if (mWakeLock == null || !mWakeLock.isHeld()) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Lock type follows the keep-screen-dim setting: screen-dim when set, partial
                    // otherwise.
                    mWakeLock = powerManager.newWakeLock((mSettings.shouldKeepScreenDim()
                                    ? PowerManager.SCREEN_DIM_WAKE_LOCK
                                    : PowerManager.PARTIAL_WAKE_LOCK) ,
                            ":WOMic");
                    mWakeLock.acquire();
                }

                setNotificationEnabled(true, getString(R.string.notification_listening_text));
                break;

            case VoiceManager.STATE_STARTING:
                setNotificationEnabled(true, getString(R.string.notification_starting_text));
                break;

            // STOPPED and any other value release the wake lock and remove the foreground
            // notification.
            default:
                // Release wakelock
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                stopForeground(true);
                break;
        }

        final Intent intent = new Intent(ACTION_UPDATE_STATE);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_REASON, error);
        sendBroadcast(intent);
    }

    /**
     * Calling startForeground again with the same ID replaces the notification text for each new
     * state.
     */
    private void setNotificationEnabled(boolean enable, String text) {
        if (enable) {
            // Tapping the notification stops the server
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID,
                    new Intent(ACTION_STOP_SERVER_FROM_NOTIFICATION), PendingIntent.FLAG_UPDATE_CURRENT);

            // Set the info for the views that show in the notification panel.
            Notification.Builder builder;
            // From API 26 a notification must name a channel, so the channel is created before the
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // only post on channel if android >= 8 (api 26)
                if (mChannel == null) {
                    mChannel = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
                }
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder.setContentTitle("WO Mic")  // the contents of the entry
                    .setContentText(text)  // the label of the entry
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)  // the status icon
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .getNotification();

            // Start Service in the fore-ground
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Low importance with lights and vibration turned off, so state updates appear without sound
     * or buzz.
     */
    @TargetApi(26)
    private NotificationChannel createNotificationChannel(String channelId, String name) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(false);
        notificationChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
        notificationChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel;
    }

    /**
     * Stops the server only when Wi-Fi is off and the saved transport mode is Wi-Fi; a missing
     * WifiManager counts as off.
     */
    private void checkWifiState() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        // Transport mode 2: Wi-Fi
        if ((wifiManager == null || !wifiManager.isWifiEnabled()) &&
            mSettings.getTransportMode() == 2)
            mVoiceManager.stopServer();
    }

    /**
     * A device with no Bluetooth adapter counts as Bluetooth off; the server is stopped only when
     * the saved mode is Bluetooth.
     */
    private void checkBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Transport mode 0: Bluetooth
        if ((adapter == null || !adapter.isEnabled()) &&
            mSettings.getTransportMode() == 0)
            mVoiceManager.stopServer();
    }

    /**
     * Modes 0 to 3 select Bluetooth, USB, Wi-Fi and Wi-Fi Direct; Bluetooth ignores mediaPort, and
     * any other mode throws IllegalArgumentException.
     */
    private Transport makeTransport(int mode, int mediaPort) {
        Transport transport;
        switch (mode) {
            case 0: // Bluetooth
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                transport = new BluetoothTransport(adapter);
                break;

            case 1: // USB
                transport = new UsbTransport(mediaPort);
                break;

            case 2: // Wi-Fi
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                transport = new WifiTransport(mediaPort, wifiManager);
                break;

            case 3: // Wi-Fi Direct
                transport = new WifiDirectTransport(mediaPort);
                break;

            default:
                throw new IllegalArgumentException("Unknown transport type: " + mode);
        }

        return transport;
    }
}
