/* Stand-in for the native player library behind SeroPlayMediaPlayer (libseroplay_jni, which cannot be had here), as a Robolectric shadow. */
package stubserver;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miteto.apptoolkit.javaish.media.SeroPlayHttpDataSource;
import com.miteto.apptoolkit.javaish.media.SeroPlayHttpDataSourceFactory;
import com.miteto.apptoolkit.javaish.media.SeroPlayMediaPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The native player: it opens http(s) media through the data source the app registered
 * (HttpStreamSource) and file media from disk, reads the first MP3 frame header and the size,
 * and from those reports prepared, the duration, the position on Robolectric's clock, the
 * completion and errors. Nothing is decoded; keys are only recorded.
 */
@Implements(value = SeroPlayMediaPlayer.class, isInAndroidSdk = false)
public class ShadowSeroPlayMediaPlayer {
    static SeroPlayHttpDataSourceFactory httpSources;
    /** The keys handed to the player, as "uri keyId". */
    public static final List<String> keys = new ArrayList<>();
    static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] RATES = {44100, 48000, 32000};

    @RealObject SeroPlayMediaPlayer player;
    Object weakThis;
    public String uri;
    public float volume = 1;
    volatile int duration = -1;
    volatile boolean prepared;
    boolean playing;
    int position;
    long startedAt;
    final Handler main = new Handler(Looper.getMainLooper());
    final Runnable completion = () -> post(2, 0);

    @Implementation
    protected static void nativeInit() {
    }

    @Implementation
    protected static void registerHttpDataSourceFactory(SeroPlayHttpDataSourceFactory factory) {
        httpSources = factory;
    }

    @Implementation
    protected static void addContentKeyEncrypted(String uri, String keyId, byte[] key) {
        keys.add(uri + " " + keyId);
    }

    @Implementation
    protected static void addUserKeyEncryptedDER(String uri, String keyId, byte[] key) {
        keys.add(uri + " " + keyId);
    }

    @Implementation
    protected void nativeSetup(Object weakThis) {
        this.weakThis = weakThis;
        ReflectionHelpers.setField(player, "mNativeContext", 1L);
    }

    @Implementation
    protected void nativeSetDataSource(String uri, String[] keys, String[] values) {
        this.uri = uri;
    }

    /** Reads the media on a thread of its own, as the native player does, then reports. */
    @Implementation
    protected void prepareAsync() {
        new Thread(() -> {
            try {
                open();
                prepared = true;
                post(1, 0);
            } catch (IOException e) {
                post(100, 1);
            }
        }).start();
    }

    private void open() throws IOException {
        byte[] header = new byte[4];
        long size;
        if (uri.startsWith("file:")) {
            String path = uri.replaceFirst("^file:(//)?", "").replaceFirst("#.*$", "");
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.readFully(header);
                size = file.length();
            }
        } else {
            SeroPlayHttpDataSource source = httpSources.newHttpDataSource(uri, 0);
            if (source.connect(uri, null, null, 0) != 0) {
                throw new IOException("cannot open " + uri);
            }
            try {
                size = source.getSize();
                int read = 0;
                while (read < 4) {
                    byte[] chunk = new byte[4 - read];
                    long got = source.readAt(read, chunk, chunk.length);
                    if (got <= 0) {
                        throw new IOException("cannot read " + uri);
                    }
                    System.arraycopy(chunk, 0, header, read, (int) got);
                    read += (int) got;
                }
            } finally {
                source.disconnect();
            }
        }
        // An MPEG-1 layer III frame header: sync bits, then bit rate and sample rate indexes.
        int bitrateIndex = (header[2] >> 4) & 0xF;
        int rateIndex = (header[2] >> 2) & 0x3;
        if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xFE) != 0xFA || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            throw new IOException("not MP3 audio: " + uri);
        }
        int bitrate = BITRATES[bitrateIndex] * 1000;
        int rate = RATES[rateIndex];
        int frame = 144 * bitrate / rate;
        // A live stream has no size, and no duration.
        duration = size <= 0 ? -1 : (int) (size / frame * 1152 * 1000 / rate);
    }

    private void post(int what, int arg1) {
        ReflectionHelpers.callStaticMethod(SeroPlayMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected int getDuration() {
        return prepared ? duration : -1;
    }

    @Implementation
    protected int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        int now = position + (int) (SystemClock.uptimeMillis() - startedAt);
        return duration > 0 ? Math.min(duration, now) : now;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected void nativeStart() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (duration > 0) {
            main.postDelayed(completion, duration - position);
        }
    }

    @Implementation
    protected void nativePause() {
        position = getCurrentPosition();
        playing = false;
        main.removeCallbacks(completion);
    }

    @Implementation
    protected void seekTo(int msec) {
        boolean wasPlaying = playing;
        nativePause();
        position = msec;
        if (wasPlaying) {
            nativeStart();
        }
    }

    @Implementation
    protected void setVolume(float left, float right) {
        volume = left;
    }

    @Implementation
    protected void nativeStop() {
        nativePause();
    }

    @Implementation
    protected void nativeReset() {
        nativePause();
        position = 0;
    }

    @Implementation
    protected void nativeRelease() {
        nativeReset();
        prepared = false;
    }

    @Implementation
    protected void nativeFinalize() {
    }
}
