/*
 * Seek bar listener with two modes. In mode 0 the target is MainFragment, and a user drag on the
 * volume bar stores each progress value into AppSettings. In any other mode the target is a
 * SeekBarPreference. Y is set true on touch start and false on touch stop. While the bar moves,
 * progress + V is either only written to the TextView a0 or committed through y(value, false) when
 * it differs from U.
 */
package app.voice.control;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;

import com.wo.voice2.R;
import com.wo.voice2.ui.MainFragment;

import app.voice.AppSettings;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    public final Object target;
    public final int mode;

    public SliderChangeListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                // Programmatic progress changes are ignored; only user moves change the volume.
                if (fromUser) {
                    MainFragment fragment = (MainFragment) target;
                    // Volume changes are always applied without asking for confirmation
                    boolean confirmed = true;
                    if (confirmed) {
                        AppSettings settings = fragment.settings;
                        int oldVolume = settings.volume;
                        // The raw progress is stored, so every step of a drag writes preferences
                        // and calls notifyChanged(4), not only the release.
                        settings.volume = progress;
                        SharedPreferences.Editor editor = settings.preferences.edit();
                        editor.putInt("volume", settings.volume);
                        editor.apply();
                        settings.notifyChanged(4);
                    }
                }
                break;
            default:
                SeekBarPreference preference = (SeekBarPreference) target;
                // The text-only path runs when the change is not from the user, or when Y is true
                // and d0 false; otherwise the value is committed. E.g. a user move with Y false
                // commits.
                if (!fromUser || (!preference.d0 && preference.Y)) {
                    // We don't want to update live value while the user still has their
                    // finger on screen
                    int value = progress + preference.V;
                    TextView monitorBox = preference.a0;
                    if (monitorBox != null) {
                        monitorBox.setText(String.valueOf(value));
                    }
                }
                else {
                    // E.g. progress 5 with V 10 gives 15, which is passed to y only if U is not
                    // already 15.
                    int newProgress = seekBar.getProgress() + preference.V;

                    if (newProgress != preference.U) {
                        preference.y(newProgress, false);
                    }
                }
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                break;
            default:
                ((SeekBarPreference) target).Y = true;
                break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                MainFragment fragment = (MainFragment) target;
                boolean confirmed = true;
                if (!confirmed) {
                    ((SeekBar) fragment.binding.volumeBar).setProgress(fragment.settings.volume);
                    new AlertDialog.Builder(fragment.k())
                            .setTitle(R.string.dialogTitle)
                            .setMessage(R.string.dialogMessage)
                            .setPositiveButton(R.string.yes, new VolumeDialogListener(this, 0))
                            .setNeutralButton(R.string.dontShow, new VolumeDialogListener(this, 1))
                            .setNegativeButton(android.R.string.no, new DialogClickListener(2))
                            .show();
                }
                break;
            default:
                SeekBarPreference preference = (SeekBarPreference) target;
                // Y is cleared first, then the final position is committed once here as progress +
                // V, unless it equals U.
                preference.Y = false;
                if (seekBar.getProgress() + preference.V == preference.U) {
                    return;
                }
                int newProgress = seekBar.getProgress() + preference.V;

                if (newProgress != preference.U) {
                    preference.y(newProgress, false);
                }
                break;
        }
    }

    private void resetBar(SeekBar seekBar) {
    }
}
