/*
 * Saves the announce-come-and-go switch to the chat activity's preferences under the key
 * announceComeAndGo whenever the switch is clicked.
 */
package app.billing;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

import com.miteto.iblink.ChatActivity;

import runtime.Checks;

public final class AnnounceComeAndGoClickListener implements View.OnClickListener {
    public final ChatActivity activity;
    public final Switch announceSwitch;

    public AnnounceComeAndGoClickListener(ChatActivity chatActivity, Switch switchView) {
        this.activity = chatActivity;
        this.announceSwitch = switchView;
    }

    @Override
    public final void onClick(View view) {
        ChatActivity chatActivity = this.activity;
        Checks.checkParameter(chatActivity, "this$0");
        Switch switchView = this.announceSwitch;
        Checks.checkParameter(switchView, "$announceComeAndGoSwitch");
        // A Switch toggles itself before calling its click listener, so this reads the new state.
        boolean checked = switchView.isChecked();
        SharedPreferences preferences = chatActivity.preferences;
        Checks.checkNotNull(preferences);
        // apply commits asynchronously, so the method returns before the value reaches disk.
        preferences.edit().putBoolean("announceComeAndGo", checked).apply();
    }
}
