/*
 * Checks the profile-install task on a Robolectric main looper. A ProfileInstallTask wrapped in a
 * FrameRunner is posted as a Choreographer frame callback. The "profileInstalled" file in the
 * files directory must be absent just before the delay ends and present once it has passed. A
 * TaskRunnable, run directly, must pass its result code to a ProfileInstaller.DiagnosticsCallback
 * exactly once.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileInstallTaskTest {
    @Test
    public void theProfileIsWrittenAfterStartAndItsResultReported() {
        Application app = RuntimeEnvironment.getApplication();
        File written = new File(app.getFilesDir(), "profileInstalled");
        // Posting through Choreographer ties the start of the delay to a frame.
        Choreographer.getInstance().postFrameCallback(
                new FrameRunner(new ProfileInstallTask(0, new ProfileInstallerInitializer(), app)));
        // The write waits five to six seconds after the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // At 4,900 ms, before the five-second lower bound, nothing may have been written.
        assertFalse(written.exists());
        // 1,200 ms more brings the total to 6,100 ms, past the six-second upper bound; await
        // rather than an assertion allows the write to land after the looper advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Screens.await(written::exists);

        List<Integer> results = new ArrayList<>();
        ProfileInstaller.DiagnosticsCallback callback = new ProfileInstaller.DiagnosticsCallback() {
            @Override
            public void onDiagnosticReceived(int code, Object data) {
            }

            @Override
            public void onResultReceived(int code, Object data) {
                results.add(code);
            }
        };
        // Run on the test thread; only onResultReceived records codes, so a diagnostic call would
        // not change the list.
        new TaskRunnable(ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND, 0, callback, null).run();
        assertEquals(List.of(ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND), results);
    }
}
