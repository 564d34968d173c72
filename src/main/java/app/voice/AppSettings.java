/*
 * Loads persisted settings from the "settings" shared preferences into public fields, and keeps
 * one process-wide instance. It also relays call-state changes to registered view-model holders by
 * reposting the current transport setting. Nothing here writes values back to the preferences.
 */
package app.voice;

import app.voice.control.ViewModelHolder;
import app.voice.control.VoiceViewModel;
import util.CallStateMapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class AppSettings {
    public final SharedPreferences prefs;
    public int transport;
    public int controlPort;
    public int audioSource;
    public String productId;
    public int theme;
    public int volume;
    public boolean autoMute;
    public boolean screenOn;
    public int purchaseState;
    /**
     * Expected to hold ViewModelHolder objects; notifyCallState casts every element to that type.
     */
    public final ArrayList listeners;
    public static AppSettings instance = null;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", 0);
        // Defaults apply when a key is absent: transport 2, control port 8125, volume 5, and 0 or
        // false for the rest.
        transport = prefs.getInt("transport", 2);
        controlPort = prefs.getInt("controlPort", 8125);
        audioSource = prefs.getInt("audioSource", 0);
        purchaseState = prefs.getInt("purchaseState", 0);
        productId = prefs.getString("productId", null);
        theme = prefs.getInt("theme", 0);
        volume = prefs.getInt("volume", 5);
        autoMute = prefs.getBoolean("autoMute", false);
        screenOn = prefs.getBoolean("screenOn", false);
        listeners = new ArrayList();
    }

    /**
     * The instance is created lazily without synchronization; only the first caller's context is
     * used, and later contexts are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public final void notifyCallState(final int state) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            ViewModelHolder holder = (ViewModelHolder) iterator.next();

            // The mapped value depends only on state, so either every holder is updated or none
            // is. Only mapped values 0 and 1 trigger the repost.
            int transportType = CallStateMapper.map(state);
            if (transportType == 0 || transportType == 1) {
                VoiceViewModel viewModel = holder.viewModel;

                // Posts the transport from the view model's own settings, not the call state
                // itself.
                viewModel.transportState.post(viewModel.settings.transport);
            }
        }
    }
}
