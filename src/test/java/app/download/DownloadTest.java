/*
 * Runs the download feature end to end against the stub content server provided by AppTest. The
 * tests start downloads from the player screen and watch the progress bar and the finished dialog.
 * They also cover continuing in the background, cancelling, playing and removing a stored file,
 * series group downloads, queue persistence with a ranged resume, redirects, licence refusal and
 * expiry, and logout cleanup. Every test works through the app's one media manager, read through
 * downloads(), and inspects its store keys, the downloads.json index and the pendingDownloads.json
 * queue file directly. server.audioBytesPerSecond is set per test, lower where an in-between state
 * such as a partial file must be caught before the download ends.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import app.billing.FileDownloadIndex;
import app.playback.ListFileStore;
import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.PlaybackActivity;
import com.miteto.iblink.PlaybackService;
import com.miteto.iblink.R;
import com.miteto.iblink.activity.Main;
import json.JsonReader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Screens;
import stubserver.ShadowSeroPlayMediaPlayer;
import testsupport.AppTest;
import testsupport.Web;

public class DownloadTest extends AppTest {
    /**
     * URL of the "Weekend Feature" title; weekend() builds lookups from it and the index check
     * searches downloads.json for it.
     */
    static final String FEATURE = "https://secure.portal.example/content/api/features/weekend/";

    DownloadManager downloads() {
        return app.getMediaManager();
    }

    /**
     * Opens the start screen, taps its "Features" row and returns the screen that tap opens.
     */
    Main features() {
        return Screens.open(tap(start(), "Features"));
    }

    /** Opens the player for a feature and presses Download; returns the download screen's intent. */
    Intent download(String row) {
        PlaybackActivity screen = Screens.open(tap(features(), row));
        screen.getDownloadButton().performClick();
        // The intent is returned rather than opened, so a test can choose between Screens.open and
        // a Robolectric controller it drives itself.
        return Screens.started(screen);
    }

    /**
     * Returns null while no dialog has been shown, so awaits written as equals(dialogMessage())
     * keep polling instead of failing on a null.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * A fresh item with no recording URL; tests expect the store to recognise it by its page URL,
     * and the licensed-title check passes an empty name for the same reason.
     */
    MediaItem weekend() {
        return new MediaItem("Weekend Feature", FEATURE, null);
    }

    File stored(MediaItem item) {
        return new File(downloads().mStore.keyOf(item).substring("file://".length()));
    }

    /**
     * Fetches the reference bytes straight from the stub server so that length and content can be
     * compared with what the download wrote.
     */
    byte[] audio(String name) throws Exception {
        return new URL(server.url() + "/audio/" + name + ".mp3").openStream().readAllBytes();
    }

    @Test
    public void aDownloadShowsProgressAndIsStoredAndIndexed() throws Exception {
        server.audioBytesPerSecond = 2_000_000;
        DownloadActivity screen = Screens.open(download("Weekend Feature"));
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        // The bar must be seen strictly between 0 and 1000, so a bar that jumps straight from
        // empty to full fails this await.
        Screens.await(() -> bar.getProgress() > 0 && bar.getProgress() < 1000);
        Screens.await(() -> app.getString(R.string.download_finished).equals(dialogMessage()));

        assertTrue(downloads().isStored(weekend()));
        assertEquals(audio("weekend-feature").length, stored(weekend()).length());
        // The index is read as raw text, and the test only checks that the feature's URL appears
        // in it.
        String index = new String(Files.readAllBytes(app.getFileStreamPath("downloads.json").toPath()));
        assertTrue(index.contains(FEATURE));
    }

    @Test
    public void continueInBackgroundFinishesWithANotification() {
        server.audioBytesPerSecond = 2_000_000;
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, download("Weekend Feature")).setup();
        screen.get().findViewById(R.id.btnContinueInBackground).performClick();
        // The screen must finish as soon as the button is pressed, while the download itself
        // carries on.
        assertTrue(screen.get().isFinishing());
        // Destroying the activity leaves only the notification path able to report completion.
        screen.pause().stop().destroy();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.await(() -> downloads().isStored(weekend()));
        // The last notification is checked, since others may have been posted before the finishing
        // one.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Your download of \"Weekend Feature\" has finished.",
                String.valueOf(shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() {
        server.audioBytesPerSecond = 500_000;
        DownloadActivity screen = Screens.open(download("Weekend Feature"));
        // The partial file is the final path with ".tmp" appended; the slower rate keeps it on
        // disk long enough to be seen.
        File partial = new File(stored(weekend()).getPath() + ".tmp");
        // Waiting for the partial file makes Cancel hit a download that is actually writing.
        Screens.await(partial::exists);
        screen.findViewById(R.id.btnCancel).performClick();
        Screens.await(() -> !partial.exists());
        assertTrue(screen.isFinishing());
        assertFalse(downloads().isStored(weekend()));
        // Both the index entry and the final file must be absent, not just the partial one.
        assertFalse(stored(weekend()).exists());
    }

    @Test
    public void playNowPlaysTheStoredFile() {
        DownloadActivity screen = Screens.open(download("Weekend Feature"));
        Screens.await(() -> app.getString(R.string.download_finished).equals(dialogMessage()));
        // The positive button of the finished dialog is the one that starts playback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PlaybackActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
        PlaybackService service = host.service(PlaybackService.class);
        Screens.await(() -> service.getPlayer() != null && service.getPlayer().isBusy() && service.getPlayer().hasPlayback());
        ShadowSeroPlayMediaPlayer sound = org.robolectric.shadow.api.Shadow.extract(service.getPlayer().player);
        assertTrue(sound.uri.startsWith("file://") && sound.uri.endsWith(".mp3"));
    }

    @Test
    public void downloadAllFetchesEveryEpisodeAsAGroupAndTheDownloadsPageShowsIt() {
        server.audioBytesPerSecond = 4_000_000;
        Main sampler = start();
        Main series = Screens.open(tap(sampler, "Story Hour"));
        assertRows(series, "Download All");
        DownloadActivity screen = Screens.open(tap(series, "Download All"));
        // A group lookup uses the series page URL with an empty name, and it must resolve to a
        // GroupDownload rather than a single download.
        assertTrue(downloads().findDownload(new MediaItem("", "https://secure.portal.example/content/api/series/story-hour/", null)) instanceof GroupDownload);

        Main during = Screens.open(tap(sampler, "Downloads"));
        // While the group is running, the Downloads page shows it as one row with a
        // "(downloading)" suffix.
        assertRows(during, "Story Hour (downloading)");
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        Screens.await(() -> bar.getProgress() > 0);
        Screens.await(() -> app.getString(R.string.download_finished).equals(dialogMessage()));

        Main after = Screens.open(tap(sampler, "Downloads"));
        assertEquals(List.of("Story Hour (2 episodes)"), rows(after));

        // Calling onCreate() again re-runs application setup, which stands in for a restart; the
        // Downloads page must then be rebuilt from what was saved.
        app.onCreate();
        Main restarted = Screens.open(tap(start(), "Downloads"));
        assertEquals(List.of("Story Hour (2 episodes)"), rows(restarted));
        // Opening the group row lists its episodes in order.
        assertEquals(List.of("Episode 1: The Lighthouse", "Episode 2: The Harbour"),
                rows(Screens.open(tap(restarted, "Story Hour (2 episodes)"))));
    }

    @Test
    public void removeDownloadDeletesFileAndEntry() {
        Screens.open(download("Weekend Feature"));
        Screens.await(() -> downloads().isStored(weekend()));
        // The path is captured while the entry still exists, so its deletion can be checked after
        // removal.
        File file = stored(weekend());
        PlaybackActivity screen = Screens.open(tap(features(), "Weekend Feature"));
        screen.getRemoveDownloadButton().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(downloads().isStored(weekend()));
        assertFalse(file.exists());
    }

    @Test
    public void aQueuedDownloadSurvivesARestartAndResumesWithRange() throws Exception {
        // What a run stopped mid-download leaves: the queue, and the first part of the file.
        MediaItem item = readItem("{\"name\":\"Weekend Feature\",\"url\":\"" + FEATURE + "\",\"recording_url\":\""
                + server.url() + "/audio/weekend-feature.mp3\"}");
        ArrayList<MediaItem> queue = new ArrayList<>();
        queue.add(item);
        // Saves a one-item queue to pendingDownloads.json, where the test expects the restarted
        // app to find it.
        new ListFileStore(app.getFileStreamPath("pendingDownloads.json").getAbsolutePath()).onResult(queue);
        byte[] whole = audio("weekend-feature");
        try (FileOutputStream part = new FileOutputStream(stored(item).getPath() + ".tmp")) {
            // Writes bytes 0 to 99,999 as the partial file; the stub's file must be longer than
            // 100,000 bytes for write() to accept this range.
            part.write(whole, 0, 100_000);
        }

        app.onCreate();
        Screens.await(() -> downloads().isStored(item));
        // "bytes=100000-" asks for byte 100,000 to the end, which is exactly what is missing after
        // the 100,000 stored bytes.
        assertEquals("bytes=100000-", server.last("/audio/weekend-feature.mp3").header("Range"));
        assertTrue(java.util.Arrays.equals(whole, Files.readAllBytes(stored(item).toPath())));
    }

    @Test
    public void removingAQueuedDownloadTakesItOutOfTheSavedQueue() throws Exception {
        // The slow rate keeps the first item downloading while the second is still queued when it
        // is removed.
        server.audioBytesPerSecond = 100_000;
        MediaItem second = readItem("{\"name\":\"Jazz Hour\",\"url\":\"https://secure.portal.example/content/api/playlists/jazz/\","
                + "\"recording_url\":\"" + server.url() + "/audio/jazz-1.mp3\"}");
        downloads().enqueue(readItem("{\"name\":\"Weekend Feature\",\"url\":\"" + FEATURE + "\",\"recording_url\":\""
                + server.url() + "/audio/weekend-feature.mp3\"}"), null);
        downloads().enqueue(second, null);
        downloads().removeItem(second);
        // A new store on the same path reads back what was saved; the running download must still
        // be listed, but the removed one must not.
        ListFileStore saved = new ListFileStore(app.getFileStreamPath("pendingDownloads.json").getAbsolutePath());
        assertEquals(List.of(FEATURE), saved.mItems.stream().map(item -> item.url).collect(java.util.stream.Collectors.toList()));
    }

    /** Downloads url into file on the calling thread, as a download task does; returns the error, if any. */
    static Exception fetch(String url, File file) throws Exception {
        // A one-element array lets the anonymous listener record the error, because captured
        // locals must be effectively final.
        Exception[] failed = {null};
        // Passing Runnable::run as the executor makes anything handed to it run at once on the
        // calling thread.
        DownloadThread thread = new DownloadThread(url, file, Runnable::run, new download.DownloadListener() {
            public void onDownloadProgress(DownloadThread t, long progress, long size) {
            }

            public void onDownloadFailed(DownloadThread t, Exception error) {
                failed[0] = error;
            }

            public void onDownloadCompleted(DownloadThread t, TempFileMover mover) {
            }
        });
        // run() rather than start() keeps the whole fetch on this thread, so failed[0] is final
        // when it returns.
        thread.run();
        return failed[0];
    }

    @Test
    public void aDownloadFollowsEveryRedirectAndAppendsAPartOfUnknownTotal() throws Exception {
        HttpServer web = Web.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/moved/")) {
                exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/file");
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(Integer.parseInt(path.substring("/moved/".length())), -1);
                exchange.close();
                return;
            }
            byte[] body = "0123456789".getBytes();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // The server ignores the requested range and always returns bytes 5 to 9, so
                // resuming works here only because the file already holds exactly 5 bytes.
                exchange.getResponseHeaders().add("Content-Range", "bytes 5-9/*");
                body = "56789".getBytes();
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            String base = Web.url(web);
            File file = new File(app.getCacheDir(), "fetched.tmp");
            for (int code : new int[] {303, 307, 308}) {
                // Deleting the file makes each redirect case a fresh download; leftover bytes
                // would trigger a Range request and get "56789" appended.
                file.delete();
                assertEquals(null, fetch(base + "/moved/" + code, file));
                assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
            }
            // Five bytes already on disk: the download must ask for a range and append the 206
            // body to reach the full ten bytes.
            Files.write(file.toPath(), "01234".getBytes());
            assertEquals(null, fetch(base + "/file", file));
            assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
        } finally {
            // stop(0) shuts the server down at once; the finally block also runs when an assertion
            // fails.
            web.stop(0);
        }
    }

    @Test
    public void aLicensedTitleIsRefusedAndTheUserIsToldWhy() {
        DownloadActivity screen = Screens.open(download("Licensed Audiobook"));
        Screens.await(() -> stubserver.LicenceRoutes.REFUSAL.equals(dialogMessage()));
        assertFalse(downloads().isStored(new MediaItem("", "https://secure.portal.example/content/api/features/audiobook/", null)));
        // The neutral button dismisses the refusal and must close the download screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen.isFinishing());

        // The current dialog is kept so the await below waits for a new dialog from the play
        // attempt, not the one already showing.
        AlertDialog downloadError = ShadowAlertDialog.getLatestAlertDialog();
        PlaybackActivity player = Screens.open(tap(features(), "Licensed Audiobook"));
        player.getPlayButton().performClick();
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != downloadError);
        assertEquals(stubserver.LicenceRoutes.REFUSAL, dialogMessage());
        // The refusal on play must leave the player idle.
        assertFalse(host.service(PlaybackService.class).getPlayer().isBusy());
    }

    /** A licensed title stored by an earlier run, whose licence ended in 2020. */
    MediaItem storeExpiredTitle() throws Exception {
        MediaItem item = readItem("{\"name\":\"Licensed Audiobook\",\"url\":\"https://secure.portal.example/content/api/features/audiobook/\","
                + "\"daisy_content_id\":\"book-7\",\"download_authorization_url\":\"https://secure.portal.example/content/api/licence/download/book-7/\","
                + "\"download_authorization\":{\"url\":\"https://secure.portal.example/content/api/licence/instance/1/\","
                + "\"pdtb_authorization_url\":\"https://secure.portal.example/content/api/licence/object/book-7/\","
                + "\"encrypted_file_url\":\"" + server.url() + "/audio/weekend-feature.mp3\",\"expiration\":\"2020-01-01T00:00:00Z\"}}");
        // The cast requires the store to be a FileDownloadIndex; put() and then commit() happen
        // before the restart so the restarted app can see the entry.
        FileDownloadIndex index = (FileDownloadIndex) downloads().mStore;
        index.put(item);
        index.commit();
        Files.write(stored(item).toPath(), audio("weekend-feature"));
        // The audio file is written next to the entry before the restart, so the title looks fully
        // stored except for its past licence expiration.
        app.onCreate();
        return item;
    }

    MediaItem readItem(String json) throws Exception {
        // Builds items through the app's own JSON parser, so test items carry the same fields as
        // items from the server.
        return MediaItem.MediaItemParser.readJson(new JsonReader(json));
    }

    @Test
    public void aStoredTitleWhoseLicenceExpiredDoesNotPlayAndSaysWhy() throws Exception {
        storeExpiredTitle();
        Main stored = Screens.open(tap(start(), "Downloads"));
        PlaybackActivity player = Screens.open(tap(stored, "Licensed Audiobook"));
        Screens.await(() -> dialogMessage() != null && dialogMessage().startsWith("This content is currently unavailable"));
        // No underlying player may be created for an expired title.
        assertTrue(host.service(PlaybackService.class).getPlayer().player == null);

        // Removed meanwhile (here by logging out), the title is no longer authorized.
        signIn();
        Screens.tap(list(stored), "Licensed Audiobook");
        PlaybackService service = host.service(PlaybackService.class);
        // Steps the main looper one task at a time, at most 20, until the player has a fetch
        // pending, so the logout below lands while that fetch is still outstanding. If the cap is
        // reached first, the test goes on anyway.
        for (int step = 0; step < 20 && (service.getPlayer() == null || service.getPlayer().pendingFetch == null); step++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        app.getApiClient().logout();
        Screens.await(() -> "You are no longer authorized to play this content.".equals(dialogMessage()));
    }

    @Test
    public void loggingOutRemovesLicensedDownloadsAndTheUserKey() throws Exception {
        MediaItem licensed = storeExpiredTitle();
        Screens.open(download("Weekend Feature"));
        Screens.await(() -> downloads().isStored(weekend()));
        signIn();
        app.getApiClient().logout();
        // Only the licensed title may go; the plain download of the weekend feature must survive
        // logout.
        assertFalse(downloads().isStored(licensed));
        assertFalse(stored(licensed).exists());
        assertTrue(downloads().isStored(weekend()));
        assertFalse(downloads().mKeyHolder.isCached());
        // The cached user key and its file on disk must both be cleared.
        assertFalse(app.getFileStreamPath("userkey.kxo").exists());
    }
}
