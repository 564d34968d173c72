/*
 * Robolectric tests for the About, Help, Settings, subscription and consent screens. Each test
 * starts from TestSupport.resetApp and checks stored choices through the shared Settings instance.
 * Settings preferences are driven by calling each preference's change listener directly. Waits
 * cover the screens that fill in later, such as the product list and the billing error, and
 * AdConsole must be initialized before consent-related screens are checked.
 */
package com.wo.voice;

import static com.wo.voice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.billingclient.api.BillingClient;
import com.mopub.common.MoPub;
import com.wo.voice.ad.AdConsole;
import com.wo.voice.ad.ConsentDialog;
import com.wo.voice.ui.AboutActivity;
import com.wo.voice.ui.HelpActivity;
import com.wo.voice.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context mApp;
    private Settings mSettings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aboutShowsVersionName() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("4.5", text(about, R.id.text_version));
    }

    @Test
    public void helpShowsTheHelpFileAsText() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        String shown = text(help, R.id.tv_help);
        assertTrue(shown.startsWith("Using the phone as a microphone"));
        assertFalse(shown.contains("<"));
    }

    private static PreferenceFragment settingsFragment(SettingsActivity activity) {
        // The settings screen hosts a platform PreferenceFragment in the content view, found
        // through the platform fragment manager, not the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the platform does with a choice: asks the listener, which may refuse it. */
    private static boolean change(PreferenceFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        // Returns whether the listener accepts the value. The preference's own stored value is not
        // changed here, and a preference without a listener would throw.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void settingsStoreEachChoice() {
        PreferenceFragment fragment = settingsFragment(Robolectric.setupActivity(SettingsActivity.class));

        // The entry "USB" is stored as mode 1, and the summary shows the entry.
        assertTrue(change(fragment, "key_transport", "USB"));
        assertEquals(1, mSettings.getTransportMode());
        assertEquals("USB", fragment.findPreference("key_transport").getSummary());

        EditTextPreference port = (EditTextPreference) fragment.findPreference("key_controlport");
        // The edit text carries the same value as the change. The non-numeric "80a" is refused and
        // the port keeps its default.
        port.getEditText().setText("80a");
        assertFalse(change(fragment, "key_controlport", "80a"));
        assertEquals(Constants.MIC_SERVICE_PORT_DEFAULT, mSettings.getControlPort());
        port.getEditText().setText("9000");
        assertTrue(change(fragment, "key_controlport", "9000"));
        assertEquals(9000, mSettings.getControlPort());

        // Audio source 7 is stored as given, and the summary shows its name.
        change(fragment, "key_audiosource", "7");
        assertEquals(7, mSettings.getAudioSource());
        assertEquals("Voice communication", fragment.findPreference("key_audiosource").getSummary());

        // The theme takes effect at once: 2 sets night mode and 1 clears it.
        change(fragment, "key_theme", "2");
        assertEquals(2, mSettings.getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        change(fragment, "key_theme", "1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        change(fragment, "key_screen_dim", true);
        assertTrue(mSettings.shouldKeepScreenDim());
    }

    @Test
    public void adChoiceIsOpenOnlyInsideTheEeaWithoutSubscription() {
        // The first screen to ask for AdConsole lends it its context, as in the app.
        SettingsActivity outside = Robolectric.setupActivity(SettingsActivity.class);
        // Before AdConsole is initialized, the ad choice is disabled.
        assertFalse(settingsFragment(outside).findPreference("key_ad_personalized").isEnabled());
        AdConsole.getInstance(mApp).initialize(result -> { });
        TestSupport.idle();
        assertFalse(AdConsole.getInstance(mApp).isRequestLocationInEea());

        // Forcing GDPR to apply makes a new settings screen enable the choice.
        MoPub.getPersonalInformationManager().forceGdprApplies();
        SettingsActivity inside = Robolectric.setupActivity(SettingsActivity.class);
        Preference ad = settingsFragment(inside).findPreference("key_ad_personalized");
        assertTrue(ad.isEnabled());
        assertEquals("Personalized ads", ad.getSummary());
        // A click opens ConsentDialog through the application, so the intent is read from the
        // application's shadow.
        ad.getOnPreferenceClickListener().onPreferenceClick(ad);
        assertEquals(ConsentDialog.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                        .getComponent().getClassName());

        // A stored subscription disables the choice and shows "No ads" whatever the GDPR state.
        mSettings.setSubscriptionValid(true);
        SettingsActivity subscribed = Robolectric.setupActivity(SettingsActivity.class);
        ad = settingsFragment(subscribed).findPreference("key_ad_personalized");
        assertFalse(ad.isEnabled());
        assertEquals("No ads", ad.getSummary());
    }

    @Test
    public void subscriptionListsProductsAndBuyingEndsUnpaid() {
        ActivityController<SubscriptionActivity> controller =
                Robolectric.buildActivity(SubscriptionActivity.class).create();
        SubscriptionActivity activity = controller.get();
        assertTrue(shown(activity, R.id.screen_wait));

        waitFor(() -> shown(activity, R.id.listView));
        assertFalse(shown(activity, R.id.screen_wait));
        ListView list = activity.findViewById(R.id.listView);
        // The list's children exist only after populateItems lays out the adapter's items.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("premium_yearly",
                ((TextView) list.getChildAt(0).findViewById(R.id.text_sku_title)).getText().toString());

        // A purchase here completes without payment, so no subscription is stored and the list
        // stays shown.
        list.getChildAt(0).findViewById(R.id.btn_buy).performClick();
        TestSupport.idle();
        assertFalse(mSettings.isSubscriptionValid());
        assertTrue(shown(activity, R.id.listView));
        controller.destroy();
    }

    @Test
    public void subscriptionShowsTheStoreErrorOrAStoredSubscription() {
        // A query response of 3 shows the error screen with the code in brackets.
        BillingClient.sQueryResponseCode = 3;
        SubscriptionActivity failing = Robolectric.setupActivity(SubscriptionActivity.class);
        waitFor(() -> shown(failing, R.id.screen_error));
        assertEquals("(3)", text(failing, R.id.err_code));

        mSettings.setSubscriptionValid(true);
        SubscriptionActivity subscribed = Robolectric.setupActivity(SubscriptionActivity.class);
        TestSupport.idle();
        assertTrue(shown(subscribed, R.id.screen_subscribed));
        // With a stored subscription, the subscribed screen shows instead of the product list.
        assertFalse(shown(subscribed, R.id.listView));
    }

    @Test
    public void consentStoresTheChoice() {
        AdConsole.getInstance(mApp).initialize(result -> { });
        MoPub.getPersonalInformationManager().forceGdprApplies();

        ConsentDialog agree = Robolectric.setupActivity(ConsentDialog.class);
        // The consent text is expected in the webView field, read as plain text.
        assertTrue(text(agree, R.id.webView).startsWith("Your choice of ads"));
        agree.findViewById(R.id.btnAgree).performClick();
        // Agreeing stores ad type 1, allows personal data collection and closes the dialog.
        assertEquals(1, mSettings.getAdType());
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
        assertTrue(agree.isFinishing());

        ConsentDialog reject = Robolectric.setupActivity(ConsentDialog.class);
        reject.findViewById(R.id.btnReject).performClick();
        // Rejecting stores ad type 2 and turns collection off.
        assertEquals(2, mSettings.getAdType());
        assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());

        ConsentDialog subscribe = Robolectric.setupActivity(ConsentDialog.class);
        subscribe.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(subscribe).getNextStartedActivity().getComponent().getClassName());
        // Subscribing only opens the subscription screen; the ad type left by the rejection stays
        // 2.
        assertEquals(2, mSettings.getAdType());
    }
}
