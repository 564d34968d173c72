/*
 * Loads the raw help resource as text and shows it, rendered from HTML, in the help layout's text
 * view.
 */
package com.wo.voice.ui;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.wo.voice.R;
import com.wo.voice.WOBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpActivity extends WOBaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_view);
		InputStream stream = getResources().openRawResource(R.raw.helpfile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		String str = "";
		// A read failure is swallowed, so whatever text was read before it is still shown.
		try {
			line = reader.readLine();
			while (line != null) {
				// Lines are joined with no separator, so line breaks on screen come only from the
				// HTML markup, not from the file's line endings.
				str+=line;
				line = reader.readLine();
			}
		} catch (IOException e) {
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		TextView textView = findViewById(R.id.tv_help);
		textView.setText(Html.fromHtml(str));
	}
}
