/*
 * Holds one voice session's negotiated parameters, its connection, its threads and its state.
 * State changes are pushed into VoiceService: wake and Wi-Fi locks, notification, foreground
 * status and view-model events. In state 3 the control loop runs and the locks are held.
 * stopWithReason and stopSession tear the session down in a fixed order through the lower states.
 */
package app.voice;

import handler.ServiceHandler;
import capture.AudioRecorder;
import looper.MessageLooper;
import app.transport.Connection;
import app.transport.Transport;
import app.voice.control.PurchaseStateListener;
import app.voice.control.SessionStateEvent;
import app.voice.control.VoiceViewModel;
import com.wo.voice2.VoiceService;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Timer;

public final class VoiceSession {
    public boolean echoCancel;
    public int codec;
    public int sampleRate;
    public int frameSize;
    public int gain;
    public final MessageLooper messageQueue;
    public boolean running;
    public Connection socket;
    public Transport stream;
    public final ServiceHandler service;
    public Timer timer;
    public int processorType;
    public Thread sendThread;
    public AudioCaptureThread looperThread;
    public Thread captureThread;
    public int state;
    public AudioRecorder audioConfig;

    public VoiceSession(ServiceHandler h) {
        service = h;
        state = 0;
        socket = null;
        stream = null;
        messageQueue = new MessageLooper(new ServiceHandler(this, 18));
    }

    /**
     * Applies newState to the session and the service, then posts a SessionStateEvent with
     * newState and result to the view model when a purchase listener is set.
     */
    public final void setState(int newState, int result) {
        state = newState;
        VoiceService service = (VoiceService) this.service.target;

        // Leaving the active state releases the wake and Wi-Fi locks
        if (service.state == 3 && newState != 3) {
            PowerManager.WakeLock lock = service.wakeLock;
            if (lock != null) {
                if (lock.isHeld())
                    service.wakeLock.release();
                service.wakeLock = null;
            }
            WifiManager.WifiLock wLock = service.wifiLock;
            if (wLock != null) {
                if (wLock.isHeld())
                    service.wifiLock.release();

                service.wifiLock = null;
            }
        }
        int text;
        switch (newState) {
            case 2:
                text = 2131951842;
                // State 2 updates the ongoing notification with a resource string.
                service.updateNotification(service.getString(text), true);
                break;
            case 3:
                // Entering state 3 acquires a partial wake lock, and a Wi-Fi lock only when the
                // transport setting is 2; API 34 and later use the low-latency mode, older levels
                // high-performance mode.
                service.wakeLock = (((PowerManager)service.getSystemService("power")).newWakeLock(1, ":WOMic"));
                service.wakeLock.acquire();
                if (service.settings.transport == 2) {
                    WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService("wifi");
                    int lockType;
                    if (Build.VERSION.SDK_INT >= 34)
                        lockType = WifiManager.WIFI_MODE_FULL_LOW_LATENCY;
                    else
                        lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;

                    service.wifiLock = wifiManager.createWifiLock(lockType, ":WOWiFi");
                    service.wifiLock.acquire();
                }
                text = 2131951840;
                service.updateNotification(service.getString(text), true);
                break;
            case 1:
                break;
            default:
                // State 0 and any value other than 1, 2 or 3 leave the foreground and remove the
                // notification; state 1 changes nothing on the service.
                service.stopForeground(true);
                break;

        }
        // Written only after the steps above, so the lock-release check compares against the
        // previous state.
        service.state = newState;
        PurchaseStateListener pl = service.purchaseListener;

        if (pl != null) {
            VoiceViewModel viewModel = pl.viewModel;

            viewModel.connectionState.post(new SessionStateEvent(newState, result));
        }
    }

    /**
     * Does nothing below state 2. From state 3 it first stops the session, which drops it to state
     * 2, then sets state 0 with the given reason. It then closes the stream before joining
     * captureThread. An interrupt during the join is ignored, so the stream may be cleared while
     * that thread still runs.
     */
    public static void stopWithReason(VoiceSession session, int reason) {

        if (session.state >= 2) {
            if (session.state == 3) {
                session.stopSession();
            }
            session.setState(0, reason);
            session.stream.close();
            try {
                session.captureThread.join();
            } catch (InterruptedException ignored) {
            }
            session.stream = null;
        }
    }

    /**
     * Does nothing unless the state is 3. When capture is running, clearing running and joining
     * looperThread lets the frame in progress finish before the timer is cancelled.
     */
    public final void stopSession() {
        if (state != 3) {
            return;
        }

        if (running) {
            running = false;
            try {
                looperThread.join();
            } catch (InterruptedException ignored) {
            }
            timer.cancel();
        }
        // Dropping to state 2 releases the locks and stops the control loop's state check before
        // the socket is closed. The method then waits for sendThread and clears the socket.
        setState(2, 0);
        socket.close2();
        try {
            sendThread.join();
        } catch (InterruptedException ignored) {
        }
        socket = null;
    }
}
