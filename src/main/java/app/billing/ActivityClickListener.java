/*
 * Routes a click to one of four activity behaviours, picked by action at construction and applied
 * to host cast to the matching activity type. 0 starts chat transmission on a ChatActivity, 1
 * finishes a DownloadActivity, 2 opens a web page from a LoginActivity, and every other value adds
 * the current playlist item as a preset on a PlaybackActivity. The action must agree with the
 * host's real class, or the cast throws ClassCastException.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.download.DownloadStore;
import app.download.ItemList;
import app.download.MediaItem;
import app.download.PresetManager;

import app.chat.ChatRoom;

import com.miteto.iblink.ChatActivity;
import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.LoginActivity;
import com.miteto.iblink.PlaybackActivity;

import runtime.Checks;

import androidx.appcompat.app.AppCompatActivity;


public final class ActivityClickListener implements View.OnClickListener {
    public final int action;
    public final AppCompatActivity host;

    public ActivityClickListener(AppCompatActivity baseScreen, int action) {
        this.action = action;
        this.host = baseScreen;
    }

    @Override
    public final void onClick(View view) {
        AppCompatActivity baseScreen = this.host;
        switch (this.action) {
            case 0: {
                ChatActivity chatActivity = (ChatActivity) baseScreen;
                Checks.checkParameter(chatActivity, "this$0");
                ChatRoom chatRoom = chatActivity.chatRoom;
                // Acts only when the room is open, in speaking mode and not yet transmitting, so a
                // repeated click does nothing; updateButtons then refreshes the chat controls.
                if ((chatRoom != null && chatRoom.isOpen()) && chatActivity.chatRoom.isSpeaking() && !chatActivity.chatRoom.isTransmitting()) {
                    chatActivity.chatRoom.startTransmitting();
                    chatActivity.updateButtons();
                }
                return;
            }
            case 1: {
                Activity activity = (DownloadActivity) baseScreen;
                Checks.checkParameter(activity, "this$0");
                activity.finish();
                return;
            }
            case 2: {
                Context context = (LoginActivity) baseScreen;
                Checks.checkParameter(context, "this$0");
                // Opens the forgotten-login page in a browser.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://secure.example/user/forgot_login_info.html")));
                return;
            }
            default: {
                PlaybackActivity playbackActivity = (PlaybackActivity) baseScreen;
                Checks.checkParameter(playbackActivity, "this$0");
                PresetManager presetManager = playbackActivity.presetStore;
                Checks.checkNotNull(presetManager);
                ItemList itemList = playbackActivity.playlist;
                Checks.checkNotNull(itemList);
                DownloadStore downloadStore = presetManager.store;
                MediaItem mediaItem = itemList.item;
                // The item goes into the download store on every click, but becomes a preset only
                // when presetManager reports idle.
                downloadStore.add(mediaItem);
                if (presetManager.isIdle()) {
                    presetManager.addPreset(mediaItem);
                }
                // The buttons swap whether or not addPreset ran: add is hidden and remove is
                // shown.
                View addButton = playbackActivity.addPresetButton;
                Checks.checkNotNull(addButton);
                addButton.setVisibility(View.GONE);
                View removeButton = playbackActivity.removePresetButton;
                Checks.checkNotNull(removeButton);
                removeButton.setVisibility(View.VISIBLE);
                return;
            }
        }
    }
}
