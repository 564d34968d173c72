/*
 * Turns Bluetooth on or off synchronously. Each method registers the shared receiver for adapter
 * state changes, sends the request, then blocks the calling thread on the shared lock until the
 * adapter reaches the wanted state or five timed waits pass, and finally unregisters the receiver.
 * It returns true when the adapter ends in the wanted state and false for a null adapter.
 */
package com.wo.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothHelper {
    /**
     * Lock shared by the receiver and both methods; waiters must hold it to wait, and the receiver
     * must hold it to notify.
     */
    public static Object wakeObj = new Object();
    /**
     * STATE_ON and STATE_OFF notify waiters, which read the adapter state again. A missing state
     * extra reads as STATE_OFF.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_OFF:
                        synchronized (wakeObj) {
                            // Only one waiting thread is woken per broadcast.
                            wakeObj.notify();
                        }
                        break;
                }
            }
        }
    };

    // 同步蓝牙关闭事件，串行操作。
    public static boolean disable(Context context, BluetoothAdapter bluetoothAdapter) {
        // --------------------------------------------------------
        // 收到此命令之后，检查蓝牙是否打开；如果已经打开，则关闭；
        // --------------------------------------------------------
        if (bluetoothAdapter != null) {

            if (bluetoothAdapter.isEnabled()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered before the request so that a quick state broadcast is not missed.
                context.registerReceiver(mReceiver, filter);

                bluetoothAdapter.disable();
                // Poll the adapter state up to five times, waiting up to 5 s each time
                for (int i = 0; i < 5; i++) {
                    synchronized (wakeObj) {
                        try {
                            // A timeout or an interruption also ends the wait; the interruption is
                            // swallowed and the loop goes on. The worst case blocks for 5 × 5000
                            // ms = 25 s.
                            wakeObj.wait(5000);
                        } catch (InterruptedException e) {
                        }
                        // The state is read again after each wake, so a notify from an unrelated
                        // STATE_ON only costs one more pass.
                        if (!bluetoothAdapter.isEnabled()) {
                            break;
                        }
                    }
                }
                context.unregisterReceiver(mReceiver);

                // False if still enabled after all five waits.
                return !bluetoothAdapter.isEnabled();

            } else {
                // An adapter that is already off counts as success without any waiting.
                return true;
            }

        } else {
            // No adapter gives false, unlike the already-off case.
            return false;
        }


    }

    // 同步蓝牙打开，串行操作。
    public static boolean enable(Context context, BluetoothAdapter bluetoothAdapter) {
        // --------------------------------------------------------
        // 收到此命令之后，检查蓝牙是否打开；如果没打开，则打开；
        // --------------------------------------------------------
        if (bluetoothAdapter == null) {
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);

            bluetoothAdapter.enable();

            // Poll the adapter state up to five times, waiting up to 5 s each time
            for (int i = 0; i < 5; i++) {
                synchronized (wakeObj) {
                    try {
                        wakeObj.wait(5000);
                    } catch (InterruptedException e) {
                    }
                    // Stops early once the adapter reports enabled.
                    if (bluetoothAdapter.isEnabled()) {

                        break;
                    }
                }
            }
            context.unregisterReceiver(mReceiver);
            // The result is read after unregistering, so it is false if the adapter is still not
            // on.
            return bluetoothAdapter.isEnabled();
        } else {
            return true;
        }

    }

}
