package com.wo.voice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, kept in the "settings" preferences file. Every setter writes through at
 * once.
 */
public class Settings {
    private static Settings mInstance;
    private final SharedPreferences mPrefs;

    private Settings(Context context) {
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context is used; later contexts are ignored.
     */
    public static synchronized Settings getInstance(Context context) {
        if (mInstance == null)
            mInstance = new Settings(context.getApplicationContext());
        return mInstance;
    }

    /**
     * 0 Bluetooth, 1 USB, 2 Wi-Fi, 3 Wi-Fi Direct.
     */
    public int getTransportMode() {
        return mPrefs.getInt("transport", 2);
    }

    public void setTransportMode(int mode) {
        mPrefs.edit().putInt("transport", mode).apply();
    }

    public int getControlPort() {
        return mPrefs.getInt("controlPort", Constants.MIC_SERVICE_PORT_DEFAULT);
    }

    public void setControlPort(int port) {
        mPrefs.edit().putInt("controlPort", port).apply();
    }

    public int getAudioSource() {
        return mPrefs.getInt("audioSource", 0);
    }

    public void setAudioSource(int audioSource) {
        mPrefs.edit().putInt("audioSource", audioSource).apply();
    }

    /**
     * 0 follows the system, 1 light, 2 dark, as Utils.setTheme maps them.
     */
    public int getTheme() {
        return mPrefs.getInt("theme", 0);
    }

    public void setTheme(int theme) {
        mPrefs.edit().putInt("theme", theme).apply();
    }

    public boolean shouldKeepScreenDim() {
        return mPrefs.getBoolean("screenDim", false);
    }

    public void setKeepScreenDim(boolean on) {
        mPrefs.edit().putBoolean("screenDim", on).apply();
    }

    public void setAutoMuteEnabled(boolean on) {
        mPrefs.edit().putBoolean("autoMute", on).apply();
    }

    /**
     * Volume level 0..9; 5 leaves the samples unchanged.
     */
    public int getVolume() {
        return mPrefs.getInt("volume", 5);
    }

    public void setVolume(int level) {
        mPrefs.edit().putInt("volume", level).apply();
    }

    public boolean isSubscriptionValid() {
        return mPrefs.getBoolean("subscriptionValid", false);
    }

    public void setSubscriptionValid(boolean valid) {
        mPrefs.edit().putBoolean("subscriptionValid", valid).apply();
    }

    /**
     * 1 personalized, 2 non-personalized, 0 not asked yet.
     */
    public int getAdType() {
        return mPrefs.getInt("adType", 0);
    }

    public void setAdType(int type) {
        mPrefs.edit().putInt("adType", type).apply();
    }

    /**
     * Networks separated by ";". Before the first sync it is "error", which AdConsole reads as
     * "AdMob, then MoPub".
     */
    public String getAdNetworks() {
        return mPrefs.getString("adNetworks", "error");
    }

    public void setAdNetworks(String networks) {
        mPrefs.edit().putString("adNetworks", networks).apply();
    }

    /**
     * A random id made on the first call and kept from then on.
     */
    public String getUuid() {
        String uuid = mPrefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPrefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
