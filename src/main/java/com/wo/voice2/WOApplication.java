/*
 * Applies the theme mode saved in AppSettings by passing it to pf0.t when the application process
 * starts.
 */
package com.wo.voice2;

import android.app.Application;

import unnamed.AppSettings;
import unnamed.pf0;

public class WOApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        pf0.t(AppSettings.getInstance(this).themeMode);
    }
}
