/*
 * Makes the chat service leave its room when audio focus is lost, whether for a short time or for
 * good; gains, and losses that allow ducking, do nothing.
 */
package app.billing;

import android.media.AudioManager;

import com.miteto.iblink.ChatService;

import kotlin.jvm.internal.Intrinsics;

public final class ChatAudioFocusListener
implements AudioManager.OnAudioFocusChangeListener {
    public final ChatService service;

    public ChatAudioFocusListener(ChatService chatService) {
        this.service = chatService;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        ChatService chatService = this.service;
        Intrinsics.checkNotNullParameter(chatService, "this$0");
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            chatService.leaveRoom();
        }
    }
}
