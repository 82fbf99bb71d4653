/*
 * Adapts a Runnable to a Choreographer frame callback: each doFrame call runs the action and
 * ignores the frame time.
 */
package app.task;

import android.view.Choreographer;

public final class FrameRunner implements Choreographer.FrameCallback {

    public final Runnable action;

    public FrameRunner(final Runnable action) {
        super();
        this.action = action;
    }

    @Override
    public final void doFrame(final long frameTimeNanos) {
        action.run();
    }
}
