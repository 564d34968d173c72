package com.wo.voice.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiHelper {
	/**
	 * Monitor shared by the receiver and the enable/disable waits; notify wakes one waiter when
	 * Wi-Fi reaches WIFI_STATE_ENABLED.
	 */
	public static Object wakeObj = new Object();
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing EXTRA_WIFI_STATE counts as WIFI_STATE_UNKNOWN and wakes nobody.
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
					synchronized (wakeObj) {
						wakeObj.notify();
					}
				} 
			} 
		}
	};

	/**
	 * Returns false for a null manager and true at once if already on; otherwise waits at most 5 ×
	 * 5 s = 25 s.
	 */
	public static boolean enable(Context context, WifiManager wifiMgr) {
		if (wifiMgr == null) return false;
		if(wifiMgr.isWifiEnabled()) return true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiMgr.setWifiEnabled(true);
		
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
				if(wifiMgr.isWifiEnabled()) return true;
			}
		}
		return wifiMgr.isWifiEnabled();
	}

	public static boolean disable(Context context, WifiManager wifiMgr) {
		if (wifiMgr == null) return false;
		if(!wifiMgr.isWifiEnabled()) return true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiMgr.setWifiEnabled(false);
		
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				if(!wifiMgr.isWifiEnabled()) return true;
			}
		}
		// Still enabled after all five waits.
		return false;
	}
}
