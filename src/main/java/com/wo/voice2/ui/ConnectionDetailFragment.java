/*
 * Shows connection details for the transport chosen in AppSettings as up to three label/value
 * rows. y inflates the layout, checks all six text views in order, clears the rows and fills them
 * per transport: the transport name for 0 to 3, the Bluetooth adapter name for 0, and an IP
 * placeholder plus the port for 2. It also registers networkCallback for Wi-Fi networks, which z
 * unregisters. showWifiAddresses posts each IPv4 address it finds to the second value row on the
 * main thread when the transport is 2.
 */
package com.wo.voice2.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wo.voice2.R;

import java.net.InetAddress;
import java.util.List;

import unnamed.AppSettings;
import unnamed.an1;
import unnamed.bo;
import unnamed.f60;
import unnamed.mt;
import unnamed.q3;
import unnamed.v5;
import unnamed.v91;
import unnamed.vg;
import unnamed.z50;

public class ConnectionDetailFragment extends f60 {

    /**
     * Rows map to fields as label/value pairs a/d, b/e and c/f, filled in y from paramLabel1-3 and
     * paramValue1-3.
     */
    public v5 detailViews;
    public AppSettings settings;

    public Handler mainHandler;
    public ConnectivityManager connectivityManager;

    public ConnectionDetailFragment() {
        super();
    }

    /**
     * showBluetoothInfo uses this to request BLUETOOTH_CONNECT when it is not yet granted.
     */
    public final z50 permissionLauncher = (z50) M(
            new vg(2, this),
            new q3(0));

    public final bo networkCallback = new bo(0, this);

    public final void showBluetoothInfo() {
        v5 vb = detailViews;
        ((TextView) vb.d).setText(R.string.transport_name_bluetooth);
        // On API 31 and later, reading the adapter name needs BLUETOOTH_CONNECT. Without it the
        // permission is requested and row 2 is left as it was; below API 31 the name is read
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mt.h(N(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.BLUETOOTH_CONNECT;
            permissionLauncher.a(new String[]{permission}, null);
        } else {
            BluetoothAdapter btAdapter = ((BluetoothManager) O().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            ((TextView) vb.b).setText(R.string.transport_bt_label_device);
            ((TextView) vb.e).setText(btAdapter.getName());
        }
    }

    public final void showWifiAddresses(LinkProperties lp) {
        if (lp != null) {
            List<LinkAddress> las = lp.getLinkAddresses();
            if (las != null) {
                for (LinkAddress la : las) {
                    InetAddress ia = la.getAddress();
                    // A 4-byte address is IPv4. IPv6 addresses such as fe80::1 have 16 bytes and
                    // are skipped.
                    if (ia.getAddress().length == 4) {  // IPv4
                        final String adr = ia.getHostAddress();
                        // Only transport 2 shows the address. Each IPv4 address found posts its
                        // own update, so when there are several, the last one posted stays
                        // visible.
                        switch (settings.transport) {
                            case 2 : // TRANSPORT_WIFI
                                // Posting through mainHandler keeps the TextView update on the
                                // main thread, whichever thread calls this method.
                                mainHandler.post(() -> ((TextView) detailViews.e).setText(adr));
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
    }

    @Override
    public final View y(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_connection_details, container, false);
        LinearLayout rootView = (LinearLayout) view;
        // missingId is set to each id before its lookup, so the first null lookup leaves that id
        // for the report at the end.
        int missingId = R.id.paramLabel1;
        TextView paramLabel1 = (TextView) an1.k(view, R.id.paramLabel1);
        if (paramLabel1 != null) {
            missingId = R.id.paramLabel2;
            TextView paramLabel2 = (TextView) an1.k(view, R.id.paramLabel2);
            if (paramLabel2 != null) {
                missingId = R.id.paramLabel3;
                TextView paramLabel3 = (TextView) an1.k(view, R.id.paramLabel3);
                if (paramLabel3 != null) {
                    missingId = R.id.paramValue1;
                    TextView paramValue1 = (TextView) an1.k(view, R.id.paramValue1);
                    if (paramValue1 != null) {
                        missingId = R.id.paramValue2;
                        TextView paramValue2 = (TextView) an1.k(view, R.id.paramValue2);
                        if (paramValue2 != null) {
                            missingId = R.id.paramValue3;
                            TextView paramValue3 = (TextView) an1.k(view, R.id.paramValue3);
                            if (paramValue3 != null) {
                                v5 views = new v5();
                                views.a = paramLabel1;
                                views.b = paramLabel2;
                                views.c = paramLabel3;
                                views.d = paramValue1;
                                views.e = paramValue2;
                                views.f = paramValue3;
                                detailViews = views;
                                settings = AppSettings.getInstance(this.j());
                                mainHandler = new Handler(Looper.getMainLooper());

                                int transport = AppSettings.getInstance(this.j()).transport;

                                v5 vb = detailViews;
                                ((TextView) vb.a).setText(R.string.transport_name_label);
                                ((TextView) vb.b).setText("");
                                ((TextView) vb.e).setText("");
                                ((TextView) vb.c).setText("");
                                ((TextView) vb.f).setText("");

                                switch (transport) {
                                    case 0 : // Bluetooth
                                        showBluetoothInfo();
                                        break;
                                    case 1 : // USB
                                        ((TextView) vb.d).setText(R.string.transport_name_usb);
                                        break;
                                    case 2 : // Wi-Fi
                                        ((TextView) vb.d).setText(R.string.transport_name_wifi);
                                        ((TextView) vb.b).setText(R.string.transport_wifi_label_ip);
                                        ((TextView) vb.e).setText(R.string.ip_state_unavailable);
                                        AppSettings portSettings = AppSettings.getInstance(this.j());
                                        ((TextView) vb.c).setText(R.string.transport_wifi_label_port);
                                        ((TextView) vb.f).setText(portSettings.port + "");
                                        break;
                                    case 3 : // Wi-Fi P2P
                                        ((TextView) vb.d).setText(R.string.transport_name_wifi_direct);
                                        break;
                                }

                                // connectivityManager is assigned only here, and z relies on it to
                                // unregister networkCallback.
                                connectivityManager = (ConnectivityManager) O().getSystemService(Context.CONNECTIVITY_SERVICE);

                                // The request matches Wi-Fi transport networks, and
                                // networkCallback stays registered until z unregisters it.
                                NetworkRequest rq = new NetworkRequest.Builder()
                                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                        .build();
                                connectivityManager.registerNetworkCallback(rq, networkCallback);

                                return rootView;
                            }
                        }
                    }
                }
            }
        }
        v91.i("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        // Reached only when a required view is missing; null is returned after the report.
        return null;
    }

    @Override
    public final void z() {
        // Unregistering before super.z() pairs with the registration in y, so the callback does
        // not outlive the fragment's view.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        super.z();
    }
}
