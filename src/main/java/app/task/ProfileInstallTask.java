/*
 * One Runnable whose kind picks between two jobs: kind 0 schedules a delayed profile write for a
 * ProfileInstallerInitializer, and any other kind reports a download's outcome to its
 * DownloadThread's listener. What target and argument hold depends on kind, and run casts them to
 * match, so a mismatched pair throws ClassCastException.
 */
package app.task;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.download.DownloadThread;
import app.download.TempFileMover;
import runtime.Checks;
import download.DownloadListener;

import java.util.Random;

public final class ProfileInstallTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public ProfileInstallTask(final int kind, final Object target, final Object argument) {
        super();
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Object argument = this.argument;
        final Object target = this.target;
        switch (kind) {
            case 0: {
                // For kind 0, target must be the initializer and argument the Context later passed
                // to the profile writer.
                final ProfileInstallerInitializer initializer = (ProfileInstallerInitializer)target;
                final Context context = (Context)argument;
                initializer.getClass();
                // On API 28 and above, the handler is asynchronous. Older versions use a plain
                // handler on the main looper.
                final Handler handler =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                Handler.createAsync(Looper.getMainLooper())
                                :
                                new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so jitter falls in 0..999 and the delay is 5000..5999 ms.
                // For example, jitter = 250 gives 5250 ms.
                final int jitter = new Random().nextInt(Math.max(1000, 1));
                // The posted callback only starts a new thread, so ProfileInstaller.writeProfile
                // runs off the main thread once the delay has passed.
                handler.postDelayed(() -> new Thread(() -> ProfileInstaller.writeProfile(context)).start(), jitter + 5000);
                return;
            }
            default: {
                // For any other kind, target is the failure (null on success) and argument is the
                // DownloadThread whose listener is told.
                final Exception exception = (Exception)target;
                final DownloadThread thread = (DownloadThread)argument;
                Checks.checkNotNullParameter(thread, "this$0");
                final DownloadListener listener = thread.listener;
                Checks.checkNotNull(listener);
                if (exception != null) {
                    listener.onDownloadFailed(thread, exception);
                } else {
                    // On success the listener receives a TempFileMover built from the thread's
                    // file.
                    listener.onDownloadCompleted(thread, new TempFileMover(thread.file));
                }
                return;
            }
        }
    }
}
