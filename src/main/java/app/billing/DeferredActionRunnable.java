/*
 * Runs one deferred call on a content-loading activity, chosen by kind. Kinds 0 and 1 load the
 * payload as a media item, and any other kind starts a voice chat with the payload as room
 * settings. The boolean is passed through as the second argument in both cases.
 */
package app.billing;

import java.io.Serializable;

import app.download.MediaItem;

import app.chat.ChatRoom;

import com.miteto.iblink.ContentLoadingActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredActionRunnable
implements Runnable {
    public final int kind;
    public final ContentLoadingActivity activity;
    public final Serializable payload;
    public final boolean waitForPurchaseCheck;

    /**
     * The int argument comes last but sets kind, and the payload's type must match it, or run
     * fails with a ClassCastException.
     */
    public DeferredActionRunnable(ContentLoadingActivity contentLoadingActivity, Serializable serializable, boolean bl, int n) {
        this.kind = n;
        this.activity = contentLoadingActivity;
        this.payload = serializable;
        this.waitForPurchaseCheck = bl;
    }

    @Override
    public final void run() {
        boolean bl = this.waitForPurchaseCheck;
        ContentLoadingActivity contentLoadingActivity = this.activity;
        Serializable serializable = this.payload;
        switch (this.kind) {
            default: {
                ChatRoom.ChatRoomSettings parameters = (ChatRoom.ChatRoomSettings)serializable;
                Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
                Intrinsics.checkNotNullParameter(parameters, "$parameters");
                contentLoadingActivity.startVoiceChat(parameters, bl);
                return;
            } 
            case 1: {
                MediaItem mediaItem = (MediaItem)serializable;
                Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
                Intrinsics.checkNotNullParameter(mediaItem, "$link");
                contentLoadingActivity.loadContent(mediaItem, bl);
                return;
            } 
            // Case 0 leaves the switch and runs the load after it, so it does the same as case 1.
            case 0: 
        }
        MediaItem mediaItem = (MediaItem)serializable;
        Intrinsics.checkNotNullParameter(contentLoadingActivity, "this$0");
        Intrinsics.checkNotNullParameter(mediaItem, "$link");
        contentLoadingActivity.loadContent(mediaItem, bl);
    }
}
