package app.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public final class ReceiverCompat {
    public static Intent registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String broadcastPermission, Handler handler, int flags) {
        // Without a broadcast permission, a not-exported receiver is guarded by the app's own permission
        if (((flags & Context.RECEIVER_NOT_EXPORTED) != 0) && broadcastPermission == null) {
            String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // Registration goes ahead only when the permission is granted; otherwise this throws
            // instead of registering.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return context.registerReceiver(broadcastReceiver, intentFilter, permission, handler);
            }
            throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
        }
        // Only RECEIVER_VISIBLE_TO_INSTANT_APPS reaches the platform, so the other flags are
        // dropped here, also when a permission string was given.
        return context.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
