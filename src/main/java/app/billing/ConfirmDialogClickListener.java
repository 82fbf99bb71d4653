/*
 * Runs a dialog's confirmed action, picked by action and applied to host cast to the matching
 * activity: 0 finishes a ChatActivity, 1 clears a ContentLoadingActivity's load state, 2 finishes
 * a DownloadActivity, and any other value logs out from Main and restarts it. The which argument
 * is not consulted, so every button this listener is attached to performs the same action.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import auth.request.LoginManager;

import com.miteto.iblink.ChatActivity;
import com.miteto.iblink.ContentLoadingActivity;
import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.activity.Main;

import runtime.Checks;

import androidx.appcompat.app.AppCompatActivity;


public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity host;

    public ConfirmDialogClickListener(AppCompatActivity baseScreen, int action) {
        this.action = action;
        this.host = baseScreen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppCompatActivity baseScreen = this.host;
        switch (this.action) {
            case 0: {
                ChatActivity chatActivity = (ChatActivity) baseScreen;
                Checks.checkParameter(chatActivity, "this$0");
                chatActivity.finish();
                return;
            }
            case 1: {
                ContentLoadingActivity contentLoadingActivity = (ContentLoadingActivity) baseScreen;
                Checks.checkParameter(contentLoadingActivity, "this$0");
                contentLoadingActivity.clearLoadState();
                return;
            }
            case 2: {
                Activity activity = (DownloadActivity) baseScreen;
                Checks.checkParameter(activity, "this$0");
                activity.finish();
                return;
            }
            default: {
                Main main = (Main) baseScreen;
                Checks.checkParameter(main, "this$0");
                LoginManager loginManager = main.accountManager;
                Checks.checkNotNull(loginManager);
                // logout runs before the new Main is started.
                loginManager.logout();
                // Restart Main on top of a cleared back stack.
                Intent intent = new Intent(main, Main.class);
                // With CLEAR_TOP alone, an existing Main in the task has the activities above it
                // removed and is itself recreated unless it is declared singleTop.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.startActivity(intent);
                return;
            }
        }
    }
}
