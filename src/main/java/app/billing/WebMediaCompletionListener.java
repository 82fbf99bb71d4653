/*
 * Handles the end of a WebActivity sound, picked by action. 0 runs when message playback ends: it
 * releases the player, refreshes the buttons, disables the full-duplex session and gives up audio
 * focus. Any other value runs when the start cue ends and begins a voice recording: it takes
 * focus, enables the duplex session, stops any earlier recording, builds a 44100 Hz mono 16-bit
 * AudioRecord and a 64 kbit/s AAC LC encoder, starts both and launches the recorder's read and
 * encode threads.
 */
package app.billing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import app.audio.FullDuplexAudioManager;

import com.miteto.iblink.WebActivity;

import runtime.Checks;

import java.io.IOException;

public final class WebMediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int action;
    public final WebActivity activity;

    public WebMediaCompletionListener(WebActivity webActivity, int action) {
        this.action = action;
        this.activity = webActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.action) {
            case 0: {
                WebActivity webActivity = this.activity;
                Checks.checkParameter(webActivity, "this$0");
                MediaPlayer player = webActivity.playbackPlayer;
                Checks.checkNotNull(player);
                player.release();
                webActivity.playbackPlayer = null;
                // playbackPlayer is already null when updateButtons runs.
                webActivity.updateButtons();
                FullDuplexAudioManager fullDuplexAudioManager = webActivity.audioSession;
                Checks.checkNotNull(fullDuplexAudioManager);
                fullDuplexAudioManager.disable();
                AudioManager audioManager = webActivity.audioManager;
                if (audioManager != null) {
                    // abandonAudioFocus is given the same listener object used when focus was
                    // requested, which identifies the request to drop.
                    audioManager.abandonAudioFocus(webActivity.audioFocusListener);
                    return;
                }
                return;
            }
            default: {
                // The start cue has finished: begin recording the voice message.
                WebActivity webActivity = this.activity;
                Checks.checkParameter(webActivity, "this$0");
                MediaPlayer player = webActivity.startCuePlayer;
                Checks.checkNotNull(player);
                player.release();
                webActivity.startCuePlayer = null;
                AudioManager audioManager = webActivity.audioManager;
                if (audioManager != null) {
                    // Requests permanent focus on the voice-call stream before recording starts.
                    audioManager.requestAudioFocus(webActivity.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                }
                FullDuplexAudioManager fullDuplexAudioManager = webActivity.audioSession;
                Checks.checkNotNull(fullDuplexAudioManager);
                // Only an inactive session is activated and switched to duplex, so a second
                // recording does not enter duplex mode again.
                if (!fullDuplexAudioManager.getAudioSessionActive()) {
                    fullDuplexAudioManager.setAudioSessionActive(true);
                    fullDuplexAudioManager.enterDuplexMode();
                }
                AacRecorder aacRecorder = webActivity.voiceMessage;
                Checks.checkNotNull(aacRecorder);
                // Ends a recording still in progress before the recorder's fields are replaced;
                // with no AudioRecord set, stop returns at once.
                aacRecorder.stop();
                // The buffer is twice the minimum.
                int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
                // 44100 Hz, mono and 16-bit must match AacRecorder, whose timestamps assume two
                // bytes per sample at 44100 Hz and whose ADTS header encodes 44100 Hz mono.
                aacRecorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                try {
                    // An IOException when no encoder of this type can be created is rethrown
                    // unchecked, after the AudioRecord has already been built.
                    aacRecorder.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    MediaFormat mediaFormat = new MediaFormat();
                    mediaFormat.setString("mime", "audio/mp4a-latm");
                    mediaFormat.setInteger("bitrate", 64000);
                    mediaFormat.setInteger("channel-count", 1);
                    mediaFormat.setInteger("sample-rate", 44100);
                    mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    // 1764 bytes is 20 ms of 44100 Hz 16-bit mono (882 samples × 2 bytes), the
                    // same size as the chunk readLoop reads.
                    mediaFormat.setInteger("max-input-size", 1764);
                    MediaCodec mediaCodec = aacRecorder.codec;
                    Checks.checkNotNull(mediaCodec);
                    // The codec must be configured before start().
                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    AudioRecord audioRecord = aacRecorder.audioRecord;
                    Checks.checkNotNull(audioRecord);
                    // Capture starts before the threads launch, so readLoop's recording-state
                    // check passes on its first test.
                    audioRecord.startRecording();
                    mediaCodec.start();
                    // Set before the threads start so encodeLoop's while loop does not exit at
                    // once.
                    aacRecorder.recording = true;
                    // The legacy getInputBuffers and getOutputBuffers are valid only after start,
                    // so they are fetched here.
                    aacRecorder.inputBuffers = mediaCodec.getInputBuffers();
                    aacRecorder.outputBuffers = mediaCodec.getOutputBuffers();
                    aacRecorder.readThread = new Thread(aacRecorder::readLoop);
                    aacRecorder.encodeThread = new Thread(aacRecorder::encodeLoop);
                    // The threads are created and started last, once every field their loops read
                    // has been set.
                    aacRecorder.readThread.start();
                    aacRecorder.encodeThread.start();
                    return;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
