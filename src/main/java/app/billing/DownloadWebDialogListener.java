/*
 * Handles a dialog button for one of two screens: with kind 0 it finishes a download screen, and
 * with any other kind it clears a web screen's pending reload and refreshes its buttons.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.content.DialogInterface;


import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.WebActivity;

import kotlin.jvm.internal.Intrinsics;


public final class DownloadWebDialogListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity screen;

    /**
     * The screen must be a DownloadActivity for kind 0 and a WebActivity otherwise, or onClick
     * throws ClassCastException.
     */
    public DownloadWebDialogListener(AppCompatActivity screen, int n) {
        this.kind = n;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        AppCompatActivity screen = this.screen;
        switch (this.kind) {
            default: {
                WebActivity webActivity = (WebActivity)screen;
                Intrinsics.checkNotNullParameter(webActivity, "this$0");
                // The flag is cleared first, so updateButtons already sees it as false.
                webActivity.pendingReload = false;
                webActivity.updateButtons();
                return;
            }
            case 0: 
        }
        Activity activity = (DownloadActivity)screen;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }
}
