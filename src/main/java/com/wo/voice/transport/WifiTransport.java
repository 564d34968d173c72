package com.wo.voice.transport;

import android.net.wifi.WifiManager;

import java.io.IOException;

/**
 * The Wi-Fi Direct transport's TCP control and UDP media, opened only while Wi-Fi is on.
 */
public class WifiTransport extends WifiDirectTransport {
    private final WifiManager mWifiManager;

    public WifiTransport(int controlPort, WifiManager wifiManager) {
        super(controlPort);
        mWifiManager = wifiManager;
    }

    @Override
    public void open() throws IOException, BluetoothOffException, WifiOffException {
        // Checked first, so no server socket is bound while Wi-Fi is off.
        if (!mWifiManager.isWifiEnabled()) {
            throw new WifiOffException();
        }
        super.open();
    }
}
