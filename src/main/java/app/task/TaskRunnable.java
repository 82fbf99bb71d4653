/*
 * Holds a result code and data until run, then passes both unchanged to the target's
 * onResultReceived.
 */
package app.task;

import androidx.profileinstaller.ProfileInstaller;

import java.io.Serializable;

/**
 * Reports a profile-install result to the target, a ProfileInstaller.DiagnosticsCallback. A target of
 * the wrong type throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final int code;
    public final Object data;

    /**
     * Argument order is code, kind, target, data; code and kind are both ints, so swapping them
     * compiles but reports the wrong code.
     */
    public TaskRunnable(final int code, final int kind, final Object target, final Serializable data) {
        super();
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.data = data;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Object data = this.data;
        final int code = this.code;
        final Object target = this.target;
        // kind does not change the outcome: both branches cast target and call onResultReceived
        // with the same code and data.
        switch (kind) {
            case 0: {
                final ProfileInstaller.DiagnosticsCallback dispatcher = (ProfileInstaller.DiagnosticsCallback) target;
                dispatcher.onResultReceived(code, data);
                return;
            }
            default: {
                final ProfileInstaller.DiagnosticsCallback dispatcher = (ProfileInstaller.DiagnosticsCallback) target;
                dispatcher.onResultReceived(code, data);
                return;
            }
        }
    }
}
