package com.wo.voice.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothHelper {
	/**
	 * Monitor shared by the receiver and the enable/disable waits; notify wakes one waiter when
	 * Bluetooth reaches STATE_ON or STATE_OFF.
	 */
	public static Object wakeObj = new Object();
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing EXTRA_STATE counts as STATE_OFF; a woken waiter reads the state again.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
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
		context.registerReceiver(mReceiver, filter);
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
				if(adapter.isEnabled()) break;
			}
		}
		context.unregisterReceiver(mReceiver);
		return adapter.isEnabled();
	}

	public static boolean disable(Context context, BluetoothAdapter adapter) {
		if (adapter == null) return false;
		if(!adapter.isEnabled()) return true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, filter);
		adapter.disable();
		
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				if(!adapter.isEnabled()) break;
			}
		}
		context.unregisterReceiver(mReceiver);
		// False if still on after all five waits.
		return !adapter.isEnabled();
	}
}
