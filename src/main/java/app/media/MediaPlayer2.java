/*
 * Abstracts a media player as int positions and durations, control calls, and completion and error
 * listeners.
 */
package app.media;

/** The player that PlaylistPlayer drives; SeroPlayMediaPlayer implements it. */
public interface MediaPlayer2 {
    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void prepareAsync();

    void start();

    void pausePlayback();

    void stop();

    void reset();

    void release();

    void seekTo(int msec);

    void setVolume(float volume);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);

    /**
     * No method here accepts a PreparedListener; only completion and error listeners can be set.
     */
    interface PreparedListener {
        void onPrepared();
    }

    interface CompletionListener {
        void onCompletion();
    }

    interface ErrorListener {
        /** what is the player's error code. */
        void onError(int what);
    }
}
