/*
 * Hosts a preference fragment that edits the app's shared Settings object. The fragment fills its
 * list entries from resources and local arrays, and updateFromData copies the current Settings
 * values into each widget's value and summary. That refresh runs at creation, on resume, after
 * each change passes through onPreferenceChange, after the ad-consent click, and when the activity
 * gets an activity result. This keeps the screen showing what Settings holds. onPreferenceChange
 * parses each new value, writes it into Settings, then refreshes.
 */
package com.wo.voice.ui;

import android.content.Intent;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;

import com.wo.voice.R;
import com.wo.voice.Settings;
import com.wo.voice.Utils;
import com.wo.voice.WOBaseActivity;
import com.wo.voice.ad.AdConsole;

public class SettingsActivity extends WOBaseActivity {
	private final static String TAG = "SettingsActivity";
	private static final boolean D = false;

	private SettingsFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment reference is kept so onActivityResult can ask it to refresh.
		mFragment = new SettingsFragment();
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, mFragment)
		.commit();

		setTitle(getString(R.string.activity_settings_name));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for every request and result code alike.
		mFragment.updateFromData();
	}

	public static class SettingsFragment
	extends PreferenceFragment
	implements Preference.OnPreferenceChangeListener
	{
		private final static String KEY_TRANSPORT = "key_transport";
		private final static String KEY_CONTROL_PORT = "key_controlport";
		private final static String KEY_MEDIA_PORT = "key_mediaport";
		private final static String KEY_AUDIO_SOURCE = "key_audiosource";
		private final static String KEY_THEME = "key_theme";
		private final static String KEY_KEEP_SCREEN_DIM = "key_screen_dim";
		private final static String KEY_AD_PERSONALIZED = "key_ad_personalized";

		private final static String KEY_AUTOMUTE = "key_automute";

		/**
		 * Audio source constants in the same order as the names in R.array.audioSources; position
		 * i holds the stored value for entry i, and position 0 is the fallback when Settings holds
		 * a source not listed here.
		 */
		private final int[] AUDIO_SOURCE_IDS = new int[] {
				AudioSource.DEFAULT,
				AudioSource.MIC,
				AudioSource.VOICE_COMMUNICATION,
				AudioSource.VOICE_RECOGNITION,
				AudioSource.CAMCORDER,
		};

		/**
		 * Entry values for R.array.themes; each is the theme index as text, so the number parsed
		 * in onPreferenceChange is also the entry index updateFromData uses.
		 */
		private final String[] THEME_VALUES = new String[] {
				"0",
				"1",
				"2",
		};

		private Settings mSettings;

		private ListPreference mTransportPreference;
		private EditTextPreference mControlPortPreference;
		private ListPreference mAudioSourcePreference;
		private ListPreference mThemePreference;
		private CheckBoxPreference mKeepScreenDimPreference;
		private Preference mAdPreference;


		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			mSettings = Settings.getInstance( getActivity() );

			addPreferencesFromResource(R.xml.settings);

			mTransportPreference = (ListPreference) findPreference( KEY_TRANSPORT );
			// Transport names serve as both labels and values; Settings stores the position of the
			// chosen name, not the name itself.
			String[] transportModes = getResources().getStringArray(R.array.transportNames);
			mTransportPreference.setEntries( transportModes );
			mTransportPreference.setEntryValues( transportModes );
			mTransportPreference.setOnPreferenceChangeListener(this);

			mControlPortPreference = (EditTextPreference) findPreference( KEY_CONTROL_PORT );
			// Limits the keyboard to digits, but parsing can still fail, for example on empty
			// text, and onPreferenceChange then rejects the edit.
			mControlPortPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			mControlPortPreference.setOnPreferenceChangeListener(this);

			mAudioSourcePreference = (ListPreference) findPreference( KEY_AUDIO_SOURCE ); {
				final String[] audioSourceNames = getResources().getStringArray( R.array.audioSources );
				mAudioSourcePreference.setEntries( audioSourceNames );
				CharSequence values[] = new CharSequence[AUDIO_SOURCE_IDS.length];
				for( int i=0; i<AUDIO_SOURCE_IDS.length; ++i ) {
					// Each value is the decimal text of the constant, which onPreferenceChange
					// turns back into an int with Integer.parseInt.
					values[i] = "" + AUDIO_SOURCE_IDS[i];
				}
				mAudioSourcePreference.setEntryValues( values );
			}
			mAudioSourcePreference.setOnPreferenceChangeListener(this);

			mThemePreference = (ListPreference) findPreference( KEY_THEME ); {
				mThemePreference.setEntries( getResources().getStringArray( R.array.themes ) );
				mThemePreference.setEntryValues( THEME_VALUES );
			}
			mThemePreference.setOnPreferenceChangeListener( this );

			mKeepScreenDimPreference = (CheckBoxPreference) findPreference( KEY_KEEP_SCREEN_DIM );
			mKeepScreenDimPreference.setChecked( mSettings.shouldKeepScreenDim() );
			mKeepScreenDimPreference.setOnPreferenceChangeListener( this );

			mAdPreference = findPreference( KEY_AD_PERSONALIZED );
			mAdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Fragment.getContext exists only from API 23, so older devices pass the
						// activity instead; any exception is printed and the click still counts as
						// handled.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							AdConsole.getInstance(getContext()).collectConsent();
						} else {
							AdConsole.getInstance(getActivity()).collectConsent();
						}
						// Refreshes right after the consent call returns, so the ad summary is
						// recomputed from Settings.
						updateFromData();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});

			updateFromData();
		}

		@Override
		public void onResume()
		{
			super.onResume();
			updateFromData();
		}

		/**
		 * Pushes Settings into the widgets. Transport mode and theme are used directly as array
		 * indices, so they must lie within their entries arrays or this throws. The audio source
		 * is instead searched for and falls back to entry 0.
		 */
		private void updateFromData()
		{
			int index = 0;

			CharSequence[] entries = mTransportPreference.getEntries();
			mTransportPreference.setSummary( entries[mSettings.getTransportMode()] );
			mTransportPreference.setValueIndex(mSettings.getTransportMode());

			{
				// The control port is shown both in the edit box and as the summary.
				CharSequence s = "" + mSettings.getControlPort();
				mControlPortPreference.setText( s.toString() );
				mControlPortPreference.setSummary( s );
			}

			{
				final int audioSource = mSettings.getAudioSource();
				index = 0;
				// Example: a stored AudioSource.VOICE_RECOGNITION matches position 3, so entry 3
				// is shown and selected; a value not in the array leaves index 0, DEFAULT.
				for( int i=0; i<AUDIO_SOURCE_IDS.length; ++i ) {
					if( AUDIO_SOURCE_IDS[i] == audioSource ) {
						index = i;
						break;
					}
				}
				entries = mAudioSourcePreference.getEntries();
				mAudioSourcePreference.setSummary( entries[index] );
				mAudioSourcePreference.setValueIndex( index );
			}

			{
				final int theme = mSettings.getTheme();
				entries = mThemePreference.getEntries();
				// Example: theme 2 selects entries[2], the label paired with THEME_VALUES "2".
				mThemePreference.setSummary( entries[ theme ] );
				mThemePreference.setValueIndex( theme );
			}

			mKeepScreenDimPreference.setChecked(mSettings.shouldKeepScreenDim());

			AdConsole adConsole = AdConsole.getInstance(getActivity());
			// The ad choice is editable only when the request is located in the EEA and there is
			// no valid subscription; ad type 2 gives the non-personalized label, any other type
			// the personalized one.
			if (adConsole.isRequestLocationInEea() && !mSettings.isSubscriptionValid()) {
				mAdPreference.setEnabled(true);
				mAdPreference.setSummary(mSettings.getAdType() == 2
						? getString(R.string.ad_type_non_personalized)
						: getString(R.string.ad_type_personalized));
			} else {
				mAdPreference.setEnabled(false);
				// Outside the EEA with no valid subscription, the preference is disabled and its
				// summary is left as it was.
				if (mSettings.isSubscriptionValid()) {
					mAdPreference.setSummary(getString(R.string.ad_type_none));
				}
			}
		}

		/**
		 * Returning true lets the preference keep newValue; only a control port that fails to
		 * parse returns false, which rejects the edit.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			String key = preference.getKey();

			if( key.equals(KEY_TRANSPORT) ) {
				CharSequence transportValues[] = mTransportPreference.getEntries();
				for( int i=0; i<transportValues.length; ++i ) {
					// newValue is the chosen name string; its position becomes the stored mode,
					// and if no entry matches, the mode is left unchanged.
					if( newValue.equals(transportValues[i])) {
						mSettings.setTransportMode( i );
						break;
					}
				}
			} else if( key.equals(KEY_AUTOMUTE) ) {
				mSettings.setAutoMuteEnabled( (Boolean)newValue );
			} else if( key.equals(KEY_CONTROL_PORT) ) {
				int controlPort = 0;
				try {
					// Reads the edit box text rather than newValue; "8000" stores 8000, while
					// empty text or a number outside int range throws and is rejected.
					String s = mControlPortPreference.getEditText().getText().toString();
					controlPort = Integer.parseInt( s, 10 );
					mSettings.setControlPort(controlPort);
				} catch( NumberFormatException e ) {
					Log.e(TAG, e.toString());
					return false;
				}
			} else if( key.equals( KEY_AUDIO_SOURCE ) ) {
				try {
					// Unparseable text is ignored, and the change is still accepted.
					int audioSource = Integer.parseInt( (String) newValue );
					mSettings.setAudioSource(audioSource);
				} catch( NumberFormatException e ) {
				}
			} else if( key.equals( KEY_THEME ) ) {
				// No guard is needed here because the values come only from THEME_VALUES, whose
				// three strings all parse; the theme is also passed to Utils.setTheme.
				int theme = Integer.parseInt( (String)newValue );
				mSettings.setTheme(theme);
				Utils.setTheme(theme);
			} else if ( key.equals(KEY_KEEP_SCREEN_DIM) ) {
				mSettings.setKeepScreenDim( (Boolean)newValue );
			}

			// Refreshes the summaries from the values just written to Settings.
			updateFromData();

			return true;
		}
	}
}
