/*
 * On success, sets the WebActivity's result to RESULT_OK (-1) and closes it; the Void result
 * itself is cast but not used.
 */
package app.billing;

import app.http.AsyncCallbacks;

import com.miteto.iblink.WebActivity;

public final class WebFinishSuccessCallback implements AsyncCallbacks.ResultCallback {
    public final WebActivity activity;

    public WebFinishSuccessCallback(WebActivity webActivity) {
        this.activity = webActivity;
    }

    @Override
    public final void onResult(Object obj) {
        Void result = (Void) obj;
        WebActivity webActivity = this.activity;
        webActivity.setResult(-1);
        webActivity.finish();
    }
}
