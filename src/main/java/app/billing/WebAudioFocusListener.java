/*
 * Stops the WebActivity's recording when audio focus is lost; a duckable transient loss and any
 * focus gain leave the recording running.
 */
package app.billing;

import android.media.AudioManager;

import com.miteto.iblink.WebActivity;

import runtime.Checks;

public final class WebAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final WebActivity activity;

    public WebAudioFocusListener(WebActivity webActivity) {
        this.activity = webActivity;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        WebActivity webActivity = this.activity;
        Checks.checkParameter(webActivity, "this$0");
        // Stop on transient or permanent focus loss.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            webActivity.stopRecording();
        }
    }
}
