package com.wo.voice;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. An AppCompatActivity, so the night mode set by Utils.setTheme applies and
 * androidx fragments can be hosted.
 */
public class WOBaseActivity extends AppCompatActivity {
}
