/*
 * Hosts the main screen and drives the voice server from it. onCreate starts and binds
 * VoiceService, and it registers for the service's state broadcasts. Until the binder arrives, the
 * start, stop, mute and volume actions do not reach the service. Every state, whether it comes
 * from the binder on connect or from a broadcast, goes through showState, which redraws the state
 * text, the button label, the transport name and the Wi-Fi address. Starting checks the microphone
 * permission first and resumes through onRequestPermissionsResult. Ads are loaded only while no
 * subscription is stored.
 */
package com.wo.voice;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wo.voice.ad.AdConsole;
import com.wo.voice.ad.AdFragment;
import com.wo.voice.ui.AboutActivity;
import com.wo.voice.ui.HelpActivity;
import com.wo.voice.ui.SettingsActivity;

/**
 * The main screen: starts and binds VoiceService, starts and stops the server through its binder,
 * and shows each state the service broadcasts.
 */
public class MainActivity extends WOBaseActivity {
    /**
     * onRequestPermissionsResult matches this code; the test passes the literal 1 directly.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    private Settings mSettings;
    private VoiceService.LocalBinder mBinder;
    /**
     * Holds the last state shown. It starts as STOPPED, so a click before the binder connects goes
     * to startServer, which returns at once while mBinder is null.
     */
    private int mState = VoiceManager.STATE_STOPPED;

    private TextView mStateView;
    private TextView mTransportView;
    private TextView mAddressView;
    private Button mStartButton;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's current state is shown right away with no error, so the screen matches
            // a server already running from an earlier screen.
            mBinder = (VoiceService.LocalBinder) service;
            showState(mBinder.getState(), VoiceManager.ERROR_NONE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder null again, the button, mute and volume handlers skip the service
            // until it reconnects.
            mBinder = null;
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as a stopped state with no error.
            showState(intent.getIntExtra(VoiceService.EXTRA_STATE, VoiceManager.STATE_STOPPED),
                    intent.getIntExtra(VoiceService.EXTRA_REASON, VoiceManager.ERROR_NONE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched first, because the theme applied next is read from it.
        mSettings = Settings.getInstance(this);
        // The night mode is set before any view is made.
        Utils.setTheme(mSettings.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mStateView = findViewById(R.id.text_state);
        mTransportView = findViewById(R.id.text_transport);
        mAddressView = findViewById(R.id.text_address);
        mStartButton = findViewById(R.id.btn_start);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button does both jobs: STOPPED goes through the permission check to start,
                // and any other state stops the bound server.
                if (mState == VoiceManager.STATE_STOPPED)
                    startServer();
                else if (mBinder != null)
                    mBinder.stop();
            }
        });

        CheckBox muteBox = findViewById(R.id.check_mute);
        muteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Mute is not stored in Settings, and a change made while unbound never reaches
                // the service.
                if (mBinder != null)
                    mBinder.setMuted(isChecked);
            }
        });

        SeekBar volumeBar = findViewById(R.id.seek_volume);
        // Set before the listener is attached, so restoring the saved level neither writes it back
        // nor calls the binder.
        volumeBar.setProgress(mSettings.getVolume());
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is saved even while unbound; the service gets the new level only when
                // bound.
                mSettings.setVolume(progress);
                if (mBinder != null)
                    mBinder.setVolumeLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Registered before the service is started, so state broadcasts sent during start-up reach
        // the screen. It is unregistered in onDestroy.
        registerReceiver(mStateReceiver, new IntentFilter(VoiceService.ACTION_UPDATE_STATE));
        // Started as well as bound, so the server outlives this screen.
        Intent intent = new Intent(this, VoiceService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (!mSettings.isSubscriptionValid()) {
            // Final so the listener can use it. The ad loads once the console finishes, whatever
            // the initialization result.
            final AdFragment adFragment =
                    (AdFragment) getSupportFragmentManager().findFragmentById(R.id.ad_fragment);
            AdConsole.getInstance(this).initialize(new AdConsole.InitializationListener() {
                @Override
                public void onInitializationFinished(AdConsole.InitializationResult result) {
                    adFragment.loadAd();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // The redraw below passes ERROR_NONE, so an error suffix from the last start is dropped on
        // returning to this screen.
        super.onResume();
        // Settings may have changed the transport.
        showState(mState, VoiceManager.ERROR_NONE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mStateReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }

    private void startServer() {
        // Without the binder nothing starts and no permission is asked, so the click has no
        // effect.
        if (mBinder == null)
            return;
        // Without microphone permission, a request is made and start waits; a grant calls this
        // method again, which checks once more.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        // Transport, port and audio source are read at start time, so settings changed while
        // running take effect on the next start.
        mBinder.start(mSettings.getTransportMode(), mSettings.getControlPort(),
                mSettings.getAudioSource());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from a cancelled request, leaves the server stopped and the
        // shown state unchanged.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startServer();
    }

    private void showState(int state, int error) {
        // Kept so the button handler and onResume know the last state.
        mState = state;
        String text = getString(getStateText(state));
        // For example, STATE_STOPPED with ERROR_WIFI_OFF shows "Stopped: Wi-Fi is off", as the
        // tests expect.
        if (error != VoiceManager.ERROR_NONE)
            text += ": " + getString(getErrorText(error));
        mStateView.setText(text);
        mStartButton.setText(state == VoiceManager.STATE_STOPPED ? R.string.start : R.string.stop);

        // The transport line follows the saved setting, not the running server, so it changes
        // after a Settings edit even while the server is started.
        int mode = mSettings.getTransportMode();
        // The mode indexes the transportNames array, so it must lie within that array's length.
        mTransportView.setText(getResources().getStringArray(R.array.transportNames)[mode]);
        // Mode 2 is Wi-Fi, and only then is an address shown: WifiManager's integer address
        // formatted by Utils.ip2s. Every other mode, Wi-Fi Direct included, clears it.
        if (mode == 2) {
            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mAddressView.setText(Utils.ip2s(wifiManager.getConnectionInfo().getIpAddress()));
        } else {
            mAddressView.setText("");
        }
    }

    /**
     * STOPPED and any unknown state both read as stopped.
     */
    private static int getStateText(int state) {
        switch (state) {
            case VoiceManager.STATE_STARTING:
                return R.string.state_starting;
            case VoiceManager.STATE_STARTED:
                return R.string.state_started;
            case VoiceManager.STATE_CONNECTED:
                return R.string.state_connected;
            default:
                return R.string.state_stopped;
        }
    }

    /**
     * Any code not listed here maps to the illegal-port text; showState never passes ERROR_NONE.
     */
    private static int getErrorText(int error) {
        switch (error) {
            case VoiceManager.ERROR_BLUETOOTH_OFF:
                return R.string.error_bluetooth_off;
            case VoiceManager.ERROR_WIFI_OFF:
                return R.string.error_wifi_off;
            case VoiceManager.ERROR_SOCKET_ACCEPT_ERROR:
                return R.string.error_socket_accept;
            case VoiceManager.ERROR_SOCKET_CREATE_ERROR:
                return R.string.error_socket_create;
            case VoiceManager.ERROR_MIC_OPEN_ERROR:
                return R.string.error_mic_open;
            default:
                return R.string.error_illegal_port;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        int id = item.getItemId();
        // Each known item opens its screen and consumes the event; any other item goes to the
        // superclass.
        if (id == R.id.menu_settings)
            screen = SettingsActivity.class;
        else if (id == R.id.menu_help)
            screen = HelpActivity.class;
        else if (id == R.id.menu_about)
            screen = AboutActivity.class;
        else if (id == R.id.menu_subscription)
            screen = SubscriptionActivity.class;
        else
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, screen));
        return true;
    }
}
