/*
 * Implements hold-to-talk on the chat screen when the room is open and not in speaking mode:
 * touching starts transmission and releasing stops it, each with its own sound cue.
 */
package app.billing;

import android.view.MotionEvent;
import android.view.View;

import app.chat.ChatRoom;

import com.miteto.iblink.ChatActivity;
import com.miteto.iblink.R;

import runtime.Checks;

public final class ChatPushToTalkListener implements View.OnTouchListener {
    public final ChatActivity activity;

    public ChatPushToTalkListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ChatActivity chatActivity = this.activity;
        Checks.checkParameter(chatActivity, "this$0");
        // Releasing the touch, or the system cancelling it, stops talking; any other touch starts it.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ChatRoom chatRoom = chatActivity.chatRoom;
            // Stops only while transmitting, so a release after a refused start plays no stop
            // sound.
            if ((chatRoom != null && chatRoom.isOpen()) && !chatActivity.chatRoom.isSpeaking() && chatActivity.chatRoom.isTransmitting()) {
                chatActivity.chatRoom.stopTransmitting();
                chatActivity.playSound(R.raw.chat_stop_talking);
            }
        } else {
            ChatRoom chatRoom = chatActivity.chatRoom;
            // Every event other than up or cancel reaches here, including each ACTION_MOVE while
            // the finger is held; the not-transmitting check lets only the first one start
            // transmission and play the cue.
            if ((chatRoom != null && chatRoom.isOpen()) && !chatActivity.chatRoom.isSpeaking() && !chatActivity.chatRoom.isTransmitting()) {
                chatActivity.chatRoom.startTransmitting();
                chatActivity.playSound(R.raw.chat_start_talking);
            }
        }
        // Returning true consumes the whole gesture, so the view keeps receiving the move and up
        // events.
        return true;
    }
}
