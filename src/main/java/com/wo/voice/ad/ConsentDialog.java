/*
 * Shows a consent screen whose HTML text comes from a raw resource, with buttons to accept
 * personalized ads, reject them, or go to subscriptions. Accept and reject store ad type 1 or 2 in
 * Settings and grant or revoke consent in MoPub's personal info manager; AdFragment reads that
 * stored value on its next request. Every button closes the screen afterwards.
 */
package com.wo.voice.ad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.wo.voice.R;
import com.wo.voice.Settings;
import com.wo.voice.SubscriptionActivity;
import com.wo.voice.WOBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConsentDialog extends WOBaseActivity {
    private Settings mSettings;
    private PersonalInfoManager mPersonalInfoManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_consent_dialog);

        mSettings = Settings.getInstance(this);
        // Kept for both button handlers; each checks it for null before use.
        mPersonalInfoManager = MoPub.getPersonalInformationManager();

        TextView consentText = findViewById(R.id.webView);
        loadConsentText(consentText);

        Button btnAgree = findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 records consent; AdFragment requests personalized ads for any value but 2.
                mSettings.setAdType(1);
                if (mPersonalInfoManager != null) {
                    mPersonalInfoManager.grantConsent();
                }
                finish();
            }
        });

        Button btnReject = findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2 is the only value AdFragment treats as a refusal, producing non-personalized
                // requests.
                mSettings.setAdType(2);
                if (mPersonalInfoManager != null) {
                    mPersonalInfoManager.revokeConsent();
                }
                finish();
            }
        });

        Button btnSubscribe = findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribing records no consent choice, so the stored ad type stays unchanged.
                Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Reads the raw resource line by line and renders it as HTML.
     */
    private void loadConsentText(TextView consentText) {
        String htmlText = "";
        InputStream inputStream = getResources().openRawResource(R.raw.consent_dialog_file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String myCurrentLine = reader.readLine();
            while (myCurrentLine != null) {
                // Lines are joined without newline characters; in HTML a line break is only
                // whitespace, so rendering is unaffected unless a word spans two lines.
                htmlText += myCurrentLine;
                myCurrentLine = reader.readLine();
            }
        } catch (IOException e) {

        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        // The flag-taking fromHtml overload exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            consentText.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            consentText.setText(Html.fromHtml(htmlText));
        }
    }
}
