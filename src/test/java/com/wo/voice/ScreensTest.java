package com.wo.voice;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.wo.voice.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void aboutShowsVersionName() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("4.5", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
    }
}
