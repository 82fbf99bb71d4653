package com.miteto.apptoolkit.javaish.media;

/** A native player event, delivered to the player's listeners on the main thread. */
public final class PlayerEvent implements Runnable {
    public final SeroPlayMediaPlayer player;
    public final int what;
    public final int arg1;
    public final int arg2;
    public final Object obj;

    public PlayerEvent(SeroPlayMediaPlayer player, int what, int arg1, int arg2, Object obj) {
        this.player = player;
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }

    @Override
    public void run() {
        SeroPlayMediaPlayer.dispatchEvent(player, what, arg1, arg2);
    }
}
