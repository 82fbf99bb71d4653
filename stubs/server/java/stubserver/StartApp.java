package stubserver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.miteto.iblink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app: the stand-in server, then Robolectric creating MyApplication and launching the
 * manifest's launcher activity against it. Prints what each screen shows. The system property
 * iblink.taps (rows separated by "|") taps list rows one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("iblink.server", server.url());
        System.out.println("Stand-in server at " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        new Host(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Screens.open(launch);
        screen = Screens.follow(screen);
        System.out.print(Screens.describe(screen));
        ShadowAlertDialog.reset();
        String taps = System.getProperty("iblink.taps", "");
        for (String row : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            System.out.println("Tap: " + row);
            Screens.tap((ListView) screen.findViewById(R.id.mainView), row);
            screen = Screens.follow(screen);
            System.out.print(Screens.describe(screen));
            ShadowAlertDialog.reset();
        }
        server.stop();
    }
}
