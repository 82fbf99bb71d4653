/*
 * Handles a dialog button in one of two ways set by kind. With kind 0 it opens the link text
 * through a view intent and then clears the activity's load state; with any other kind it runs a
 * pending playback action and drops the activity's resume prompt.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.download.PlaylistPlayer;

import com.miteto.iblink.ContentLoadingActivity;
import com.miteto.iblink.PlaybackActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LinkOrStopDialogListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object link;
    public final ContentLoadingActivity activity;

    /**
     * link must be a String for kind 0, and a PendingAction paired with a PlaybackActivity for any
     * other kind.
     */
    public LinkOrStopDialogListener(Object object, ContentLoadingActivity contentLoadingActivity, int n) {
        this.kind = n;
        this.link = object;
        this.activity = contentLoadingActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ContentLoadingActivity contentLoadingActivity = this.activity;
        Object object = this.link;
        switch (this.kind) {
            default: {
                PlaylistPlayer.PendingAction pendingAction = (PlaylistPlayer.PendingAction)object;
                PlaybackActivity playbackActivity = (PlaybackActivity)contentLoadingActivity;
                Intrinsics.checkNotNullParameter(playbackActivity, "this$0");
                pendingAction.execute();
                playbackActivity.resumePrompt = null;
                return;
            }
            case 0: 
        }
        String string = (String)object;
        Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
        // If no app handles the view intent, startActivity throws ActivityNotFoundException and
        // clearLoadState is not reached.
        contentLoadingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(string)));
        contentLoadingActivity.clearLoadState();
    }
}
