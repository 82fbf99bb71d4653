package app.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public final class ReceiverCompat {
    public static Intent registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String string2, Handler handler, int n) {
        // Without a broadcast permission, a not-exported receiver is guarded by the app's own permission
        if (((n & 4) != 0) && string2 == null) {
            String string3 = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // Registration goes ahead only when this check returns 0; any other result throws
            // instead of registering.
            if (ContextCompat.checkSelfPermission(context, string3) == 0) {
                return context.registerReceiver(broadcastReceiver, intentFilter, string3, handler);
            }
            throw new RuntimeException("Permission " + string3 + " is required by your application to receive broadcasts, please add it to your manifest");
        }
        // Only bit 1 of the flags reaches the platform, so bits 2 and 4 are dropped here, also
        // when a permission string was given.
        return context.registerReceiver(broadcastReceiver, intentFilter, string2, handler, n & 1);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
