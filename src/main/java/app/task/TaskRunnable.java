package app.task;

import java.io.Serializable;

/**
 * The kind picks the target type: 0 expects a b_2, and any other value expects a c_3. A target of
 * the wrong type throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final int code;
    public final Object data;

    /**
     * Code comes first and kind second, which is the reverse of the field order.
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
        switch (kind) {
            case 0: {
                final androidx.profileinstaller.b_2 dispatcher = (androidx.profileinstaller.b_2) target;
                dispatcher.b.b(code, data);
                return;
            }
            default: {
                final androidx.profileinstaller.c_2.c_3 dispatcher = (androidx.profileinstaller.c_2.c_3) target;
                dispatcher.b(code, data);
                return;
            }
        }
    }
}
