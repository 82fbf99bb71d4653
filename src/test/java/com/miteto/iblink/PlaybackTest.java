/*
 * Robolectric tests that drive playback the way a user would and check what the app does in
 * response. Tapping a row opens PlaybackActivity, whose PlaylistPlayer runs inside
 * PlaybackService. The tests cover the controls, live streams, resume prompts, media buttons,
 * audio focus, the embedded player page and how the service stops itself. Positions go into the
 * service's PositionStore and are PUT to the stub server, where the tests count or read them. Time
 * is simulated by idling the main looper with advance, and Screens.await waits until a condition
 * on the app holds. Shared state (host, app, server) comes from AppTest.
 */
package com.miteto.iblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.MenuBuilder;

import app.download.ItemList;
import app.download.MediaItem;
import app.download.PlaybackPosition;
import app.download.PlaylistPlayer;
import app.download.PositionStore;
import app.download.PositionUpdateRequest;
import app.download.QueueEntry;
import com.miteto.iblink.activity.Main;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Screens;
import stubserver.StubServer;
import testsupport.AppTest;
import testsupport.Web;

public class PlaybackTest extends AppTest {
    /**
     * Tests append a key and a slash to this base, so "briefing-1" gives
     * .../positions/briefing-1/, the same suffix that puts() matches on.
     */
    static final String POSITIONS = "https://secure.portal.example/content/api/positions/";

    /**
     * Looked up through the test host on each call rather than kept in a field.
     */
    PlaybackService service() {
        return host.service(PlaybackService.class);
    }

    /**
     * Can be null before anything has been played, which is why the await conditions test for null
     * first.
     */
    PlaylistPlayer player() {
        return service().getPlayer();
    }

    /** Taps a row of a page and opens the player screen it starts. */
    PlaybackActivity play(Main page, String row) {
        PlaybackActivity screen = Screens.open(tap(page, row));
        return screen;
    }

    Main news() {
        return Screens.open(tap(start(), "News"));
    }

    /**
     * Needs both isBusy and hasPlayback; a live stream has no playback length, so
     * aPlsRadioStreamPlays waits on the media player's isPlaying instead.
     */
    void awaitPlaying() {
        Screens.await(() -> player() != null && player().isBusy() && player().hasPlayback());
    }

    /**
     * Runs every main-looper task that falls due within the given time, standing in for elapsed
     * playback and for timers.
     */
    static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Counts the PUT requests the stub server recorded for one position key, matching on the end
     * of the path.
     */
    long puts(String position) {
        return server.requests.stream().filter(r -> r.method.equals("PUT") && r.path.endsWith("/positions/" + position + "/")).count();
    }

    @Test
    public void aPlaylistPlaysInTheServiceWithItsNotification() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        assertEquals("Morning Briefing", screen.getTitle());
        assertEquals(app.getString(R.string.a11y_pause_button_name), screen.getPlayButton().getText().toString());
        // Playback starts on the first item of the playlist.
        assertEquals(0, player().currentIndex);
        // The foreground notification is titled with the playing item.
        assertEquals("Morning Briefing",
                shadowOf(shadowOf(service()).getLastForegroundNotification()).getContentTitle().toString());
    }

    @Test
    public void playPauseNextPreviousAndSeek() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        screen.getPlayButton().performClick();
        // Checked straight after the click, with no await, so pausing takes effect within the
        // click handler.
        assertFalse(player().isBusy());
        assertEquals(app.getString(R.string.a11y_play_button_name), screen.getPlayButton().getText().toString());
        screen.getPlayButton().performClick();
        awaitPlaying();

        assertEquals(View.VISIBLE, screen.getNextButton().getVisibility());
        screen.getNextButton().performClick();
        awaitPlaying();
        // Next moves to index 1, and Previous below returns to 0.
        assertEquals(1, player().currentIndex);
        screen.getPrevButton().performClick();
        awaitPlaying();
        assertEquals(0, player().currentIndex);

        SeekBar seek = screen.getSeekBar();
        // The seek bar's range is the duration in milliseconds, so progress 40000 means 40 s.
        assertEquals(player().player.getDuration(), seek.getMax());
        // The listener is called directly with fromUser true, the way a drag by the user would
        // call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40000, true);
        // Compared with >= because playback may already have moved past the seek point.
        assertTrue(player().player.getCurrentPosition() >= 40000);
    }

    @Test
    public void aPlsRadioStreamPlays() {
        PlaybackActivity screen = play(news(), "Radio Lumen");
        Screens.await(() -> player() != null && player().isBusy() && player().player != null && player().player.isPlaying());
        // A live stream has no length: no seek bar and no skipping.
        assertFalse(player().hasPlayback());
        assertEquals(View.GONE, screen.getSeekBar().getVisibility());
        assertEquals(View.GONE, screen.getNextButton().getVisibility());
        // The shadow records the URI that was handed to the player, which here ends with
        // /radio/lumen.
        assertTrue(((stubserver.ShadowSeroPlayMediaPlayer) org.robolectric.shadow.api.Shadow.extract(player().player)).uri.endsWith("/radio/lumen"));
    }

    void putPosition(String position, PlaybackPosition saved) {
        // A one-element array lets the success callback set a flag that the await below can poll.
        boolean[] sent = new boolean[1];
        // Goes through the app's own API client, so the stub server stores the position just as it
        // would from real playback.
        app.getApiClient().enqueue(new PositionUpdateRequest(POSITIONS + position + "/", saved, ok -> sent[0] = true, null));
        Screens.await(() -> sent[0]);
    }

    static AlertDialog dialog() {
        return dialog(null);
    }

    /** Waits for a dialog other than earlier (null for none), which stays the latest until another shows. */
    static AlertDialog dialog(AlertDialog earlier) {
        // Compares by identity, so passing in the dialog seen before an action waits for a
        // different one.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != earlier);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void positionsSavedWithOrWithoutTheirItemSurviveARestart() {
        MediaItem episode = new MediaItem("Episode 1: The Lighthouse", "https://secure.portal.example/content/api/series/story-hour/1/", null);
        // The service's position store, which the test fills directly.
        PositionStore positions = app.getPlaybackService().listener;
        PlaybackPosition saved = new PlaybackPosition(new Date(), 5000, 60000);
        // One entry is stored with its item and one without, to check that both come back after
        // the restart.
        positions.put(POSITIONS + "story-hour-1/", saved, episode, true);
        positions.put(POSITIONS + "lumen/", saved, null, false);
        // Running onCreate again rebuilds the service's store, so the lookups below read what was
        // kept across the restart.
        app.onCreate();
        positions = app.getPlaybackService().listener;
        assertEquals(5000, positions.findPosition(POSITIONS + "story-hour-1/").position);
        assertEquals(5000, positions.findPosition(POSITIONS + "lumen/").position);
        // Only the entry that was saved with an item shows up under Recently Played.
        assertEquals(List.of("Episode 1: The Lighthouse"), rows(Screens.open(tap(start(), "Recently Played"))));
    }

    @Test
    public void aPositionErrorWithoutAContentTypeStillPlays() throws Exception {
        Main series = Screens.open(tap(start(), "Story Hour"));
        ArrayList<QueueEntry> entries = new ArrayList<>();
        // A queue entry pairs a media URL on the stub server with the URL of its position.
        entries.add(new QueueEntry(server.url() + "/audio/briefing-1.mp3", POSITIONS + "briefing-1/", false));
        // The series' own position, then a playlist item's, fail as a proxy's bare error would.
        ItemList[] lists = {new ItemList(series.getCurrentPage()),
                new ItemList(new MediaItem("Morning Briefing", "https://secure.portal.example/content/api/playlists/briefing/", null), entries, true, null, null)};
        // Replies 502 with a 3-byte body and sets no Content-Type header.
        HttpServer bare = Web.serve(exchange -> {
            exchange.sendResponseHeaders(502, 3);
            exchange.getResponseBody().write("Bad".getBytes());
            exchange.close();
        });
        try {
            // Points the app at the bare server; the finally block puts the stub server back and
            // stops the bare one, even if an assertion fails.
            System.setProperty("iblink.server", Web.url(bare));
            for (ItemList list : lists) {
                PlaylistPlayer player = service().startPlayback(list);
                player.play();
                // Waits until loading has finished and the first item is current; a null error
                // shows that the failed position request did not stop playback.
                Screens.await(() -> player.loadTask == null && player.currentIndex == 0);
                assertEquals(null, player.error);
            }
        } finally {
            System.setProperty("iblink.server", server.url());
            bare.stop(0);
        }
    }

    @Test
    public void aSavedPositionBringsTheResumePrompt() {
        signIn();
        // 20000 ms of 60000 ms, which the prompt shows as 00:20 of 01:00.
        putPosition("briefing-1", new PlaybackPosition(new Date(), 20000, 60000));
        Main news = news();
        // Remembers any dialog the News page showed, so that dialog(popup) waits for the resume
        // prompt that follows it.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        play(news, "Morning Briefing");
        AlertDialog prompt = dialog(popup);
        assertEquals("Do you want to continue where you left off (00:20 of 01:00)?", String.valueOf(shadowOf(prompt).getMessage()));
        assertEquals("Start Over", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button resumes; the negative one is Start Over.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitPlaying();
        assertTrue(player().player.getCurrentPosition() >= 20000);
    }

    @Test
    public void aRecordingSequenceOffersItsFourChoicesAndGoesToTheEpisodes() {
        signIn();
        // The series' position names the episode that was left, 30 s into 240 s.
        putPosition("story-hour", new PlaybackPosition(new Date(),
                "https://secure.portal.example/content/api/series/story-hour/2/", 30000, 240000));
        PlaybackActivity screen = play(start(), "Story Hour");
        AlertDialog prompt = dialog();
        assertEquals("You left off in episode \"Episode 2: The Harbour\". Do you want to continue from there?",
                String.valueOf(shadowOf(prompt).getTitle()));
        // The prompt lists four choices, and the third (index 2) goes to the list of episodes.
        assertEquals(4, prompt.getListView().getAdapter().getCount());
        assertEquals("Go to List of Episodes", prompt.getListView().getAdapter().getItem(2).toString());

        shadowOf(prompt).clickOnItem(2);
        // Choosing it deletes the series' position on the server.
        Screens.await(() -> server.requests.stream().anyMatch(r -> r.method.equals("DELETE") && r.path.endsWith("/story-hour/")));
        // The player screen starts a Main page, which lists the series' episodes.
        Main episodes = Screens.open(Screens.started(screen));
        assertRows(episodes, "Episode 1: The Lighthouse", "Episode 2: The Harbour");
    }

    @Test
    public void positionsArePutWhilePlayingOnPauseAndAgainAfterSignIn() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        // Signed out the server refuses positions; they stay in the local store, not synced.
        advance(Duration.ofSeconds(30));
        Screens.await(() -> puts("briefing-1") == 1);
        // isDownloaded is false for the stored position, marking it as not yet synced with the
        // server.
        assertFalse(app.getPlaybackService().listener.getAll().iterator().next().isDownloaded());

        signIn();
        // The next page the app loads sends what could not be sent.
        start();
        Screens.await(() -> puts("briefing-1") == 2);
        // Allows 1000 ms either way around the 30 s that were played.
        assertEquals(30000, server.positionOf("listener", POSITIONS + "briefing-1/"), 1000);

        // Pausing sends one more PUT, the third.
        screen.getPlayButton().performClick();
        Screens.await(() -> puts("briefing-1") == 3);
    }

    @Test
    public void nextAndPreviousSaveThePositionOfTheItemThatWasLeft() {
        signIn();
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        advance(Duration.ofSeconds(20));
        screen.getNextButton().performClick();
        Screens.await(() -> server.positionOf("listener", POSITIONS + "briefing-1/") >= 0);
        awaitPlaying();
        // Skipping saved the first item at about 20 s, while the second item has nothing saved yet
        // (-1).
        assertEquals(20000, server.positionOf("listener", POSITIONS + "briefing-1/"), 1000);
        assertEquals(-1, server.positionOf("listener", POSITIONS + "briefing-2/"));

        advance(Duration.ofSeconds(3));
        screen.getPrevButton().performClick();
        Screens.await(() -> server.positionOf("listener", POSITIONS + "briefing-2/") >= 0);
        awaitPlaying();
        // Going back saves the second item at about 3 s and leaves the first item's 20 s
        // unchanged.
        assertEquals(3000, server.positionOf("listener", POSITIONS + "briefing-2/"), 1000);
        assertEquals(20000, server.positionOf("listener", POSITIONS + "briefing-1/"), 1000);
    }

    @Test
    public void forbiddenPlaybackShowsItsMessageAndDoesNotPlay() {
        signIn();
        Main music = Screens.open(tap(start(), "Music"));
        play(music, "Restricted Concert");
        assertEquals("This program may not be played in your region.", String.valueOf(shadowOf(dialog()).getMessage()));
        assertFalse(player().isBusy());
        // The refused item never creates a media player.
        assertTrue(player().player == null);
    }

    @Test
    public void theEmbeddedPageControlsPlaybackAndHearsTheEnd() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        WebView web = screen.getWebView();
        assertEquals("https://secure.portal.example/player/briefing.html", shadowOf(web).getLastLoadedUrl());
        // The page talks to the app through serocb: URLs carrying an encoded query; %3D is "=", so
        // this is action=pause.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "serocb:action%3Dpause");
        assertFalse(player().isBusy());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "serocb:action%3Dplay");
        awaitPlaying();

        // Both items end; then the page hears onCompletion.
        advance(Duration.ofSeconds(61));
        awaitPlaying();
        advance(Duration.ofSeconds(46));
        // The app reaches the page by loading a javascript: URL that calls onCompletion().
        Screens.await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("onCompletion()"));
    }

    /** Delivers a media button to the active session, as the system's media session service does. */
    void pressMediaButton(int keyCode) {
        android.content.Intent button = new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(android.content.Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Reaches the registered MediaSession.Callback by reading the field mCallback, first on
        // the session and then on the object held there, with Robolectric's reflection helper.
        Object session = service().getMediaSession().getMediaSession();
        Object handler = org.robolectric.util.ReflectionHelpers.getField(session, "mCallback");
        android.media.session.MediaSession.Callback callback = org.robolectric.util.ReflectionHelpers.getField(handler, "mCallback");
        callback.onMediaButtonEvent(button);
        idle();
    }

    @Test
    public void mediaButtonsAndAudioFocus() {
        play(news(), "Morning Briefing");
        awaitPlaying();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Screens.await(() -> !player().isBusy());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        awaitPlaying();

        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        stubserver.ShadowSeroPlayMediaPlayer sound = org.robolectric.shadow.api.Shadow.extract(player().player);
        // Ducking keeps playback going but lowers the volume to 0.2.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, sound.volume, 0.001f);
        // A transient loss pauses, and the gain after it resumes at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isBusy());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying();
        assertEquals(1f, sound.volume, 0.001f);
        // After a permanent loss, a later gain does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isBusy());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().isBusy());
    }

    @Test
    public void addAndRemovePresetButtons() {
        signIn();
        PlaybackActivity screen = play(news(), "Radio Lumen");
        // For a stream and a signed-in user, the add button appears once the item has loaded.
        Screens.await(() -> screen.addPresetButton.getVisibility() == View.VISIBLE);
        screen.addPresetButton.performClick();
        assertEquals(View.VISIBLE, screen.removePresetButton.getVisibility());
        // The preset is POSTed with the station's name in a "name" header.
        Screens.await(() -> server.requests.stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("/content/api/presets/")
                && "Radio Lumen".equals(r.header("name"))));

        screen.removePresetButton.performClick();
        assertEquals(View.VISIBLE, screen.addPresetButton.getVisibility());
        Screens.await(() -> server.requests.stream().anyMatch(r -> r.path.equals("/content/api/presets/delete/")));
    }

    @Test
    public void theShareMenuSharesTheItem() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        // A MenuBuilder gives a menu without an action bar; inflating it and then preparing it
        // applies the visibility for the loaded item.
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.playback_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
    }

    @Test
    public void theNowPlayingButtonOpensThePlayer() {
        Main sampler = start();
        // Hidden while nothing has been played.
        assertEquals(View.GONE, sampler.findViewById(R.id.btnNowPlaying).getVisibility());
        play(news(), "Morning Briefing");
        awaitPlaying();
        Main again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnNowPlaying).getVisibility());
        again.findViewById(R.id.btnNowPlaying).performClick();
        assertEquals(PlaybackActivity.class.getName(), Screens.started(again).getComponent().getClassName());
    }

    @Test
    public void theServiceStopsItself30SecondsAfterItIsUnboundWithNothingLoaded() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        host.deliverStarts(app);
        screen.getPlayButton().performClick();
        // A paused player is torn down after 30 s; then nothing is loaded.
        advance(Duration.ofSeconds(31));
        assertFalse(player().isLoaded());
        host.services.get(PlaybackService.class).unbind();
        // 29 s after unbinding the service is still running, and 2 s more (31 s in all) pass the
        // 30 s limit.
        advance(Duration.ofSeconds(29));
        assertFalse(shadowOf(service()).isStoppedBySelf());
        advance(Duration.ofSeconds(2));
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void aPositionPastTheEndOfALongItemIsNotTakenForTheEnd() {
        PlaybackActivity screen = play(news(), "Morning Briefing");
        awaitPlaying();
        PlaylistPlayer longPlayer = player();
        longPlayer.stopPlayer();
        // With no item current, seeking to item 0 has to be stored as a pending action.
        longPlayer.currentIndex = -1;
        // Half way through a 7 hour item: duration * 99 would overflow an int.
        longPlayer.seekToPosition(0, 12_600_000, 25_200_000);
        assertNotNull(longPlayer.pendingAction);
        // A pending action for index 0 shows that the position was not taken for the end of the
        // item.
        assertEquals(0, longPlayer.pendingAction.getIndex());
    }
}
