/*
 * Shows a cancelable alert titled with the app name and a wrong-username-or-password message when
 * a WebActivity request fails; errorEvent is not read, so every failure shows the same text.
 */
package app.billing;

import android.app.AlertDialog;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

import com.miteto.iblink.R;
import com.miteto.iblink.WebActivity;

public final class LoginErrorCallback implements AsyncCallbacks.ResultErrorCallback {
    public final WebActivity activity;

    public LoginErrorCallback(WebActivity webActivity) {
        this.activity = webActivity;
    }

    @Override
    public final void onError(ErrorEvent errorEvent) {
        AlertDialog.Builder cancelable = new AlertDialog.Builder(this.activity).setTitle(this.activity.getString(R.string.app_name)).setMessage(this.activity.getString(R.string.wrong_username_or_password)).setCancelable(true);
        // Action 0 does nothing in MainDialogClickListener, so the OK button only closes the
        // dialog.
        MainDialogClickListener mainDialogClickListener = new MainDialogClickListener(0);
        cancelable.setNeutralButton(android.R.string.ok, mainDialogClickListener).show();
    }
}
