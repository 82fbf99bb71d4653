/*
 * Finishes starting playback once the media player is prepared. It seeks to the requested position
 * if it is positive, marks the owner as prepared, starts playing at the owner's volume, begins
 * periodic position reports, and notifies listeners.
 */
package app.download;

import app.media.MediaPlayer2;

public final class SeekAndStartListener implements MediaPlayer2.PreparedListener {
    public final int position;
    public final PlaylistPlayer owner;

    public SeekAndStartListener(int position, PlaylistPlayer owner) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onPrepared() {
        // A position of 0 or less starts from the beginning without a seek.
        if (position > 0) {
            owner.player.seekTo(position);
        }

        // prepared is set before notifyStateChanged, so listeners calling isIdle or hasPlayback
        // see the ready player.
        owner.prepared = true;
        MediaPlayer2 wPlayer = owner.player;
        wPlayer.start();
        wPlayer = owner.player;
        wPlayer.setVolume(owner.volume);
        owner.schedulePositionReport();
        owner.notifyStateChanged();
    }
}
