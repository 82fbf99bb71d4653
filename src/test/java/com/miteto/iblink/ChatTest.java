/*
 * Checks the chat rooms feature: the screen's permission request, joining through ChatService, and
 * the in-process LocalServer standing in for the chat server. Tests join rooms and then drive
 * push-to-talk, mute and unmute, text messages and spoken announcements. They also cover listener
 * removal, sticky restarts, reconnecting, the error dialog and leaving. LocalServer is static, so
 * it is reset before each test to clear users and refusals left by the one before. pump() advances
 * the main looper in 100 ms steps until the session's events have produced the expected state.
 */
package com.miteto.iblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Switch;

import app.session.TeamTalkSession;
import com.miteto.iblink.activity.Main;
import dk.galbemex.LocalServer;
import dk.galbemex.TeamTalkBase;
import dk.galbemex.TextMessage;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Screens;
import testsupport.AppTest;

public class ChatTest extends AppTest {
    @Before
    public void resetChatServer() {
        LocalServer.reset();
    }

    /** Lets the session's event loop (every 100 ms) run until the condition holds. */
    static void pump(BooleanSupplier condition) {
        // At most 100 steps of 100 ms, which is 10 seconds of looper time, before the final
        // assertion reports "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    ChatService service() {
        return host.service(ChatService.class);
    }

    TeamTalkSession session() {
        return service().getChatClient();
    }

    Main rooms() {
        return Screens.open(tap(start(), "Chat Rooms"));
    }

    ChatActivity join(String room) {
        // Granting the microphone first means tapping the room joins directly instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity screen = Screens.open(tap(rooms(), room));
        pump(() -> session() != null && session().isOpen());
        return screen;
    }

    static List<String> users(ChatActivity screen) {
        return Screens.rows((ListView) screen.findViewById(R.id.userListView));
    }

    static List<String> history(ChatActivity screen) {
        return Screens.rows((ListView) screen.findViewById(R.id.textChatHistoryView));
    }

    static void touch(View view, int action) {
        // Only the action matters; the times, the position and the meta state are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void aChatRoomAsksForTheMicrophoneThenJoins() {
        int alice = LocalServer.join("Alice", "/Lounge/");
        LocalServer.talk(alice, true);
        Main page = rooms();
        Screens.tap(list(page), "Lounge");
        // The permission is not granted yet, so tapping the room must request it first.
        Screens.await(() -> shadowOf(page).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Discards any activity already recorded as started, so the one read next is the one
        // started after the permission result.
        shadowOf(page).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.onRequestPermissionsResult(1003, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});

        ChatActivity screen = Screens.open(Screens.started(page));
        // While in the room, the service must be in the foreground with a notification.
        assertTrue(shadowOf(service()).getLastForegroundNotification() != null && !shadowOf(service()).isForegroundStopped());
        assertEquals("The Lounge", screen.getTitle());
        pump(() -> session().isOpen());
        // A user who is already talking is listed with a "(talking)" suffix.
        assertEquals(List.of("Alice (talking)"), users(screen));
        assertTrue(shadowOf(app.getSoundPool()).wasResourcePlayed(R.raw.chat_welcome));
    }

    @Test
    public void pushToTalkTransmitsWhileHeld() {
        ChatActivity screen = join("Lounge");
        View talk = screen.findViewById(R.id.btnTalk);
        assertEquals(View.VISIBLE, talk.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnUnmute).getVisibility());
        TeamTalkBase client = session().client;
        touch(talk, MotionEvent.ACTION_DOWN);
        // Pressing down must start voice transmission and play the start-talking sound; lifting
        // must stop both.
        assertTrue(client.voiceTransmission);
        assertTrue(shadowOf(app.getSoundPool()).wasResourcePlayed(R.raw.chat_start_talking));
        touch(talk, MotionEvent.ACTION_UP);
        assertFalse(client.voiceTransmission);
        assertTrue(shadowOf(app.getSoundPool()).wasResourcePlayed(R.raw.chat_stop_talking));

        // The system cancelling the touch stops talking too.
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_CANCEL);
        // ACTION_CANCEL must end transmission just as ACTION_UP does.
        assertFalse(client.voiceTransmission);
    }

    @Test
    public void aMessageFromNoKnownSenderIsPassedOver() {
        ChatActivity screen = join("Lounge");
        TextMessage broadcast = new TextMessage();
        broadcast.nMsgType = 3;
        broadcast.nFromUserID = 9999;
        broadcast.szMessage = "The server restarts soon.";
        // The message comes from a sender id the session has not seen, and the history must stay
        // empty.
        session().onUserTextMessage(broadcast);
        assertTrue(history(screen).isEmpty());
    }

    @Test
    public void muteAndUnmuteInAFullDuplexRoom() {
        ChatActivity screen = join("Family Call");
        View unmute = screen.findViewById(R.id.btnUnmute);
        // A full-duplex room swaps the talk button for unmute.
        assertEquals(View.GONE, screen.findViewById(R.id.btnTalk).getVisibility());
        assertEquals(View.VISIBLE, unmute.getVisibility());
        unmute.performClick();
        TeamTalkBase client = session().client;
        assertTrue(client.voiceActivation);
        // Unmuting switches to voice activation at level 3; muting turns it off and brings the
        // unmute button back.
        assertEquals(3, client.voiceActivationLevel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnMute).getVisibility());
        screen.findViewById(R.id.btnMute).performClick();
        assertFalse(client.voiceActivation);
        assertEquals(View.VISIBLE, unmute.getVisibility());
    }

    @Test
    public void textMessagesAreSentAndReceived() {
        int alice = LocalServer.join("Alice", "/Lounge/");
        ChatActivity screen = join("Lounge");
        screen.messageEdit.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping the field must raise the soft keyboard once 100 ms of looper time has passed.
        assertTrue(shadowOf((InputMethodManager) app.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        screen.messageEdit.setText("Hello all");
        screen.messageEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending through the IME action must clear the field.
        assertEquals("", screen.messageEdit.getText().toString());
        LocalServer.say(alice, "Hi Lee");
        pump(() -> history(screen).contains("Alice: Hi Lee"));
        // The local user's own message also appears in the history, prefixed with their name.
        assertTrue(history(screen).contains("Lee: Hello all"));
    }

    @Test
    public void theAnnounceSwitchesChooseWhatIsAnnounced() {
        AccessibilityManager accessibility = (AccessibilityManager) app.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
        // Announcements are checked only with accessibility enabled, so the shadow manager is
        // switched on first.
        shadowOf(accessibility).setEnabled(true);
        ChatActivity screen = join("Lounge");
        Switch comeAndGo = screen.findViewById(R.id.announceComeAndGoSwitch);
        comeAndGo.performClick();
        // The first click turns come-and-go announcements off, which the stored false confirms
        // against a default of true.
        assertFalse(screen.preferences.getBoolean("announceComeAndGo", true));
        int bob = LocalServer.join("Bob", "/Lounge/");
        LocalServer.say(bob, "Evening");
        pump(() -> history(screen).contains("Bob: Evening"));
        // Turned back on before the leave, so only the leave is announced, and not the join before
        // it.
        comeAndGo.performClick();
        LocalServer.leave(bob);
        pump(() -> users(screen).isEmpty());
        List<String> said = shadowOf(accessibility).getSentAccessibilityEvents().stream()
                .filter(e -> e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT)
                .map(e -> e.getText().get(0).toString()).collect(Collectors.toList());
        // The exact list proves the join was not announced while the switch was off, while the
        // message was.
        assertEquals(List.of("Bob: Evening", "Bob has left the chat room."), said);
    }

    @Test
    public void aDestroyedScreenNoLongerListensToTheRoom() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, tap(rooms(), "Lounge")).setup();
        pump(() -> session() != null && session().isOpen());
        // The open screen must be among the session's listeners, and destroying it must remove it.
        assertTrue(session().listeners.contains(screen.get()));
        screen.pause().stop().destroy();
        assertFalse(session().listeners.contains(screen.get()));
    }

    @Test
    public void theSystemRestartsTheServiceWithNoIntent() {
        // A null intent is what the system passes on a restart; the service must still ask to be
        // restarted.
        assertEquals(Service.START_STICKY, service().onStartCommand(null, 0, 1));
    }

    @Test
    public void aLostConnectionReconnects() {
        ChatActivity screen = join("Lounge");
        TeamTalkSession session = session();
        int before = session.localUserId;
        LocalServer.dropConnections();
        // Dropping connections forces a reconnect, which shows as a new local user id once the
        // session is open again.
        pump(() -> session.localUserId != before && session.isOpen());
        // The screen must still point to the same session object after reconnecting.
        assertEquals(session, screen.chatRoom);
    }

    @Test
    public void anErrorShowsItsDialogAndOkLeavesTheRoom() {
        // The next login is refused with this message, which must appear as the dialog text.
        LocalServer.refuseNextLogin("The server is full.");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity screen = Screens.open(tap(rooms(), "Lounge"));
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The server is full.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Pressing OK must close the screen and leave no session.
        assertNull(session());
    }

    @Test
    public void leavingEndsTheSessionTheNotificationAndTheService() {
        ChatActivity screen = join("Lounge");
        host.deliverStarts(app);
        TeamTalkSession session = session();
        // Finishing the screen must close the session and take the service out of the foreground.
        screen.finish();
        assertNull(session());
        assertFalse(session.isOpen());
        assertTrue(shadowOf(service()).isForegroundStopped());
        host.services.get(ChatService.class).unbind();
        // Only once the binding is released does the service stop itself.
        assertTrue(shadowOf(service()).isStoppedBySelf());

        // Losing audio focus leaves as well.
        join("Lounge");
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Calls the focus listener directly with a permanent loss, which must leave the room as
        // well.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(session());
    }
}
