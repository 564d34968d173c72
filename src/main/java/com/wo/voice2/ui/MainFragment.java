/*
 * Runs the main voice screen. A inflates the layout, fills the binding, sets up the shared
 * singletons, registers stateReceiver for Wi-Fi and Bluetooth state broadcasts, wires the switch
 * and volume slider, and gives the view model's connectionState and premiumState their observers.
 * startTransport first checks for missing permissions, then for a switched-off radio. Only when
 * both checks pass and the view model is bound does it start VoiceService and post a transport
 * plus an AudioInput to the session's message queue. syncMuteState and resetTransport act on that
 * same bound session. These methods read fields that A sets, so A must run first, and C removes
 * the receiver that A registers.
 */
package com.wo.voice2.ui;

import listeners.ResultCallback;
import listeners.ViewClickListener;

import shared.MuteState;

import app.voice.AppSettings;
import voice.StateReceiver;
import app.voice.UiState;
import app.voice.VoiceSession;

import phone.PhoneStateHelper;

import app.transport.BluetoothTransport;
import transport.NetworkTransport;
import app.transport.WifiTransport;

import callbacks.MainCallback;

import control.FragmentObserver;
import app.voice.control.SliderChangeListener;
import app.voice.control.MenuHandler;
import app.voice.control.VoiceViewModel;

import layouts.BindingHolder;

import host.HostHelper;

import menu.LifecycleHolder;
import menu.MenuLifecycleObserver;

import util.ViewLookup;

import compat.ServiceLauncher;

import audio.AudioInput;

import billing.BillingManager;

import ads.BannerBase;
import ads.BannerView;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.k_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.G_2;
import androidx.fragment.app.U_2;
import androidx.fragment.app.o_2;
import androidx.lifecycle.Y_2;

import com.google.android.gms.internal.play_billing.A1_2;
import com.google.android.gms.internal.play_billing.s0_2;
import com.wo.voice2.R;
import com.wo.voice2.VoiceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends Fragment {
    /**
     * Banner that B destroys and then resets to null, so a second call of B finds nothing to
     * destroy.
     */
    public BannerView pendingSubscription;
    public Handler mainHandler;

    public BindingHolder binding;
    public WifiManager wifiManager;

    public MuteState transportConfig;
    public AppSettings settingsManager;
    public VoiceViewModel viewModel;
    public PhoneStateHelper transportStore;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * startTransport sets this flag, or wifiRequested for Wi-Fi, when it prompts the user to turn
     * a radio on. It clears both flags before each radio check.
     */
    public boolean bluetoothRequested;
    public boolean wifiRequested;

    public boolean initialized;
    public int state = 0;

    /**
     * Receives the array of still-missing permission names from startTransport. It is built once
     * in the constructor, paired with ResultCallback(this, 5).
     */
    public final o_2 permissionLauncher;

    public final StateReceiver stateReceiver;
    public final MainCallback callback;
    public final SliderChangeListener seekBarListener;
    public final MenuHandler lifecycleObserver;

    /**
     * Listeners and observers are created once per fragment instance. Each later view build
     * therefore reuses the same lifecycleObserver object, and the menu map lookup in A relies on
     * that.
     */
    public MainFragment() {
        new AtomicBoolean(false);
        this.stateReceiver = new StateReceiver(this, 3);
        this.callback = new MainCallback(this);
        this.seekBarListener = new SliderChangeListener(this, 0);
        this.lifecycleObserver = new MenuHandler(this, 0);
        permissionLauncher = (o_2) O(new G_2(1), new ResultCallback(this, 5));
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        // Each required child is looked up in turn. A missing one aborts with a
        // NullPointerException that names the resource, so a layout that drops an id fails here
        // rather than at first use.
        View view = inflater.inflate(2131492915, container, false);

        int viewId = R.id.containerFragment;
        FrameLayout frameLayout = (FrameLayout) ViewLookup.findChildView(view, viewId);

        if (frameLayout == null) {
            String resName = view.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        viewId = R.id.enableSwitch;
        Switch switchControl = (Switch) ViewLookup.findChildView(view, viewId);

        if (switchControl == null) {
            String resName = view.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        viewId = R.id.transportName;
        TextView textView = (TextView) ViewLookup.findChildView(view, viewId);

        if (textView == null) {
            String resName = view.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        viewId = R.id.transportRow;
        LinearLayout linearLayout = (LinearLayout) ViewLookup.findChildView(view, viewId);

        if (linearLayout == null) {
            String resName = view.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        viewId = R.id.volumeSeekBar;
        SeekBar seekBar = (SeekBar) ViewLookup.findChildView(view, viewId);

        if (seekBar == null) {
            String resName = view.getResources().getResourceName(viewId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        viewId = R.id.volumeRow;
        LinearLayout linearLayout1 = (LinearLayout) ViewLookup.findChildView(view, viewId);

        // Only the container, switch, transport name and seek bar go into the holder. rootView and
        // mainView both point at the inflated root.
        BindingHolder holder = new BindingHolder();
        holder.rootView = view;
        holder.container = frameLayout;
        holder.mainView = view;
        holder.enableSwitch = switchControl;
        holder.transportName = textView;
        holder.volumeSeekBar = seekBar;
        binding = holder;

        // Register the menu provider, bound to the view lifecycle.
        k_2 activity = P();
        U_2 owner = q();
        HostHelper reg = activity.k;
        ((CopyOnWriteArrayList) reg.menuProviders).add(lifecycleObserver);
        ((Runnable) reg.invalidateCallback).run();
        androidx.lifecycle.u_2 lifecycle = owner.e();
        HashMap hashMap = (HashMap) reg.lifecycleContainers;
        // lifecycleObserver is the same object on every call, so any holder left from an earlier
        // view is taken out of the map and its observer cleared. This keeps at most one holder per
        // provider in the map.
        LifecycleHolder previous = (LifecycleHolder) hashMap.remove(lifecycleObserver);
        if (previous != null) {
            previous.lifecycle.f(previous.observer);
            previous.observer = null;
        }
        MenuLifecycleObserver menuObserver = new MenuLifecycleObserver(reg, 0, lifecycleObserver);
        hashMap.put(lifecycleObserver, new LifecycleHolder(lifecycle, menuObserver));

        // The application context is used for the system services and for the static
        // PhoneStateHelper, so the long-lived singleton does not keep a reference to the activity.
        Context ctx = Q().getApplicationContext();
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // PhoneStateHelper is a lazily built static singleton. The first call that reaches here
        // creates it with the telephony service, and later calls reuse it unchanged.
        if (PhoneStateHelper.instance == null) {
            PhoneStateHelper helper = new PhoneStateHelper(3, false);
            helper.context = ctx;
            AppSettings.getInstance(ctx);
            helper.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateHelper.instance = helper;
        }
        PhoneStateHelper store = PhoneStateHelper.instance;
        transportStore = store;

        Context ctx2 = k();
        AppSettings instance = AppSettings.getInstance(ctx2);
        settingsManager = instance;

        // MuteState is created once with mode 1, which syncMuteState reads as not muted. Until
        // something changes the mode, the switch therefore shows the unmuted look.
        if (MuteState.instance == null) {
            MuteState muteState = new MuteState(2);
            muteState.mode = 1;
            MuteState.instance = muteState;
        }
        MuteState config = MuteState.instance;
        transportConfig = config;

        // The filter covers Wi-Fi and Bluetooth adapter on/off broadcasts. C unregisters this same
        // stateReceiver, so each registration made here needs that matching call.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        Context ctx3 = Q();
        StateReceiver receiver = stateReceiver;
        android.support.v4.media.session.a_2.Y(ctx3, receiver, intentFilter, 4);

        // The slider starts at the stored AppSettings volume. seekBarListener is attached only
        // after setProgress, so this initial value does not reach the listener.
        SeekBar seekBar1 = (SeekBar) binding.volumeSeekBar;
        int volume = instance.volume;
        seekBar1.setProgress(volume);
        ((SeekBar) binding.volumeSeekBar).setOnSeekBarChangeListener(seekBarListener);
        ((Switch) binding.enableSwitch).setOnClickListener(new ViewClickListener(this, 3));
        mainHandler = new Handler(Looper.getMainLooper());
        Y_2 owner2 = (Y_2) this;
        // The view model is fetched through a HostHelper built on this fragment. Its
        // connectionState and premiumState each get a FragmentObserver, of kinds 0 and 1.
        VoiceViewModel vm = (VoiceViewModel) new HostHelper(owner2).get(VoiceViewModel.class);
        viewModel = vm;

        FragmentObserver observer = new FragmentObserver(0, this);
        vm.connectionState.d(q(), observer);

        FragmentObserver observer2 = new FragmentObserver(1, this);

        viewModel.premiumState.d(q(), observer2);
        return view;
    }

    @Override
    public final void B() {
        // Null check plus reset makes repeated calls harmless.
        BannerBase banner = pendingSubscription;
        if (banner != null) {
            banner.destroy();
            this.pendingSubscription = null;
        }
        L = true;
    }

    @Override
    public final void C() {
        // Pairs with the registration in A. Android's unregisterReceiver throws if the receiver is
        // not currently registered.
        Q().unregisterReceiver(stateReceiver);
        L = true;
    }

    @Override
    public final void G() {
        L = true;
        // Hands the billing client a task built from the client and the view model's
        // purchaseRecorder. runWhenConnected decides when that task actually runs.
        VoiceViewModel viewModel = this.viewModel;
        BillingManager client = viewModel.billingClient;
        client.runWhenConnected(new s0_2(client, viewModel.purchaseRecorder, 7, false));
    }

    @Override
    public final void K(View view, Bundle savedInstanceState) {
    }

    public final void startTransport() {
        // Collect the runtime permissions that are still missing.
        ArrayList arrayList = new ArrayList();
        // RECORD_AUDIO is checked on every API level, while the later checks depend on SDK level
        // and settings. Example: on API 33 with autoMute off, transport 2, audio granted and
        // notifications denied, only POST_NOTIFICATIONS is requested.
        if (!hasPermission("android.permission.RECORD_AUDIO")) {
            arrayList.add("android.permission.RECORD_AUDIO");
        }

        AppSettings store2 = settingsManager;
        int currentSdk = Build.VERSION.SDK_INT;

        if (currentSdk >= 31) {
            if (store2.autoMute && !hasPermission("android.permission.READ_PHONE_STATE")) {
                arrayList.add("android.permission.READ_PHONE_STATE");
            }
            // Transport 0 is the Bluetooth path, as the transport mapping further down shows, so
            // BLUETOOTH_CONNECT is needed only then.
            if (store2.transport == 0 && !hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                arrayList.add("android.permission.BLUETOOTH_CONNECT");
            }
        }

        if (currentSdk >= 33) {
            if (!hasPermission("android.permission.POST_NOTIFICATIONS")) {
                arrayList.add("android.permission.POST_NOTIFICATIONS");
            }
        }

        // Any missing permission ends this call once the launcher is fired. Radios and the session
        // are touched only when every listed permission is already granted.
        if (!arrayList.isEmpty()) {
            String[] string = (String[]) arrayList.toArray(new String[0]);
            permissionLauncher.a(string);

        } else {
            // Both flags are cleared first, so after the check below at most one of them is true.
            wifiRequested = false;
            bluetoothRequested = false;

            int selectedTransport = store2.transport;

            // Ask the user to switch on the radio the selected transport needs.
            Intent intent;
            // Only transport 2 needs Wi-Fi and only transport 0 needs Bluetooth; transports 1 and
            // 3 go straight to the session. On API 29 and up the Wi-Fi panel intent goes to W, and
            // below that setWifiEnabled(true) is called. Either way the method returns without
            // starting the service.
            if (selectedTransport != 0) {
                if (selectedTransport == 2 && !wifiManager.isWifiEnabled()) {
                    wifiRequested = true;
                    if (currentSdk >= 29) {
                        intent = new Intent("android.settings.panel.action.WIFI");
                        W(intent);
                        return;
                    }

                    wifiManager.setWifiEnabled(true);
                    return;
                }
            } else if (!bluetoothAdapter.isEnabled()) {
                bluetoothRequested = true;

                intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                W(intent);
                return;
            }

            // With no bound view model the call ends silently after the checks. Otherwise the view
            // model's paused flag and controlPort are copied into the session before the service
            // starts, so a mute set by syncMuteState while unbound takes effect here.
            VoiceViewModel viewModel = this.viewModel;
            if (viewModel.bound) {
                UiState uiState = viewModel.sessionState;
                boolean restartPending = viewModel.paused;
                VoiceService service = uiState.service;
                VoiceSession session = service.session;
                session.paused = restartPending;

                int controlPort = viewModel.controlPort;
                session.controlPort = controlPort;

                // Transport, port and audio source come from viewModel.settings, while the
                // permission and radio checks above read settingsManager.
                AppSettings settings = viewModel.settings;
                int inputTransport = settings.transport;
                int controlPort2 = settings.controlPort;
                int audioSource = settings.audioSource;

                service.state = 0;
                Intent initializationIntent = new Intent(service, VoiceService.class);

                // From API 26 a service started in the background must be started as a foreground
                // service, hence the split.
                if (currentSdk >= 26) {
                    ServiceLauncher.startForegroundService(service, initializationIntent);
                } else {
                    service.startService(initializationIntent);
                }

                VoiceService bluetoothTransport = service;
                bluetoothTransport.showStatus(bluetoothTransport.getString(2131951843), true);

                Object localPendingRestart;
                // Mapping: 0 is Bluetooth on the default adapter, 1 is NetworkTransport(0), 2 is
                // WifiTransport with the service's WifiManager, and 3 is NetworkTransport(1); 1 to
                // 3 all use controlPort2. Any other value, such as 4, throws
                // IllegalArgumentException after the service has already been started above.
                if (inputTransport == 0) {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    localPendingRestart = new BluetoothTransport(defaultAdapter);
                } else if (inputTransport == 1) {
                    NetworkTransport localPendingRestart2 = new NetworkTransport(0);
                    localPendingRestart = localPendingRestart2;
                    localPendingRestart2.port = controlPort2;
                } else if (inputTransport == 2) {
                    WifiManager wifiManager = (WifiManager) bluetoothTransport.getSystemService(Context.WIFI_SERVICE);
                    WifiTransport wifiTransport = new WifiTransport();
                    localPendingRestart = wifiTransport;
                    wifiTransport.port = controlPort2;
                    wifiTransport.wifiManager = wifiManager;
                } else if (inputTransport == 3) {
                    NetworkTransport networkTransport = new NetworkTransport(1);
                    localPendingRestart = networkTransport;
                    networkTransport.port = controlPort2;
                } else {
                    throw new IllegalArgumentException(A1_2.e(inputTransport, "Unknown transport type: "));
                }

                AudioInput rxManager = new AudioInput();
                rxManager.output = null;
                rxManager.audioSource = audioSource;

                VoiceSession activeSession = bluetoothTransport.session;

                ArrayList modules = new ArrayList();
                modules.add(localPendingRestart);
                modules.add(rxManager);

                // The transport and the audio input travel together as one list in message code 0.
                // resetTransport cancels code 1 on this same queue.
                activeSession.messageQueue.post(0, 0, modules);
            }
        }
    }

    /**
     * Does nothing unless the view model is bound. Otherwise it reaches the session through the
     * service and cancels code 1 on the session's message queue.
     */
    public final void resetTransport() {
        VoiceViewModel viewModel = this.viewModel;
        if (viewModel.bound) {
            viewModel.sessionState.service.session.messageQueue.cancel(1);
        }
    }

    /**
     * Compares the check result with 0, the value Android uses for a granted permission.
     */
    public final boolean hasPermission(String targetPermission) {
        return android.support.v4.media.session.a_2.q(P(), targetPermission) == 0;
    }

    /**
     * Example: mode 1 gives paused false and leaves the switch not activated, while mode 0 or 2
     * gives paused true and an activated switch. The view model always keeps the value. A bound
     * session gets it immediately, and an unbound one gets it when startTransport copies
     * viewModel.paused.
     */
    public final void syncMuteState() {
        VoiceViewModel vm = viewModel;
        MuteState config = transportConfig;
        int currentState = config.mode;
        boolean muteRequested = currentState != 1;

        vm.paused = muteRequested;
        if (vm.bound) {
            vm.sessionState.service.session.paused = muteRequested;
        }

        ((Switch) binding.enableSwitch).setActivated(currentState != 1);
    }

    @Override
    public final void z(Bundle bundle) {
        super.z(bundle);
    }
}
