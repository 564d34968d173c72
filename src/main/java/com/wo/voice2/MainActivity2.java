/*
 * Sets up the main screen: the window is drawn edge-to-edge with transparent system bars, the
 * drawer layout is inflated and its required child views are checked, and the navigation
 * controller of the hosted NavHostFragment is tied to the drawer's NavigationView and to an app
 * bar configuration. The fragment container is checked first, then the navigation view. The first
 * one not found is reported through v91.i with its resource name, and setup stops there.
 */
package com.wo.voice2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Objects;

import unnamed.an1;
import unnamed.ar1;
import unnamed.ca;
import unnamed.da;
import unnamed.dt0;
import unnamed.ea;
import unnamed.h60;
import unnamed.iv0;
import unnamed.j52;
import unnamed.jw0;
import unnamed.l2;
import unnamed.o1;
import unnamed.p1;
import unnamed.qc;
import unnamed.u72;
import unnamed.v91;
import unnamed.z21;

/**
 * Main activity, hosts the navigation fragment.
 */
public class MainActivity2 extends ea {

    public qc binding;
    public z21 appBarConfiguration;

    public MainActivity2() {
        super();
        ((dt0) e.c).x("androidx:appcompat", new ca(this));
        i(new da(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draw edge-to-edge behind the system bars.
        Window window = this.getWindow();
        Objects.requireNonNull(window);
        window.getDecorView();
        u72.u(window);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // Display cutout mode exists from API 28. ALWAYS is used from API 30, and SHORT_EDGES on
        // API 28 and 29. The attributes are written back only when the mode differs, so an
        // unchanged window gets no extra setAttributes call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            if (lp.layoutInDisplayCutoutMode != mode) {
                o1.u(lp, mode);
                window.setAttributes(lp);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            p1.v(window);
            p1.y(window);
        }

        // Below API 29 the navigation bar colour that was set to transparent above is replaced by
        // the navigation_background_color resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            p1.j(window);
        } else
            window.setNavigationBarColor(getResources().getColor(R.color.navigation_background_color));

        View rootView = getLayoutInflater().inflate(R.layout.activity_main2, null, false);
        DrawerLayout drawerLayout = (DrawerLayout) rootView;
        // missingId records which lookup failed. It stays fragment_container if that view is
        // absent, and it becomes nav_view only when the container was found but the navigation
        // view was not.
        int missingId = R.id.fragment_container;
        FragmentContainerView fragmentContainer = (FragmentContainerView) an1.k(rootView, R.id.fragment_container);
        if (fragmentContainer != null) {
            NavigationView navView = (NavigationView) an1.k(rootView, R.id.nav_view);
            if (navView != null) {
                binding = new qc(drawerLayout, drawerLayout, fragmentContainer, navView);
                setContentView(drawerLayout);
                ar1.c((FragmentContainerView) binding.c, (v, windowInsets) -> windowInsets);
                // The view in fragment_container must be a NavHostFragment, otherwise this cast
                // throws ClassCastException.
                NavHostFragment navHostFragment = (NavHostFragment) ((h60) t.b).k.D(R.id.fragment_container);
                iv0 navController = navHostFragment.U();

                HashSet<Integer> topLevelDestinations = new HashSet<>();
                for (int id : new int[]{
                        R.id.navigation_main, R.id.navigation_settings, R.id.navigation_about})
                    topLevelDestinations.add(id);
                appBarConfiguration = new z21(
                        topLevelDestinations,
                        (DrawerLayout) binding.b, 7, false);

                NavigationView navigationView = (NavigationView) binding.d;
                // Passing null turns off NavigationView's icon tinting, so the menu icons keep
                // their own colours.
                navigationView.setItemIconTintList(null);
                navigationView.setNavigationItemSelectedListener(new j52(navController, 5, navigationView));

                // The navigation view reaches this listener through a WeakReference, so the
                // listener does not itself hold a strong reference to the view.
                navController.a(new jw0(new WeakReference<>(navigationView), navController));
                navController.a(new l2(this, appBarConfiguration));
                return;
            }
            missingId = R.id.nav_view;
        }
        // getResourceName gives the full name in package:type/entry form, for example
        // com.wo.voice2:id/nav_view.
        v91.i("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
