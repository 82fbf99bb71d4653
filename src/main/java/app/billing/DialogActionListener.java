/*
 * Answers a dialog button by clearing the activity's load state; all three branches make the same
 * call, so neither kind nor the button index changes what happens.
 */
package app.billing;

import android.content.DialogInterface;

import com.miteto.iblink.ContentLoadingActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DialogActionListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final ContentLoadingActivity activity;

    public DialogActionListener(ContentLoadingActivity contentLoadingActivity, int n) {
        this.kind = n;
        this.activity = contentLoadingActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ContentLoadingActivity contentLoadingActivity = this.activity;
        switch (this.kind) {
            // default covers every kind other than 0 and 1, so any int passed to the constructor
            // is accepted and still reaches clearLoadState.
            default: {
                Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
                contentLoadingActivity.clearLoadState();
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
                contentLoadingActivity.clearLoadState();
                return;
            }
            case 0: {
                Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
                contentLoadingActivity.clearLoadState();
                return;
            }
        }
    }
}
