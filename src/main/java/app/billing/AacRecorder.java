/*
 * Records microphone audio into an AAC file with ADTS framing, using two worker threads. The
 * caller fills audioRecord, codec and the buffer arrays, starts capture and the codec, sets
 * recording, then runs readLoop on readThread and encodeLoop on encodeThread. readLoop pushes
 * 16-bit PCM into codec input buffers, and encodeLoop drains encoded frames to output. stop tears
 * this down in dependency order: it halts capture and waits for the reader before releasing the
 * AudioRecord, then clears recording, stops the codec and waits for the writer before releasing
 * the codec. The output stream is opened once in the constructor and closed when encodeLoop ends.
 */
package app.billing;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import runtime.Checks;

public final class AacRecorder {
    public AudioRecord audioRecord;
    public MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    /**
     * Opened once for the recorder's lifetime; encodeLoop closes it in its finally block.
     */
    public final FileOutputStream output;
    public final String outputPath;
    /**
     * Volatile because encodeLoop polls it on encodeThread while stop clears it from another
     * thread.
     */
    public volatile boolean recording;
    /**
     * Presentation time in microseconds for the next queued input buffer; only readLoop advances
     * it.
     */
    public long timestampUs;
    public Thread encodeThread;
    public Thread readThread;

    public AacRecorder(String path) {
        this.outputPath = path;
        try {
            // FileOutputStream truncates any existing file at path; an open failure is rethrown
            // unchecked, so construction fails outright.
            this.output = new FileOutputStream(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void stop() {
        // A recorder that was never started, or is already stopped, has no AudioRecord, so
        // repeated calls return here.
        if (!(this.audioRecord != null)) {
            return;
        }
        AudioRecord audioRecord = this.audioRecord;
        Checks.checkNotNull(audioRecord);
        // Stopping capture changes the recording state, which is what ends readLoop's while loop.
        audioRecord.stop();
        try {
            Thread thread = this.readThread;
            Checks.checkNotNull(thread);
            // Waiting for readLoop first means it never reads from a released AudioRecord or
            // queues into the codec after the codec is stopped below.
            thread.join();
            this.readThread = null;
            audioRecord.release();
            this.audioRecord = null;
            // Clearing the flag ends encodeLoop's loop at its next check, after at most one 10 ms
            // dequeue wait.
            this.recording = false;
            MediaCodec mediaCodec = this.codec;
            Checks.checkNotNull(mediaCodec);
            // encodeLoop catches the IllegalStateException that calls on a stopped codec raise and
            // leaves its loop.
            mediaCodec.stop();
            try {
                Thread encodeThread = this.encodeThread;
                Checks.checkNotNull(encodeThread);
                // The writer must be finished, and the file closed by its finally block, before
                // the codec and its buffer arrays are released.
                encodeThread.join();
                mediaCodec.release();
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

    /**
     * Feeds microphone PCM to the encoder, at most 1764 bytes (20 ms) per input buffer, until the
     * recording is stopped.
     */
    public final void readLoop() {
        // Matches the 1764-byte max-input-size the encoder is configured with, so one read fits
        // one input buffer.
        byte[] pcm = new byte[1764];
        while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            int read = audioRecord.read(pcm, 0, pcm.length);
            // A negative count is an AudioRecord error code and zero means nothing was read;
            // either ends the loop.
            if (read <= 0) {
                break;
            }
            // Waits up to 10 ms (10000 µs) for a free input buffer; on timeout the chunk just read
            // is discarded and timestampUs does not advance for it.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            buffer.put(pcm, 0, read);
            // Example: a full 1764-byte read is 882 samples, so the timestamp advances by 882 *
            // 1000000 / 44100 = 20000 µs; integer division drops any remainder.
            codec.queueInputBuffer(index, 0, read, timestampUs, 0);
            // Two bytes per mono sample at 44100 samples a second.
            timestampUs += read / 2 * 1000000L / 44100;
        }
    }

    /**
     * Writes each encoded frame to the file with its 7-byte ADTS header (AAC LC, 44100 Hz, mono)
     * while recording, and closes the file at the end.
     */
    public final void encodeLoop() {
        // Reused for every dequeue; the codec fills in the offset, size and flags of the returned
        // buffer.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (recording) {
                try {
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    // The codec can swap its output buffer array, so the new array replaces
                    // outputBuffers before later indexes use it; other negative codes, such as a
                    // timeout or a format change, are ignored.
                    if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    } else if (index >= 0) {
                        // Codec-config buffers carry setup data rather than audio, and empty
                        // buffers carry nothing; both are released without writing.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            // The ADTS frame length counts the 7 header bytes as well as the
                            // payload, since no CRC is written.
                            int length = info.size + 7;
                            byte[] frame = new byte[length];
                            // Bytes 0 and 1 hold the 12-bit sync word, MPEG-4, layer 0 and
                            // protection absent.
                            frame[0] = (byte) 0xFF;
                            frame[1] = (byte) 0xF1;
                            // Profile LC (2 - 1), sampling index 4 (44100 Hz), channel configuration 1.
                            frame[2] = (byte) ((1 << 6) | (4 << 2));
                            // The 13-bit frame length is split: 2 high bits here, 8 in byte 4, 3
                            // low bits in byte 5; bit 6 is the low bit of channel configuration 1.
                            // Example: size 200 gives length 207, so byte 3 is 0x40, byte 4 is 207
                            // >> 3 = 25 and byte 5 is (7 << 5) | 0x1F = 0xFF.
                            frame[3] = (byte) ((1 << 6) | (length >> 11));
                            frame[4] = (byte) ((length & 0x7FF) >> 3);
                            // 0x1F here and 0xFC in byte 6 set the 11-bit buffer-fullness field to
                            // all ones and the final two bits to zero, meaning one raw data block.
                            frame[5] = (byte) (((length & 7) << 5) | 0x1F);
                            frame[6] = (byte) 0xFC;
                            ByteBuffer buffer = outputBuffers[index];
                            // Copies info.size payload bytes, starting at info.offset, into the
                            // frame right after the header.
                            buffer.position(info.offset);
                            buffer.get(frame, 7, info.size);
                            output.write(frame);
                        }
                        // Every dequeued buffer goes back to the codec, written or not, or the
                        // codec would run out of output buffers.
                        codec.releaseOutputBuffer(index, false);
                    }
                } catch (IllegalStateException e) {
                    // stop() stopped the codec.
                    break;
                }
            }
        } catch (IOException e) {
            // A failed write ends the thread with an unchecked exception, after the finally block
            // has closed the file.
            throw new RuntimeException(e);
        } finally {
            try {
                // Closing on the writer's own thread means the file is closed however the loop
                // ends: by stop, by a codec error or by a write error.
                output.close();
            } catch (IOException ignored) {
            }
        }
    }
}
