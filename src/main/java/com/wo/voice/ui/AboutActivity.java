/*
 * Shows the about screen and fills its version label with the versionName of an installed package
 * found by name.
 */
package com.wo.voice.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.wo.voice.R;
import com.wo.voice.WOBaseActivity;

public class AboutActivity extends WOBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		setTitle(getString(R.string.activity_about_name));

		TextView versionTextView = findViewById(R.id.text_version);
		try {
			// The package is looked up by the fixed name given here; if no such package is
			// installed, the exception is ignored and the label keeps its layout text.
			PackageInfo pi = getPackageManager().getPackageInfo("com.wo.voice2", 0);
			versionTextView.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
