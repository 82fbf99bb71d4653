/*
 * Handles two chat-screen clicks picked by action: 0 stops an active transmission in speaking mode
 * and refreshes the buttons; any other value moves focus to the message field and, 100 ms later,
 * posts a DispatchRunnable built with that field.
 */
package app.billing;

import android.view.View;

import app.tasks.DispatchRunnable;

import app.chat.ChatRoom;

import com.miteto.iblink.ChatActivity;

import runtime.Checks;

public final class ChatActionClickListener implements View.OnClickListener {
    public final int action;
    public final ChatActivity activity;

    public ChatActionClickListener(ChatActivity chatActivity, int action) {
        this.action = action;
        this.activity = chatActivity;
    }

    @Override
    public final void onClick(View view) {
        int which = this.action;
        ChatActivity chatActivity = this.activity;
        switch (which) {
            case 0: {
                Checks.checkParameter(chatActivity, "this$0");
                ChatRoom chatRoom = chatActivity.chatRoom;
                // Only a room that is open, in speaking mode and transmitting is stopped; in any
                // other state the click does nothing.
                if ((chatRoom != null && chatRoom.isOpen()) && chatActivity.chatRoom.isSpeaking() && chatActivity.chatRoom.isTransmitting()) {
                    chatActivity.chatRoom.stopTransmitting();
                    chatActivity.updateButtons();
                }
                break;
            }
            default: {
                Checks.checkParameter(chatActivity, "this$0");
                // The field is made focusable first, because requestFocus has no effect on a view
                // that cannot take focus.
                chatActivity.messageEdit.setFocusable(true);
                chatActivity.messageEdit.setFocusableInTouchMode(true);
                chatActivity.messageEdit.requestFocus();
                // The runnable runs on chatActivity's handler 100 ms after focus is requested.
                chatActivity.handler.postDelayed(new DispatchRunnable(2, chatActivity, chatActivity.messageEdit), 100L);
                break;
            }
        }
    }
}
