/*
 * Holds a resume point that PlaylistPlayer.seekToPosition offered but did not apply, until a state
 * listener decides what to do with it. Every action first clears the owner's pendingAction, so the
 * offer can be acted on once. The three choices are to resume at the stored position, to start the
 * item from 0, or to stop the player.
 */
package app.download;

public final class PendingSeek implements PlaylistPlayer.PendingAction {
    public final int index;
    public final int position;
    public final int duration;
    public final PlaylistPlayer owner;

    public PendingSeek(int index, int position, int duration, PlaylistPlayer owner) {
        this.index = index;
        this.position = position;
        this.duration = duration;
        this.owner = owner;
    }

    @Override
    public void execute() {
        owner.pendingAction = null;
        // playItem resets the saved index and position and sets the current index before preparing
        // the player.
        owner.playItem(index, position);
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void cancel() {
        owner.pendingAction = null;
        // stopPlayer also cancels any load or key tasks and timers and notifies state listeners.
        owner.stopPlayer();
    }

    @Override
    public void executeFromStart() {
        owner.pendingAction = null;
        owner.playItem(index, 0);
    }

    @Override
    public int getIndex() {
        return index;
    }
}
