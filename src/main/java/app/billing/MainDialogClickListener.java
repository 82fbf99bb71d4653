/*
 * Dialog button listener whose onClick does nothing for any action value, leaving the press to the
 * dialog's own dismissal.
 */
package app.billing;

import android.content.DialogInterface;



public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public MainDialogClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                return;
            default:
                return;
        }
    }
}
