/*
 * Ignores every click: for each kind value and whatever button index arrives, onClick returns
 * without acting on the dialog.
 */
package app.billing;

import android.content.DialogInterface;



public final class MainDialogListener
implements DialogInterface.OnClickListener {
    public final int kind;

    public MainDialogListener(int n) {
        this.kind = n;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.kind) {
            default: {
                return;
            }
            case 1: {
                return;
            }
            case 0: 
        }
    }
}
