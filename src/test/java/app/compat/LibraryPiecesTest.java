/*
 * Exercises compatibility and library-support classes one at a time under Robolectric with a plain
 * Application, so none of the app's own startup runs. Each test builds its objects directly and
 * checks them against what the platform or library records, such as parcel contents, notification
 * extras, registered receivers or a job service's finish state.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.util.Size;

import androidx.core.app.NotificationCompat;
import androidx.media.AudioAttributesCompat;

import app.di.DependencyProvider;
import app.tasks.DispatchRunnable;
import bundle.BundleUtils;
import bundle.CancellationSignal;
import collect.ListsKt;
import collect.MapsKt;
import event.Event;
import media.style.MediaStyleBuilder;
import parcel.ParcelImpl;
import session.user.RemoteUserInfo;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryPiecesTest {
    /**
     * The Robolectric application serves as the Context for every test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aVersionedParcelableIsWrittenAndReadBack() {
        AudioAttributesCompat attributes = new AudioAttributesCompat.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        Parcel parcel = Parcel.obtain();
        ParcelImpl out = new ParcelImpl(parcel);
        // Writes the attributes with version 3 and closes the field, so the parcel holds a
        // complete record for the reader below.
        out.writeVersionedParcelable(attributes, 3);
        out.closeField();

        // The read starts over from offset 0; without the reset a new ParcelImpl would begin at
        // the end of what was written.
        parcel.setDataPosition(0);
        ParcelImpl in = new ParcelImpl(parcel);
        // Reading back with the same version must rebuild attributes equal to the original.
        assertEquals(attributes, in.readVersionedParcelable(null, 3));
        parcel.recycle();
    }

    @Test
    public void anEventEqualsTheLibrarysDataEvent() {
        // The app's event must match the library's data event in equality and hash, carry the
        // default priority, and differ from an urgent event with the same payload.
        Event<String> event = new Event<>("ping");
        assertEquals(com.google.android.datatransport.Event.ofData("ping"), event);
        assertEquals(com.google.android.datatransport.Event.ofData("ping").hashCode(), event.hashCode());
        assertEquals(Priority.DEFAULT, event.getPriority());
        assertNotEquals(com.google.android.datatransport.Event.ofUrgent("ping"), event);
    }

    @Test
    public void theProviderBuildsTheTransportRuntimeAndItsScheduler() {
        List<Runnable> queued = new ArrayList<>();
        // The executor only collects runnables, so the work the runtime submits can be counted
        // without running it.
        Executor executor = queued::add;
        Clock clock = () -> 42L;
        Scheduler scheduler = (context, event, callback) -> { };
        // The nulls fill dependencies these paths never touch; both clocks return 42.
        Uploader uploader = new Uploader(app, null, null, null, executor, null, clock, clock, null);
        // The final argument picks what get() builds: 0 gives the transport runtime here, 1 gives
        // the default scheduler below.
        Object runtime = new DependencyProvider(() -> clock, () -> clock, (Factory<Scheduler>) () -> scheduler,
                () -> uploader, () -> WorkInitializer_Factory.newInstance(executor, null, null, null), 0).get();
        assertSame(uploader, ((TransportRuntime) runtime).getUploader());
        // The runtime schedules its stored work as soon as it is built.
        assertEquals(1, queued.size());

        Object defaultScheduler = new DependencyProvider(() -> executor, () -> null,
                (Factory<Object>) () -> null, () -> null, () -> null, 1).get();
        assertTrue(defaultScheduler instanceof DefaultScheduler);
    }

    @Test
    public void listsAndMapsKeepTheirOrder() {
        // take keeps list order: 2 gives the first two, a count past the size gives the whole
        // list, 0 gives an empty list and a negative count throws IllegalArgumentException.
        List<String> parts = List.of("File1=a", "File2=b", "NumberOfEntries=2");
        assertEquals(List.of("File1=a", "File2=b"), ListsKt.take(parts, 2));
        assertEquals(List.of("File1=a"), ListsKt.take(parts, 1));
        assertEquals(parts, ListsKt.take(parts, 5));
        assertTrue(ListsKt.take(parts, 0).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> ListsKt.take(parts, -1));

        ArrayList<Pair<String, Integer>> pairs = new ArrayList<>(List.of(
                new Pair<>("b", 1), new Pair<>("a", 2), new Pair<>("b", 3)));
        // Keys keep the order they first appear in, but a later pair replaces the value, so "b"
        // stays first and maps to 3.
        Map<?, ?> map = MapsKt.mapOf(pairs);
        assertEquals(List.of("b", "a"), new ArrayList<>(map.keySet()));
        assertEquals(3, map.get("b"));
        assertEquals(Map.of("a", 2), MapsKt.mapOf(new ArrayList<>(List.of(new Pair<>("a", 2)))));
    }

    @Test
    public void aBundleKeepsASizeAndACancelWakesItsWaiters() throws Exception {
        Bundle bundle = new Bundle();
        // A Size stored with putSize reads back equal through getSize.
        BundleUtils.putSize(bundle, "artwork", new Size(320, 240));
        assertEquals(new Size(320, 240), bundle.getSize("artwork"));

        CancellationSignal signal = new CancellationSignal();
        // The waiter holds the signal's monitor and waits until canceled is set; the loop also
        // covers a cancel that lands before the wait begins.
        Thread waiter = new Thread(() -> {
            synchronized (signal) {
                while (!signal.canceled) {
                    try {
                        signal.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waiter.start();
        // cancel has to set the flag and wake waiters; otherwise the waiter stays blocked, join
        // gives up after 5000 ms and the isAlive check fails.
        signal.cancel();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void aReceiverNotExportedNeedsTheAppsOwnPermission() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("com.miteto.iblink.PING");
        String permission = "com.miteto.iblink.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // Flags 4 before the permission is granted make registration throw.
        assertThrows(RuntimeException.class, () -> ReceiverCompat.registerReceiver(app, receiver, filter, null, null, 4));

        // With flags 2 the receiver registers and gets the broadcast once the main looper is
        // idled.
        ReceiverCompat.registerReceiver(app, receiver, filter, null, null, 2);
        app.sendBroadcast(new Intent("com.miteto.iblink.PING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.miteto.iblink.PING"), received);

        // After the permission is granted, registering with flags 4 succeeds and the shadow
        // records that permission on the receiver.
        shadowOf(app).grantPermissions(permission);
        ReceiverCompat.registerReceiver(app, receiver, new IntentFilter("com.miteto.iblink.PONG"), null, null, 4);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> permission.equals(r.broadcastPermission)));
    }

    @Test
    public void remoteUsersWithAnUnknownPidCompareByPackageAndUid() {
        RemoteUserInfo known = new RemoteUserInfo("com.example.car", 120, 10001);
        // A pid of -1 matches any pid, so equality and hash come from package and uid alone; two
        // known pids that differ, or a different uid, break equality.
        assertEquals(new RemoteUserInfo("com.example.car", -1, 10001), known);
        assertEquals(new RemoteUserInfo("com.example.car", -1, 10001).hashCode(), known.hashCode());
        assertNotEquals(new RemoteUserInfo("com.example.car", 121, 10001), known);
        assertNotEquals(new RemoteUserInfo("com.example.car", -1, 10002), known);
    }

    @Test
    public void theMediaStyleCarriesTheSessionAndCompactActions() {
        MediaSessionCompat session = new MediaSessionCompat(app, "SeroPlayer");
        MediaStyleBuilder style = new MediaStyleBuilder();
        // The session token and compact index 0 are set on the style before it is built; the one
        // added action gives index 0 something to point to.
        style.sessionToken = session.getSessionToken();
        style.compactViewIndices = new int[] {0};
        Notification notification = new NotificationCompat.Builder(app, "SeroPlayer")
                .addAction(0, "Pause", null).setStyle(style).build();
        // The built notification must carry the platform session token and the compact action
        // array in its extras.
        assertEquals(session.getSessionToken().getToken(),
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertArrayEquals(new int[] {0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // Releasing the session frees what it registered with the platform during the test.
        session.release();
    }

    /**
     * Returning true from onStartJob leaves the job running, so any finish seen in the test must
     * come from the dispatcher.
     */
    public static class SyncJob extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }

    @Test
    public void aDispatchedJobIsFinishedWithoutReschedule() {
        SyncJob job = Robolectric.setupService(SyncJob.class);
        // The dispatcher runs on the calling thread, so the shadow must show the job finished with
        // no reschedule requested.
        new DispatchRunnable(1, job, Shadow.newInstanceOf(JobParameters.class)).run();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }
}
