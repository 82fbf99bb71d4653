/*
 * Robolectric tests of WebActivity, the app's web screen. They check which URL and title it opens,
 * which links stay in the WebView, and how serocb: messages from the page drive the app. Those
 * messages include finishing a detour page, passing sign-up results back, signing in from the page
 * and recording a voice message. Recording runs against Robolectric's shadow MediaPlayer and
 * MediaCodec. The test then parses the ADTS file that was written, plays it back, uploads it and
 * checks the bytes the stub server received.
 */
package com.miteto.iblink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.miteto.iblink.activity.Main;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Screens;
import testsupport.AppTest;

public class WebTest extends AppTest {
    static final String PORTAL = "https://secure.portal.example";

    /** The page opens a serocb: link carrying this message. */
    static boolean send(WebActivity screen, String message) {
        WebView web = screen.getWebView();
        // The message is URI-encoded after the serocb: prefix; the return value says whether the
        // client handled the URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "serocb:" + Uri.encode(message));
    }

    static void advance(Duration time) {
        // Runs main-looper tasks that fall due within the given time, standing in for elapsed
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void aWebLinkOpensTheWebScreenOnItsUrlWithItsTitle() {
        Intent help = tap(start(), "Help");
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        WebActivity screen = Screens.open(help);
        assertEquals("Help", screen.getTitle());
        WebView web = screen.getWebView();
        assertEquals(PORTAL + "/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("VoiceMessageRecorder"));
        // Portal pages load inside the WebView (false), while links elsewhere are taken over by
        // the app (true).
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PORTAL + "/user/terms.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://community.example.org/"));
    }

    @Test
    public void aDetourPageThatIsDoneReturnsOkAndTheLoadRunsAgain() {
        Main sampler = start();
        Intent detour = tap(sampler, "Terms Update");
        // The detour carries its URL as the intent's data and its title as an extra.
        assertEquals(PORTAL + "/user/terms.html", detour.getDataString());
        assertEquals("Terms of Service", detour.getStringExtra("title"));
        WebActivity terms = Screens.open(detour);
        // The done message finishes the page with RESULT_OK.
        assertTrue(send(terms, "action=done"));
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        // Counted first because earlier loads may already have requested this path.
        long before = server.requests.stream().filter(r -> r.path.equals("/content/api/members/terms/")).count();
        // Feeding the OK result back to the page that started the detour makes it run its load
        // once more.
        shadowOf(sampler).receiveResult(detour, shadowOf(terms).getResultCode(), null);
        Screens.await(() -> server.requests.stream().filter(r -> r.path.equals("/content/api/members/terms/")).count() == before + 1);
    }

    @Test
    public void signUpReturnsItsResultToTheSignInScreen() {
        LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.btnSignup).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        WebActivity page = Screens.open(signUp);
        assertEquals("Create an Account", page.getTitle());
        send(page, "action=done");
        // The sign-up result is handed on, so the sign-in screen also finishes with OK.
        shadowOf(login).receiveResult(signUp, shadowOf(page).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void inPageSignInSucceedsOrShowsTheAlert() {
        WebActivity page = Screens.open(tap(start(), "Member Sign In"));
        // A wrong password shows an alert and keeps the page open.
        send(page, "action=login&username=listener&password=wrong");
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.wrong_username_or_password),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(page.isFinishing());

        send(page, "action=login&username=listener&password=open-sesame");
        Screens.await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(app.getApiClient().isLoggedIn());
    }

    /** Opens the voice-message page and starts a recording (the cue plays first). */
    WebActivity record() {
        // Robolectric's MediaInfo takes a duration and a preparation delay, so every source is 300
        // ms long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The device's AAC encoder, for this test: it passes the samples through.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1764, 1764, (in, out) -> out.put(in)));
        // Without this permission the record button would have nothing to record with.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebActivity page = Screens.open(tap(start(), "Voice Message"));
        // The upload URL is encoded on its own so that its characters cannot split the message's
        // parameters.
        send(page, "action=voice_message&upload_url=" + Uri.encode(PORTAL + "/user/voice_messages/"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnRecord).getVisibility());
        page.findViewById(R.id.btnRecord).performClick();
        // Waits out the 300 ms cue, after which recording is under way.
        advance(Duration.ofMillis(300));
        assertTrue(page.voiceMessage.recording);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnStopRecording).getVisibility());
        return page;
    }

    @Test
    public void aVoiceMessageIsRecordedAsAdtsPlayedBackAndUploaded() throws Exception {
        WebActivity page = record();
        // Waits until more than 10,000 bytes have been written.
        Screens.await(() -> new File(page.voiceMessage.outputPath).length() > 10_000);
        page.findViewById(R.id.btnStopRecording).performClick();
        byte[] file = Files.readAllBytes(new File(page.voiceMessage.outputPath).toPath());
        // Every frame starts with an ADTS header whose length field gives the next frame.
        int frames = 0;
        // ADTS frames start with the sync bytes 0xFF 0xF1. The 13-bit frame length, header
        // included, is made of the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte
        // 5. Adding it therefore moves to the next frame; for example, byte 4 = 0x2E with those
        // other bits 0 gives 368.
        for (int at = 0; at < file.length; frames++) {
            assertEquals(0xFF, file[at] & 0xFF);
            assertEquals(0xF1, file[at + 1] & 0xFF);
            at += ((file[at + 3] & 0x3) << 11) | ((file[at + 4] & 0xFF) << 3) | ((file[at + 5] & 0xFF) >> 5);
        }
        assertTrue(frames > 1);

        page.findViewById(R.id.btnPlayMessage).performClick();
        assertTrue(page.playbackPlayer.isPlaying());
        advance(Duration.ofMillis(300));
        // Once the 300 ms message ends, the playback player is released and set to null.
        assertNull(page.playbackPlayer);

        page.findViewById(R.id.btnSendMessage).performClick();
        Screens.await(() -> server.uploads.received.size() == 1);
        // The upload holds exactly the bytes of the recorded file.
        assertArrayEquals(file, server.uploads.received.get(0));
        // pendingReload is cleared once the upload has been handled.
        Screens.await(() -> !page.pendingReload);
    }

    @Test
    public void losingAudioFocusStopsTheRecording() {
        WebActivity page = record();
        Screens.await(() -> new File(page.voiceMessage.outputPath).length() > 0);
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Losing audio focus stops recording, hides the stop button and offers sending what was
        // recorded.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(page.voiceMessage.recording);
        assertEquals(View.GONE, page.findViewById(R.id.btnStopRecording).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnSendMessage).getVisibility());
    }
}
