/*
 * Handles a text field's keyboard action, picked by action: 0 sends the chat message typed in a
 * ChatActivity, and any other value submits the LoginActivity form on the done action. The
 * returned boolean tells the framework whether the action was consumed.
 */
package app.billing;

import android.view.KeyEvent;
import android.widget.TextView;

import com.miteto.iblink.ChatActivity;
import com.miteto.iblink.LoginActivity;

import runtime.Checks;

import androidx.appcompat.app.AppCompatActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int action;
    public final AppCompatActivity host;

    public EditorActionListener(AppCompatActivity baseScreen, int action) {
        this.action = action;
        this.host = baseScreen;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        int which = this.action;
        AppCompatActivity baseScreen = this.host;
        switch (which) {
            case 0: {
                ChatActivity chatActivity = (ChatActivity) baseScreen;
                Checks.checkParameter(chatActivity, "this$0");
                String str = chatActivity.messageEdit.getText().toString();
                // An empty field returns false and leaves the event to default handling; only
                // exact emptiness is caught, so whitespace-only text is sent.
                if (Checks.areEqual(str, "")) {
                    return false;
                }
                chatActivity.chatRoom.sendMessage(str);
                // The field is cleared only after sendMessage returns.
                chatActivity.messageEdit.setText("");
                return true;
            }
            default: {
                LoginActivity loginActivity = (LoginActivity) baseScreen;
                Checks.checkParameter(loginActivity, "this$0");
                // 6 is the "done" IME action.
                if (actionId != 6) {
                    // Other actions, such as next, fall through to the default handling.
                    return false;
                }
                loginActivity.performLogin();
                return true;
            }
        }
    }
}
