package app.billing;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import runtime.Checks;

/**
 * Records microphone audio and encodes it to AAC. The output file is created or truncated on
 * construction, and a failure is rethrown unchecked.
 */
public final class AacRecorder {
    public AudioRecord audioRecord;
    public MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public final FileOutputStream output;
    public final String outputPath;
    /**
     * Volatile so the reading and encoding threads see the change without locking.
     */
    public volatile boolean recording;
    public long timestampUs;
    public Thread encodeThread;
    public Thread readThread;

    public AacRecorder(String path) {
        this.outputPath = path;
        try {
            this.output = new FileOutputStream(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void stop() {
        // Does nothing when no recording has started.
        if (!(this.audioRecord != null)) {
            return;
        }
        AudioRecord audioRecord = this.audioRecord;
        Checks.checkNotNull(audioRecord);
        // Each source is stopped and its thread joined before the source is released, so no thread
        // still uses a released AudioRecord or MediaCodec.
        audioRecord.stop();
        try {
            Thread thread = this.readThread;
            Checks.checkNotNull(thread);
            thread.join();
            this.readThread = null;
            AudioRecord audioRecord2 = this.audioRecord;
            Checks.checkNotNull(audioRecord2);
            audioRecord2.release();
            this.audioRecord = null;
            // Cleared only after the read thread has ended and before the codec stops.
            this.recording = false;
            MediaCodec mediaCodec = this.codec;
            Checks.checkNotNull(mediaCodec);
            mediaCodec.stop();
            try {
                Thread thread2 = this.encodeThread;
                Checks.checkNotNull(thread2);
                thread2.join();
                MediaCodec mediaCodec2 = this.codec;
                Checks.checkNotNull(mediaCodec2);
                mediaCodec2.release();
                this.codec = null;
                this.inputBuffers = null;
                this.outputBuffers = null;
                this.encodeThread = null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
