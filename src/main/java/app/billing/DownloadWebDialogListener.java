package app.billing;

import android.app.Activity;
import android.content.DialogInterface;

import app.download.Download;

import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.WebActivity;

import x2.c_2;

import java.util.HashMap;

/**
 * Kind 0 expects a DownloadActivity and finishes it; any other kind expects a WebActivity, drops
 * its pending reload and refreshes its buttons. A screen of the wrong type throws
 * ClassCastException.
 */
public final class DownloadWebDialogListener
implements DialogInterface.OnClickListener {
    public final int $kind;
    public final e.d screen;

    public DownloadWebDialogListener(e.d screen, int n) {
        this.$kind = n;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        int n2 = this.$kind;
        e.d screen = this.screen;
        switch (n2) {
            default: {
                WebActivity webActivity = (WebActivity)screen;
                c_2.e(webActivity, "this$0");
                webActivity.pendingReload = false;
                webActivity.updateButtons();
                return;
            }
            case 0: 
        }
        Activity activity = (DownloadActivity)screen;
        HashMap<Download, DownloadActivity> hashMap = DownloadActivity.activeDownloads;
        c_2.e(activity, "this$0");
        activity.finish();
    }
}
