/*
 * Inflates the about screen, checks that the icon and version views exist, and fills the version
 * view with the package's versionName. If either view is missing, v91.i receives its resource name
 * and null is returned.
 */
package com.wo.voice2.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wo.voice2.R;

import unnamed.an1;
import unnamed.f60;
import unnamed.v91;

/**
 * Displays the application version.
 */
public class AboutFragment extends f60 {

    @Override
    public final View y(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        int missingId = R.id.id_icon;
        if (an1.k(view, R.id.id_icon) != null) {
            // missingId is advanced before the lookup, so a null text view is reported as
            // text_version.
            missingId = R.id.text_version;
            TextView textVersion = (TextView) an1.k(view, R.id.text_version);
            if (textVersion != null) {
                LinearLayout rootView = (LinearLayout) view;
                try {
                    PackageManager pm = this.j().getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(this.j().getPackageName(), 0);
                    textVersion.setText(packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // this will never happen, as we are running the app
                }
                // If the package lookup throws, the version text stays as it is in the layout and
                // the view is still returned.
                return rootView;
            }
        }
        v91.i("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
    }
}
