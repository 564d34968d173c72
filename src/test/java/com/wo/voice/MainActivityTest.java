/*
 * Robolectric tests that drive MainActivity against a real started VoiceService. setUp resets the
 * app, saves a free control port and grants the microphone. Each test then calls launch, clicks or
 * changes views, and waits until the state text shows the expected broadcast. Some tests also act
 * as a network client on localhost: they connect to see "Connected", or speak the V2 protocol and
 * read audio frames to check mute and volume. Ad tests read the log entries of the two ad view
 * tags.
 */
package com.wo.voice;

import static com.wo.voice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.wo.voice.ui.AboutActivity;
import com.wo.voice.ui.HelpActivity;
import com.wo.voice.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context mApp;
    private Settings mSettings;
    private ServiceController<VoiceService> mService;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
        // Binding port 0 yields a free ephemeral port. The probe closes at the end of the try, so
        // the service can bind that port later.
        try (ServerSocket probe = new ServerSocket(0)) {
            mSettings.setControlPort(probe.getLocalPort());
        }
        // Granted by default, so a start click passes straight to the binder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mService = TestSupport.startService();
    }

    @After
    public void tearDown() {
        // tearDown destroys mController, so every test must call launch before it ends.
        mController.destroy();
        mService.destroy();
    }

    private void launch() {
        // setup runs the activity up to resumed and visible. The idle afterwards lets the bind and
        // queued callbacks finish before assertions.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void clickStartAndWaitFor(String state) {
        // The state arrives later by broadcast, so each click waits for the expected text rather
        // than asserting at once.
        mActivity.findViewById(R.id.btn_start).performClick();
        waitFor(() -> text(R.id.text_state).equals(state));
    }

    @Test
    public void launchShowsStoppedStateTransportAddressAndSavedTheme() throws Exception {
        // Set before launch, because onCreate applies the theme before any view exists.
        mSettings.setTheme(2);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        // The default transport is Wi-Fi (mode 2), so this address must appear in the address
        // view.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        launch();

        assertEquals("Stopped", text(R.id.text_state));
        assertEquals("Wi-Fi", text(R.id.text_transport));
        assertEquals("127.0.0.1", text(R.id.text_address));
        assertEquals("Start", text(R.id.btn_start));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Pausing and resuming runs onResume, which redraws from Settings; mode 1 (USB) shows its
        // name and clears the address.
        mSettings.setTransportMode(1);
        mController.pause().resume();
        assertEquals("USB", text(R.id.text_transport));
        assertEquals("", text(R.id.text_address));
    }

    @Test
    public void startAndStopOverWifi() throws Exception {
        launch();

        clickStartAndWaitFor("Waiting for connection");
        assertEquals("Stop", text(R.id.btn_start));
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertEquals("Waiting for connection", notification.extras.getString(Notification.EXTRA_TEXT));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The client stays open until "Connected" shows, then try-with-resources closes it.
        try (Socket client = new Socket("127.0.0.1", mSettings.getControlPort())) {
            waitFor(() -> text(R.id.text_state).equals("Connected"));
        }

        // The state is not STOPPED now, so the same button stops the server and must release the
        // wake lock and the foreground notification.
        clickStartAndWaitFor("Stopped");
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
    }

    @Test
    public void startErrorsAreShown() throws Exception {
        launch();
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // A start that fails leaves the state STOPPED, so each later click starts again and shows
        // the next error.
        clickStartAndWaitFor("Stopped: Wi-Fi is off");

        mSettings.setTransportMode(1);
        // Mode 1 skips the Wi-Fi check. Port 70000 is above 65535, the largest TCP port, so the
        // illegal-port text shows.
        mSettings.setControlPort(70000);
        clickStartAndWaitFor("Stopped: Illegal port");

        // The test holds this port open during the click, so the server cannot bind it.
        try (ServerSocket busy = new ServerSocket(0)) {
            mSettings.setControlPort(busy.getLocalPort());
            clickStartAndWaitFor("Stopped: Cannot open the port");
        }
    }

    @Test
    public void startAsksForTheMicrophoneFirst() {
        // With permission denied, the click only asks for the microphone and the state stays
        // Stopped.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        mActivity.findViewById(R.id.btn_start).performClick();
        TestSupport.idle();
        assertEquals("Stopped", text(R.id.text_state));
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The code 1 is REQUEST_RECORD_AUDIO and the result 0 is PERMISSION_GRANTED, as the
        // platform would deliver after the user allows.
        mActivity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{0});
        waitFor(() -> text(R.id.text_state).equals("Waiting for connection"));
    }

    @Test
    public void menuOpensEachScreen() {
        launch();
        int[] items = {R.id.menu_settings, R.id.menu_help, R.id.menu_about, R.id.menu_subscription};
        Class<?>[] screens = {SettingsActivity.class, HelpActivity.class, AboutActivity.class,
                SubscriptionActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own screen.
            assertTrue(shadowOf(mActivity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The ad views that were asked for an ad, in order, with their requests. */
    private static List<String> adRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the two ad view tags count; all other log entries are ignored.
            if (item.tag.equals("AdView") || item.tag.equals("MoPubView"))
                requests.add(item.tag + " " + item.msg);
        }
        return requests;
    }

    @Test
    public void adsTryEachNetworkOnlyWhenNotSubscribed() {
        launch();
        waitFor(() -> adRequests().size() == 2);
        assertTrue(adRequests().get(0).startsWith("AdView"));
        // With the default ad type 0, the first request carries no non-personalized flag.
        assertFalse(adRequests().get(0).contains("npa"));
        assertTrue(adRequests().get(1).startsWith("MoPubView"));
        mController.destroy();

        // Cleared so the second launch sees only its own log entries.
        ShadowLog.reset();
        mSettings.setSubscriptionValid(true);
        launch();
        assertTrue(adRequests().isEmpty());
    }

    @Test
    public void adsFollowTheSyncedOrderAndTheConsent() {
        // The unknown name "foo" yields no request of either tag, so exactly two are expected, in
        // the synced order.
        mSettings.setAdNetworks("MoPub; foo; AdMob");
        mSettings.setAdType(2);
        launch();
        waitFor(() -> adRequests().size() == 2);
        assertTrue(adRequests().get(0).startsWith("MoPubView"));
        assertTrue(adRequests().get(1).startsWith("AdView"));
        // Ad type 2 (non-personalized) adds npa=1 to the request.
        assertTrue(adRequests().get(1).contains("npa=1"));
    }

    @Test
    public void muteAndVolumeChangeTheSamplesSent() throws Exception {
        // USB mode is used so the client can reach the control port on localhost, with no Wi-Fi
        // check in the way.
        mSettings.setTransportMode(1);
        launch();
        clickStartAndWaitFor("Waiting for connection");

        try (Socket socket = new Socket("127.0.0.1", mSettings.getControlPort())) {
            TestSupport.Client client = new TestSupport.Client(socket.getInputStream(),
                    socket.getOutputStream());
            client.checkVersion(2);
            // Each call returns 0 when the server accepts it, so the frames that follow are the
            // tone.
            assertEquals(0, client.setCodec(100, 1, 0));
            assertEquals(0, client.start());
            assertEquals(TestSupport.TONE, firstSampleOfNextV2Packet(client));

            ((CheckBox) mActivity.findViewById(R.id.check_mute)).setChecked(true);
            // Frames queued before the change still carry old samples, so the test keeps reading
            // until the new value appears.
            waitFor(() -> readSample(client) == 0);
            ((CheckBox) mActivity.findViewById(R.id.check_mute)).setChecked(false);
            ((SeekBar) mActivity.findViewById(R.id.seek_volume)).setProgress(6);
            // Level 5 leaves samples unchanged; level 6 is expected to double them, for example
            // TONE becomes 2 * TONE.
            waitFor(() -> readSample(client) == 2 * TestSupport.TONE);
            assertEquals(6, mSettings.getVolume());
        }
    }

    /**
     * Wraps checked exceptions so the read can run inside waitFor's lambda.
     */
    private static int readSample(TestSupport.Client client) {
        try {
            return firstSampleOfNextV2Packet(client);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** V2 framing: sequence (4), length (2), then big-endian 16-bit PCM. */
    private static int firstSampleOfNextV2Packet(TestSupport.Client client) throws Exception {
        client.in.readInt();
        byte[] frame = new byte[client.in.readUnsignedShort()];
        // A frame of 640 bytes is 320 samples of 16 bits.
        assertEquals(640, frame.length);
        client.in.readFully(frame);
        // The low byte is masked so its sign does not spread, and the cast restores the sample's
        // sign. For example, bytes 0xFF and 0x38 give 0xFF38, which is -200.
        return (short) ((frame[0] << 8) | (frame[1] & 0xFF));
    }
}
