/*
 * Copies preference screen edits into the shared AppSettings and passes the kept value back to the
 * matching preference. For each known key it reads and converts the new value. Only when that
 * value differs from the AppSettings field does it store it, write it under its own preference
 * name with apply(), and call notifyChanged with a per-setting code. The preference calls
 * afterwards read the AppSettings field, so they see the value actually kept. Unknown keys are
 * ignored.
 */
package app.voice.control;

import android.content.SharedPreferences;
import android.util.Log;

import com.wo.voice2.ui.SettingsFragment;

import app.voice.AppSettings;

public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final SettingsFragment fragment;

    public SettingsChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("key_transport")) {
            String transportValue = sharedPreferences.getString(key, "");
            CharSequence[] transportLabelList = fragment.transportPref.a0;
            // The value is matched against the CharSequence entries of transportPref.a0, and the
            // first matching index is the candidate transport.
            for(int i = 0; i < transportLabelList.length; i++) {
                if (transportValue.equals(transportLabelList[i])) {
                    AppSettings settings = fragment.settings;
                    // Only indexes 0 to 3 are accepted; a match at index 4 is ignored and
                    // transport keeps its old value.
                    if (i >= 0 && i <= 3 && settings.transport != i) {
                        settings.transport = i;
                        SharedPreferences.Editor editor = settings.preferences.edit();
                        editor.putInt("transport", settings.transport);
                        editor.apply();
                        settings.notifyChanged(1);
                    }
                    break;
                }
            }
            // These calls use settings.transport rather than the raw value, so a value with no
            // match leaves the previous index, e.g. transport 2 stays 2.
            fragment.transportPref.u(fragment.transportPref.a0[fragment.settings.transport]);
            fragment.transportPref.C(fragment.settings.transport);
        }
        else if (key.equals("key_controlport")) {
            String controlPortValue = sharedPreferences.getString(key, "");
            int controlPort;
            try {
                AppSettings settings = fragment.settings;
                // Any integer is accepted, e.g. 70000 or -1, and an unparsable string such as abc
                // is only logged.
                controlPort = Integer.parseInt(controlPortValue, 10);
                if (settings.controlPort != controlPort) {
                    settings.controlPort = controlPort;
                    SharedPreferences.Editor editor = settings.preferences.edit();
                    editor.putInt("controlPort", controlPort);
                    editor.apply();
                    settings.notifyChanged(2);
                }
                // Skipped when parsing fails, unlike the audio source branch, which calls its
                // summary update either way.
                fragment.updateControlPortSummary();
            } catch (NumberFormatException ne) {
                Log.e("SettingsFragment", ne.toString());
            }
        }
        else if (key.equals("key_audiosource")) {
            String audioSourceValue = sharedPreferences.getString(key, "");
            try {
                int audioSource = Integer.parseInt(audioSourceValue);
                AppSettings settings = fragment.settings;
                if (settings.audioSource != audioSource) {
                    settings.audioSource = audioSource;
                    SharedPreferences.Editor editor = settings.preferences.edit();
                    editor.putInt("audioSource", audioSource);
                    editor.apply();
                    settings.notifyChanged(3);
                }
                fragment.updateAudioSourceSummary();
            }
            catch (NumberFormatException ne) {
                fragment.updateAudioSourceSummary();
            }
        }
        else if (key.equals("key_auto_mute")) {
            AppSettings settings = fragment.settings;
            // A missing value reads as false.
            boolean autoMute = sharedPreferences.getBoolean(key, false);
            if (autoMute != settings.autoMute) {
                settings.autoMute = autoMute;
                SharedPreferences.Editor editor = settings.preferences.edit();
                editor.putBoolean("autoMute", settings.autoMute);
                editor.apply();
                settings.notifyChanged(9);
            }
            fragment.autoMutePref.y(fragment.settings.autoMute);
        }
        else if (key.equals("key_screen_dim")) {
            AppSettings settings = fragment.settings;
            // The screen dim preference is stored into the screenOn field and under the screenOn
            // preference name.
            boolean screenOn = sharedPreferences.getBoolean(key, false);
            if (screenOn != settings.screenOn) {
                settings.screenOn = screenOn;
                SharedPreferences.Editor editor = settings.preferences.edit();
                editor.putBoolean("screenOn", settings.screenOn);
                editor.apply();
                settings.notifyChanged(8);
            }
            fragment.screenDimPref.y(fragment.settings.screenOn);
        }
        else if (key.equals("key_theme")) {
            // The theme string must parse as an integer that is a valid index into themePref.a0,
            // which is used below.
            int themeId = Integer.parseInt(sharedPreferences.getString(key, ""));
            AppSettings settings = fragment.settings;
            if (settings.theme != themeId) {
                settings.theme = themeId;
                SharedPreferences.Editor editor = settings.preferences.edit();
                editor.putInt("theme", settings.theme);
                editor.apply();
                settings.notifyChanged(6);
            }
            // Called on every theme change event, even when the value matches the stored one.
            U1.h_2.H(themeId);
            fragment.themePref.u(fragment.themePref.a0[fragment.settings.theme]);
            fragment.themePref.C(fragment.settings.theme);
        }
    }
}
