/*
 * Switches Wi-Fi on or off and blocks the caller until the manager reports the wanted state or
 * five 5-second waits pass. A receiver is registered only for the length of one enable or disable
 * call, and on an ENABLED or DISABLED broadcast it notifies the shared monitor that the call is
 * waiting on. After each wait, woken or timed out, the call rechecks isWifiEnabled, then
 * unregisters the receiver and returns whether the wanted state was reached.
 */
package com.wo.voice.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiHelper {
	/**
	 * Monitor shared by the receiver and the enable/disable waits; notify wakes one waiter when
	 * Wi-Fi reaches WIFI_STATE_ENABLED or WIFI_STATE_DISABLED.
	 */
	public static Object wakeObj = new Object();
	
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra yields WIFI_STATE_UNKNOWN, which wakes no waiter.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (state == WifiManager.WIFI_STATE_ENABLED
						|| state == WifiManager.WIFI_STATE_DISABLED) {
					synchronized (wakeObj) {
						wakeObj.notify();
					}
				} 
			} 
		}
	};

	public static boolean enable(Context context, WifiManager wifiMgr) {
		if (wifiMgr == null) return false;
		if(wifiMgr.isWifiEnabled()) return true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Registered before the switch so its broadcast is heard; a notify sent before the wait
		// starts is lost, and the loop then rechecks after the 5-second timeout.
		context.registerReceiver(mReceiver, filter);
		wifiMgr.setWifiEnabled(true);
		
		//5-second timeout, up to five times.
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				if(wifiMgr.isWifiEnabled()) break;
			}
		}
		context.unregisterReceiver(mReceiver);
		return wifiMgr.isWifiEnabled();
	}

	public static boolean disable(Context context, WifiManager wifiMgr) {
		if (wifiMgr == null) return false;
		if(!wifiMgr.isWifiEnabled()) return true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(mReceiver, filter);
		wifiMgr.setWifiEnabled(false);
		
		for(int i = 0; i < 5; i++) {
			synchronized (wakeObj) {
				try {
					wakeObj.wait(5000);
				} catch (InterruptedException e) {
					//do nothing?
				}
				if(!wifiMgr.isWifiEnabled()) break;
			}
		}
		context.unregisterReceiver(mReceiver);
		// False if still enabled after all five waits.
		return !wifiMgr.isWifiEnabled();
	}
}
