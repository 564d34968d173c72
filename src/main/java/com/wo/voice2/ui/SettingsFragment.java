/*
 * Builds the settings screen from a preference XML resource, installs it, then loads each entry's
 * state from the AppSettings singleton. This covers transport, control port, audio source, auto
 * mute, theme, screen dim, the subscription label and the ad consent entry. Changes reach
 * SettingsChangeListener, which is registered on the screen's SharedPreferences.
 * updateAudioSourceSummary and updateControlPortSummary re-read AppSettings to refresh their
 * entries.
 */
package com.wo.voice2.ui;

import shared.UpdateRunnable;

import input.EditTextBinder;

import app.voice.AppSettings;

import consent.ConsentManager;

import app.voice.control.ConsentClickListener;
import app.voice.control.SettingsChangeListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import settings.PreferenceAdapter;
import settings.PreferenceFragmentBase;
import settings.PreferenceStore;
import settings.PreferenceXmlInflater;

import text.Strings;

public class SettingsFragment extends PreferenceFragmentBase {

    public Preference adPersonalizedPref;
    public ListPreference audioSourcePref;
    public SwitchPreference autoMutePref;
    public ListPreference transportPref;
    public EditTextPreference controlPortPref;
    public ListPreference themePref;
    public SwitchPreference screenDimPref;
    public ConsentManager adConsent;
    /**
     * Position i of the audio source list stands for audio source code audioSourceValues[i]. The
     * displayed string array therefore needs at least these five entries, in the same order.
     */
    public final int[] audioSourceValues = {0, 1, 7, 6, 5};
    public final String[] themeValues = {"0", "1", "2"};
    public AppSettings controlManager;
    public final SettingsChangeListener listener;

    public SettingsFragment() {
        this.listener = new SettingsChangeListener(this);
    }

    @Override
    public final void B() {
        L = true;
    }

    @Override
    public final void G() {
        L = true;
    }

    @Override
    public final void onCreatePreferences(String key) {
        PreferenceStore manager = this.preferenceManager;
        // A null store means this ran before the base class set it up, so it fails fast.
        if (manager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = Q();
        // noCommit stays true while the XML is inflated and attached, so the writes go into one
        // editor that is applied once afterwards. The flag is then reset.
        manager.noCommit = true;
        PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, manager);
        XmlResourceParser xmlResourceParser = context.getResources().getXml(2132148227);
        PreferenceGroup result;
        try {
            result = inflater.inflate(xmlResourceParser);
        } finally {
            xmlResourceParser.close();
        }
        ((PreferenceScreen) result).j(manager);
        SharedPreferences.Editor editor = manager.editor;
        if (editor != null) {
            editor.apply();
        }

        manager.noCommit = false;
        Preference nextChild = result;
        // With a key, the entry of that name must itself be a PreferenceScreen, or
        // IllegalArgumentException is thrown. With a null key the whole inflated root is used.
        if (key != null) {
            Preference find = ((PreferenceScreen) result).y(key);
            if (!(find instanceof PreferenceScreen)) {
                throw new IllegalArgumentException(Strings.concat("Preference object with key ", key, " is not a PreferenceScreen"));
            }

            nextChild = find;
        }

        // Install the new screen and schedule binding once the fragment is ready.
        PreferenceScreen screen = (PreferenceScreen) nextChild;
        PreferenceStore preferenceStore = this.preferenceManager;
        PreferenceGroup current = preferenceStore.preferenceScreen;
        boolean changed;
        // Passing the screen that is already installed leaves changed false, and then no binding
        // message is sent.
        if (screen != current) {
            if (current != null) {
                current.m();
            }

            preferenceStore.preferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }

        if (changed && screen != null) {
            this.havePrefs = true;
            // Message 1 is sent only when none is pending, so repeated calls before it runs still
            // queue a single pass.
            if (this.initDone) {
                Handler handler = this.handler;
                if (!handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }

        this.controlManager = AppSettings.getInstance(this.i());
        PreferenceStore screenStore = this.preferenceManager.preferenceScreen.j;
        (screenStore != null ? screenStore.getSharedPreferences() : null).registerOnSharedPreferenceChangeListener(this.listener);
        this.transportPref = (ListPreference) this.findPreference("key_transport");
        String[] array = this.n().getStringArray(2130903044);
        this.transportPref.A(array);
        ListPreference transport = this.transportPref;
        transport.b0 = array;
        // The summary indexes a0 with the stored transport number, so that number must be a valid
        // index. For example, transport 2 shows a0[2].
        transport.u(transport.a0[this.controlManager.transport]);
        this.transportPref.C(this.controlManager.transport);
        this.controlPortPref = (EditTextPreference) this.findPreference("key_controlport");
        this.controlPortPref.b0 = new EditTextBinder(14);
        this.updateControlPortSummary();
        this.audioSourcePref = (ListPreference) this.findPreference("key_audiosource");
        this.audioSourcePref.A(this.n().getStringArray(2130903040));
        CharSequence[] array0 = new CharSequence[this.audioSourceValues.length];

        for (int i = 0; i < this.audioSourceValues.length; i++) {
            // Produces the stored values "0", "1", "7", "6" and "5", one per list position.
            array0[i] = "" + this.audioSourceValues[i];
        }

        this.audioSourcePref.b0 = array0;
        updateAudioSourceSummary();
        this.autoMutePref = (SwitchPreference) this.findPreference("key_auto_mute");
        this.autoMutePref.y(this.controlManager.autoMute);
        this.themePref = (ListPreference) this.findPreference("key_theme");
        this.themePref.A(this.n().getStringArray(2130903043));
        this.themePref.b0 = this.themeValues;
        // Theme works like transport. The stored theme number is both the index into a0 and,
        // through themeValues, the matching stored string.
        this.themePref.u(this.themePref.a0[this.controlManager.theme]);
        this.themePref.C(this.controlManager.theme);
        this.screenDimPref = (SwitchPreference) this.findPreference("key_screen_dim");
        this.screenDimPref.y(this.controlManager.screenOn);
        Preference subscribeClicker = this.findPreference("pref_subscription");
        int purchaseState = this.controlManager.purchaseState;
        // purchaseState 1 and 2 each get their own label, and every other state gets a third one.
        // The ids for 1 and 2 are the same ones SubscriptionStateFragment shows.
        int subLabelResId = purchaseState != 1 ? (purchaseState != 2 ? 2131951893 : 2131951894) : 2131951892;
        subscribeClicker.u(subscribeClicker.i.getString(subLabelResId));
        subscribeClicker.m = new ConsentClickListener(this, 0);
        this.adPersonalizedPref = this.findPreference("key_ad_personalized");
        Context consentContext = this.k();
        if (ConsentManager.instance == null) {
            ConsentManager.instance = new ConsentManager(consentContext);
        }
        ConsentManager consent = ConsentManager.instance;

        this.adConsent = consent;
        Preference adPref = this.adPersonalizedPref;
        // The ad consent entry is only shown to non-subscribers when consent is required.
        boolean canShowAds = false;
        // Example: purchaseState 0 with consent status 3 sets canShowAds to true, while
        // purchaseState 1 keeps it false whatever the status.
        if (this.controlManager.purchaseState != 1 && consent.consentInfo.getStatus() == 3) {
            canShowAds = true;
        }

        // The adapter is touched only when the flag actually changes. Its syncRunnable is removed
        // before being posted, so at most one copy is pending.
        if (adPref.D != canShowAds) {
            adPref.D = canShowAds;
            PreferenceAdapter adapter = adPref.N_3;
            if (adapter != null) {
                Handler adapterHandler = adapter.handler;
                UpdateRunnable syncRunnable = adapter.syncRunnable;
                adapterHandler.removeCallbacks(syncRunnable);
                adapterHandler.post(syncRunnable);
            }
        }

        this.adPersonalizedPref.m = new ConsentClickListener(this, 1);
    }

    /**
     * Linear search for the stored code. Code 7 selects index 2, while a code missing from
     * audioSourceValues, such as 3, falls back to index 0.
     */
    public final void updateAudioSourceSummary() {
        int current = this.controlManager.audioSource;
        int activeIndex = 0;
        for (int i = 0; i < this.audioSourceValues.length; i++) {
            if (this.audioSourceValues[i] == current) {
                activeIndex = i;
                break;
            }
        }
        this.audioSourcePref.u(this.audioSourcePref.a0[activeIndex]);
        this.audioSourcePref.C(activeIndex);
    }

    /**
     * The same decimal string feeds both calls, so the two always show the same port.
     */
    public final void updateControlPortSummary() {
        int port = this.controlManager.controlPort;
        String portStr = "" + port;
        this.controlPortPref.y(portStr.toString());
        this.controlPortPref.u(portStr);
    }
}
