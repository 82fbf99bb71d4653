/*
 * Robolectric tests that drive Main screens the way a user would, against the StubServer that
 * AppTest starts. A test launches the app with start(), taps a row by its text, and opens the
 * Intent that the tap started with Screens.open. It then checks the page's rows, its latest
 * AlertDialog or the next started Intent. Tests run signed out unless they call signIn() first.
 * Work that finishes later is waited for with Screens.await or idle() before anything is asserted.
 */
package com.miteto.iblink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;

import app.download.MediaItem;
import app.download.PlaybackPosition;
import app.download.PositionUpdateRequest;
import com.miteto.iblink.ChatService;
import com.miteto.iblink.LoginActivity;
import com.miteto.iblink.PlaybackService;
import com.miteto.iblink.R;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Screens;
import testsupport.AppTest;

public class MainTest extends AppTest {
    /**
     * Base of the content URLs the tests hand to the app and of the web URLs they expect screens
     * to open.
     */
    static final String PORTAL = "https://secure.portal.example";

    /**
     * Reads the message of the most recently shown AlertDialog. String.valueOf turns a null
     * message into the text "null" instead of throwing.
     */
    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void startShowsTheSamplerSignedOutAndTheHomePageSignedIn() {
        // Signed out, the launch lands on the sampler. assertRows only checks that each name is
        // present, not their order or that no other rows exist.
        Main sampler = start();
        assertRows(sampler, "News", "Local Content", "Presets", "Downloads", "Recently Played");

        signIn();
        // The same launch path, once signed in, lands on the home page instead of the sampler.
        Main home = start();
        List<String> rows = rows(home);
        assertRows(home, "News", "Downloads", "Recently Played");
        // The home page's own Presets entry stands for the presets; Search moves to the search box.
        assertEquals(1, rows.stream().filter("Presets"::equals).count());
        assertFalse(rows.contains("Search"));
        // Search is reached through this box, which is shown only on the signed-in home page.
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchEdit).getVisibility());
    }

    @Test
    public void tappingAnEntryOpensItsPageWithItsPopupMessage() {
        Main sampler = start();
        // The tap only yields the Intent; Screens.open builds the page it names, and the page
        // title is taken from the tapped entry.
        Main news = Screens.open(tap(sampler, "News"));
        assertEquals("News", news.getTitle());
        // Exact list and order, so any extra or reordered row from the server fails here.
        assertEquals(List.of("Morning Briefing", "Evening Report", "Radio Lumen"), rows(news));
        // The popup message is shown as a dialog when the page opens, so it is the latest dialog
        // at this point.
        assertEquals("News is updated every hour.", dialogMessage());

        // The sampler can be tapped again because tap only reads the Intent that was started,
        // leaving the sampler on screen.
        Main music = Screens.open(tap(sampler, "Music"));
        assertEquals("Music", music.getTitle());
        assertEquals(List.of("Jazz Hour", "Folk Corner", "Restricted Concert"), rows(music));
    }

    @Test
    public void instantSearchShowsResultsAndClearingRestoresThePage() {
        signIn();
        Main home = start();
        EditText search = home.findViewById(R.id.searchEdit);
        // Typing alone starts the search; nothing is submitted, so the results arrive later and
        // are polled for.
        search.setText("brief");
        Screens.await(() -> rows(home).contains("Morning Briefing"));
        // The clear button appears while the box holds text.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnClearSearch).getVisibility());

        home.findViewById(R.id.btnClearSearch).performClick();
        // Clearing brings back the home rows without waiting on the server.
        assertRows(home, "News", "Downloads");
        assertFalse(rows(home).contains("Morning Briefing"));

        // Cleared while it still loads, a search leaves the page as it was.
        List<String> before = rows(home);
        // Setting and clearing straight away cancels the search before its results can replace the
        // rows.
        search.setText("jazz");
        search.setText("");
        // A null load task means no load is still running, so the rows can no longer change.
        Screens.await(() -> home.getLoadTask() == null);
        assertEquals(before, rows(home));
        // The page kept as the unfiltered one must still be home, not the cancelled search.
        assertEquals("home", home.getUnfilteredPage().type);
    }

    @Test
    public void aPlaylistOrChatRoomArrivingAfterTheScreenStoppedStartsNothing() {
        Main sampler = start();
        // Granting microphone access up front means a permission prompt is not what keeps the chat
        // room from starting.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String[] path : new String[][] {{"News", "Morning Briefing"}, {"Chat Rooms", "Lounge"}}) {
            // Built through a controller, unlike Screens.open, so the page can be paused and
            // stopped by hand.
            ActivityController<Main> page = Robolectric.buildActivity(Main.class, tap(sampler, path[0])).setup();
            // The tap starts loading; the screen is stopped before the answer arrives.
            Screens.tap(list(page.get()), path[1]);
            page.pause().stop();
            // Waits for the load to finish after the stop, so the checks below see what its result
            // did.
            Screens.await(() -> page.get().getLoadTask() == null);
            // A load result for a stopped screen must not open the player or chat screen.
            assertNull(shadowOf(page.get()).getNextStartedActivity());
        }
        // Neither service may have created a player or a chat client because of the late results.
        assertNull(host.service(PlaybackService.class).getPlayer());
        assertNull(host.service(ChatService.class).getChatClient());
    }

    @Test
    public void aScreenRecreatedBehindSignInOrAWebPageHasNothingToRunAfterIt() {
        Main sampler = start();
        // Results for request codes 1000 and 1001 reach a freshly built sampler that has no
        // follow-up stored, so nothing may start.
        shadowOf(sampler).callOnActivityResult(1000, Activity.RESULT_OK, null);
        shadowOf(sampler).callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertNull(shadowOf(sampler).getNextStartedActivity());
    }

    @Test
    public void presetsComeFromTheLocalStoreThenFromTheServerOnceSignedIn() {
        MediaItem jazz = new MediaItem("Jazz Hour", PORTAL + "/content/api/playlists/jazz/", null);
        // Putting the item straight into the download store makes it a local preset while signed
        // out.
        app.getDownloadStore().store.add(jazz);
        Main presets = Screens.open(tap(start(), "Presets"));
        assertEquals(List.of("Jazz Hour"), rows(presets));

        signIn();
        Main home = start();
        // After sign-in the local presets are uploaded, then kept by the server.
        Screens.await(() -> !app.getDownloadStore().store.contains(jazz));
        Main serverPresets = Screens.open(tap(home, "Presets"));
        // The same item now comes back in the server's Presets list.
        assertEquals(List.of("Jazz Hour"), rows(serverPresets));
    }

    @Test
    public void recentlyPlayedComesFromLocalPositionsThenFromTheServer() {
        MediaItem episode = new MediaItem("Episode 1: The Lighthouse", PORTAL + "/content/api/series/story-hour/1/", null);
        String positionUrl = PORTAL + "/content/api/positions/story-hour-1/";
        // Stores a position of 5000 out of 60000, dated now, under the episode's position URL.
        PlaybackPosition position = new PlaybackPosition(new Date(), 5000, 60000);
        // Recording it through the playback listener makes it a local entry that Recently Played
        // lists while signed out.
        app.getPlaybackService().listener.put(positionUrl, position, episode, true);
        Main recent = Screens.open(tap(start(), "Recently Played"));
        assertEquals(List.of("Episode 1: The Lighthouse"), rows(recent));

        signIn();
        boolean[] sent = new boolean[1];
        // Uploads the same position and waits for the success callback, so the server knows it
        // before the page is opened.
        app.getApiClient().enqueue(new PositionUpdateRequest(positionUrl, position, ok -> sent[0] = true, null));
        Screens.await(() -> sent[0]);
        Main serverRecent = Screens.open(tap(start(), "Recently Played"));
        assertEquals(List.of("Episode 1: The Lighthouse"), rows(serverRecent));
    }

    @Test
    public void localContentAsksForLocationAndLoadsThePageForTheFix() {
        Main sampler = start();
        Screens.tap(list(sampler), "Local Content");
        // Tapping Local Content first asks for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(sampler).getLastRequestedPermission().requestedPermissions[0]);
        // Drops whatever the tap started, so the later Screens.started call sees only the screen
        // opened after the fix.
        shadowOf(sampler).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled, so the fix below must come from it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Delivers the grant by hand under request code 1003, as the system would after the user
        // agrees.
        sampler.onRequestPermissionsResult(1003, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Asked again before the first fix arrives, the user is told the location is unknown.
        Screens.tap(list(sampler), "Local Content");
        // The same dialog shows for a second tap while there is still no fix.
        assertEquals(app.getString(R.string.location_unknown), dialogMessage());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.48);
        fix.setLongitude(-0.2);
        // Once the fix arrives the sampler starts the Local Content page for it.
        shadowOf(locations).simulateLocation(fix);
        Main local = Screens.open(Screens.started(sampler));
        assertEquals(List.of("Harbour City Radio", "Valley Talk"), rows(local));
    }

    @Test
    public void aRefusedPageOpensSignInAndLoadsAgainAfterIt() {
        Main sampler = start();
        // A signed-out tap on this entry is refused by the server, and the sampler starts the
        // sign-in screen instead of the page.
        Intent signIn = tap(sampler, "Members Lounge");
        LoginActivity login = Screens.open(signIn);
        EditText password = login.findViewById(R.id.passwordEdit);
        ((EditText) login.findViewById(R.id.usernameEdit)).setText("listener");
        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Wrong credentials show this dialog, and the password field is emptied for another try.
        assertEquals(app.getString(R.string.wrong_username_or_password), dialogMessage());
        assertEquals("", password.getText().toString());

        password.setText("open-sesame");
        login.findViewById(R.id.btnLogin).performClick();
        // A right password finishes sign-in with RESULT_OK.
        Screens.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Handing the result back to the sampler makes it load the refused page again;
        // Screens.follow opens what it starts next.
        shadowOf(sampler).receiveResult(signIn, Activity.RESULT_OK, null);
        Main members = Screens.follow(sampler);
        assertEquals(List.of("Members Podcast"), rows(members));
    }

    @Test
    public void signInScreenOpensForgotLogin() {
        LoginActivity login = Screens.open(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.btnForgotLoginInfo).performClick();
        // The forgot-login button opens the web page in a browser through a VIEW intent.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://secure.example/user/forgot_login_info.html", forgot.getDataString());

    }

    @Test
    public void logOutFromTheMenu() {
        signIn();
        Main home = start();
        // The menu is inflated into a MenuBuilder and prepared by hand, as the system would do
        // before showing it.
        Menu menu = new MenuBuilder(home);
        home.getMenuInflater().inflate(R.menu.main_menu, menu);
        home.onPrepareOptionsMenu(menu);
        // Log out is shown only while signed in.
        assertTrue(menu.findItem(R.id.menu_item_log_out).isVisible());

        shadowOf(home).clickMenuItem(R.id.menu_item_log_out);
        // Logging out asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation posted to the main looper.
        idle();
        assertFalse(app.getApiClient().isLoggedIn());
        Intent next = shadowOf(home).getNextStartedActivity();
        // Masking keeps only the CLEAR_TOP bit, so other flags on the Intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void anActionMessageShowsItsDialogAndButton() {
        Main sampler = start();
        Screens.tap(list(sampler), "Renew Membership");
        // The action message comes from the server, so the dialog is waited for.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your membership has ended.", dialogMessage());
        assertEquals("Renew", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button carries the action's label and, when pressed, opens the action's web
        // page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent renew = shadowOf(sampler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, renew.getAction());
        assertEquals(PORTAL + "/user/renew.html", renew.getDataString());
    }

    @Test
    public void unsupportedContentAndFailedRequestsShowTheirDialogs() {
        Main sampler = start();
        // Content that the app cannot show ends in a dialog rather than a page.
        Screens.tap(list(sampler), "Odd Format");
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.unsupported_content), dialogMessage());

        // With the server gone the request fails; the failure arrives later, so the dialog text is
        // polled for.
        server.stop();
        Screens.tap(list(sampler), "Story Hour");
        Screens.await(() -> app.getString(R.string.content_request_failure).equals(dialogMessage()));
    }

    @Test
    public void aCachedPageIsShownWhenTheServerFails() {
        Main sampler = start();
        // The first visit fills the cache for News.
        Screens.open(tap(sampler, "News"));
        server.stop();
        Main cached = Screens.open(tap(sampler, "News"));
        // After the server stops, the cached copy gives the same rows as the first visit.
        assertEquals(List.of("Morning Briefing", "Evening Report", "Radio Lumen"), rows(cached));
    }

    @Test
    public void anAppLinkAndAPlainUrlOpenTheirPages() {
        // The app-link data is a URL-encoded JSON object whose target_url names the page to open.
        String data = Uri.encode("{\"target_url\":\"" + PORTAL + "/content/api/categories/2/\"}");
        Main viaAppLink = Screens.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("miteto-sero://open?al_applink_data=" + data), app, Main.class));
        // The Main built from the link starts the target page, which has the same rows as News.
        assertEquals(List.of("Morning Briefing", "Evening Report", "Radio Lumen"), rows(Screens.follow(viaAppLink)));

        Main viaUrl = Screens.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse(PORTAL + "/content/api/categories/3/"), app, Main.class));
        assertEquals(List.of("Jazz Hour", "Folk Corner", "Restricted Concert"), rows(Screens.follow(viaUrl)));
    }

    @Test
    public void theShareItemShowsForAPageWithAShareUrl() {
        Main sampler = start();
        Main news = Screens.open(tap(sampler, "News"));
        for (Main page : new Main[] {sampler, news}) {
            Menu menu = new MenuBuilder(page);
            page.getMenuInflater().inflate(R.menu.main_menu, menu);
            page.onPrepareOptionsMenu(menu);
            // Only News has a share URL, so only its menu shows the share item.
            boolean shared = page == news;
            assertEquals(shared, menu.findItem(R.id.menu_item_share).isVisible());
            if (shared) {
                // A visible share item must also carry its action provider.
                assertNotNull(MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share)));
            }
        }
    }
}
