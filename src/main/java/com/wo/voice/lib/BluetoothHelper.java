package com.wo.voice.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothHelper {
	/**
	 * Monitor shared by the receiver and the enable/disable waits; notify wakes one waiter when
	 * Bluetooth reaches STATE_ON.
	 */
	public static Object wakeObj = new Object();
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing EXTRA_STATE counts as STATE_OFF, so only an explicit STATE_ON wakes a
				// waiter.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
					synchronized (wakeObj) {
						wakeObj.notify();
					}
				} 
			} 
		}
	};

	/**
	 * Returns false for a null adapter and true at once if already on; otherwise waits at most 5 ×
	 * 5 s = 25 s.
	 */
	public static boolean enable(Context context, BluetoothAdapter adapter) {
		if (adapter == null) return false;
		if(adapter.isEnabled()) return true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		adapter.enable();
		
		//5-second timeout, up to five times.
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				// State is re-read after every wait, so a timeout or spurious wake-up just starts
				// the next round.
				if(adapter.isEnabled()) return true;
			}
		}
		return adapter.isEnabled();
	}

	public static boolean disable(Context context, BluetoothAdapter adapter) {
		if (adapter == null) return false;
		if(!adapter.isEnabled()) return true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		adapter.disable();
		
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				if(!adapter.isEnabled()) return true;
			}
		}
		// Still on after all five waits.
		return false;
	}
}
