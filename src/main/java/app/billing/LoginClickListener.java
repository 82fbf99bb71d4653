/*
 * Click handler for the login screen. Index 0 runs the login, and any other index opens the
 * account-creation page in WebActivity with a title extra.
 */
package app.billing;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miteto.iblink.LoginActivity;
import com.miteto.iblink.WebActivity;

public final class LoginClickListener implements View.OnClickListener {
	public final int index;
	public final LoginActivity activity;

	@Override
	public final void onClick(View view) {
		switch (index) {
			case 0:
				activity.performLogin();
				return;
			default:
				Intent intent = new Intent(activity, WebActivity.class);
				intent.setData(Uri.parse("https://portal.example/user/firstrun/trial_signup.html"));
				intent.putExtra("title", "Create an Account");
				// Request code 1002 identifies this result when WebActivity returns to the login
				// activity.
				activity.startActivityForResult(intent, 1002);
				return;
		}
	}

	public LoginClickListener(LoginActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}
}
