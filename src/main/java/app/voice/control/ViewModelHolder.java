/*
 * Wraps a VoiceViewModel; VoiceViewModel registers this holder in the settings listeners.
 */
package app.voice.control;

public final class ViewModelHolder {

    public final VoiceViewModel viewModel;

    public ViewModelHolder(VoiceViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
