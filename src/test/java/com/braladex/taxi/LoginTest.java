/*
 * Exercises the driver app's login, its main menu, leaving the app and sound playback under
 * Robolectric, against a local dispatch server whose state each test seeds and then inspects.
 * Tests drive screens through the base class helpers (logging in, opening activities, idling the
 * main looper until a condition holds). They check both sides: the activity started next, dialogs
 * and notifications on the app side, and the requests the server recorded, which it keeps by
 * request code. Static state on TaxiApplication (orderState, serverConnection, soundPlayer) is
 * read and written directly, so assertions see whatever the login left there.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.About;
import com.braladex.taxi.activity.MainInet;

/** Logging in against the dispatch stand-in, the main menu and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    @Test
    public void rightPasswordOpensMainMenu() throws Exception {
        Activity login = logIn("demo", "demo");
        // A successful login is shown by the next started activity being the main menu, not by any
        // flag.
        assertTrue(lastStarted().getComponent().getClassName().endsWith("MainInet"));
        assertNotNull(server.state().lastRequest(1));
        // After the login exactly one notification is posted, as counted by the notification
        // manager's shadow.
        android.app.NotificationManager notices = login.getSystemService(android.app.NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStays() throws Exception {
        Activity login = typeLogin("demo", "wrong");
        TextView error = login.findViewById(R.id.errorText);
        // The server's error arrives asynchronously, so the main looper is idled for up to 15 s
        // until the error view gets any text.
        assertTrue(idleUntil(() -> error.getText().length() > 0, 15000));
        assertEquals("Неверный логин или пароль", error.getText().toString());
        assertFalse(TaxiApplication.orderState.loginCompleted);
        Intent next = lastStarted();
        // Either nothing was started at all, or whatever was started is not the main menu.
        assertTrue(next == null || !next.getComponent().getClassName().endsWith("MainInet"));
    }

    @Test
    public void tooOldAppIsToldAndNotLoggedIn() throws Exception {
        // A minimum version above the app's own makes the server refuse the client, and the shown
        // error must quote that required version.
        server.state().minAppVersion = "99.0";
        Activity login = typeLogin("demo", "demo");
        TextView error = login.findViewById(R.id.errorText);
        assertTrue(idleUntil(() -> error.getText().toString().contains("99.0"), 15000));
        // No request with code 2 was recorded, so the login sequence stopped before that step.
        assertTrue(server.state().requests(2).isEmpty());
    }

    @Test
    public void staleTokenWipesSavedCredentials() throws Exception {
        // A token saved before the login; the server is expected to reject it.
        TaxiApplication.serverConnection.setUuid("stale-token");
        typeLogin("demo", "demo");
        // User name, password and token are all cleared to empty strings, and the wipe is awaited
        // because it follows the server's reply.
        assertTrue(idleUntil(() -> TaxiApplication.serverConnection.getUserName().isEmpty(), 15000));
        assertEquals("", TaxiApplication.serverConnection.getPassword());
        assertEquals("", TaxiApplication.serverConnection.getUuid());
        // The old token went out in field 145 of the first code-2 request, so the server saw it
        // before the app cleared it.
        assertEquals("stale-token", server.state().requests(2).get(0).root.str(145));
    }

    @Test
    public void unreachableServerIsSkipped() throws Exception {
        int port;
        // Binding port 0 takes a free port; closing the socket when the try block ends leaves
        // nothing listening there, so connecting to it is refused.
        try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
            port = gone.getLocalPort();
            // The dead address is put first in the semicolon-separated server list, so the login
            // has to move past it to a working entry.
            servers = "127.0.0.1:" + port + ";" + servers;
        }
        logIn("demo", "demo");

        // A connection that failed to open says so and sends nothing.
        app.messages.SocketConnection failed = new app.messages.SocketConnection();
        try {
            // Opening the socket throws an IOException here; the catch is empty because the
            // failure is what the test wants.
            failed.connect("127.0.0.1", port);
        } catch (java.io.IOException expected) {
        }
        assertFalse(failed.isConnected());
        // send reports false instead of throwing when the connection never opened.
        assertFalse(failed.send(new byte[] {1}));
    }

    /** Clicks the main menu item with this text. */
    private static void clickItem(Activity menu, String text) {
        // Items are compared with equals against the adapter's items, so the menu adapter must
        // hold the item texts themselves; the click is made with a null view.
        ListView list = menu.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                return;
            }
        // Reached only when no item matched, so a renamed menu entry fails the test here.
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog, so it must follow the
     * action that raised that dialog.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void menuItemOpensItsScreen() throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        // the permission request over the menu shows its HTML line breaks as breaks, not as tags
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("<br/>"));
        clickItem(menu, "Финансы");
        assertTrue(lastStarted().getComponent().getClassName().endsWith("Finance"));
        // an interrupted request (no results) is a refusal
        menu.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("невозможна"));
    }

    @Test
    public void loadingDialogGoesWithItsScreen() throws Exception {
        try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
            // The only server entry points at a closed port, so no reply ever comes and the
            // loading dialog stays up.
            servers = "127.0.0.1:" + gone.getLocalPort();
        }
        typeLogin("demo", "demo"); // no server answers: the login's data doesn't come
        open(MainInet.class, null);
        open(About.class, null);
        back();
        // After going to About and back, exactly one progress dialog is still showing: the menu's
        // dialog was neither dropped nor shown a second time.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
    }

    @Test
    public void sosIsConfirmedAndReachesDispatcher() throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        clickItem(menu, "SOS");
        confirm();
        // The condition is never true, so this just lets 2 s of main-looper time pass before the
        // request is awaited.
        idleUntil(() -> false, 2000);
        assertTrue(idleUntil(() -> server.state().lastRequest(80) != null, 10000));
        // Field 22 of the code-80 request carries the text SOS.
        assertEquals("SOS", server.state().lastRequest(80).root.str(22));
    }

    @Test
    public void corpInfoSectionShowsItsText() throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        clickItem(menu, "Корпоративная информация");
        // follow returns the screen the menu click started, which is the list of sections.
        Activity list = follow();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 0);
        // A one-element array lets the lambda store the started intent, since a captured local
        // must be effectively final.
        Intent[] text = new Intent[1];
        assertTrue(idleUntil(() -> (text[0] = lastStarted()) != null, 10000));
        assertEquals("Контакты", text[0].getStringExtra("Caption"));
        assertTrue(text[0].getStringExtra("Text").startsWith("Диспетчерская"));
    }

    @Test
    public void exitClosesShiftThenEverything() throws Exception {
        // The account starts with status 1, so leaving the app has a shift to close.
        server.state().account("demo").status = 1;
        logIn("demo", "demo");
        List<DataSource> sounded = new ArrayList<>();
        // Every sound asked of the media player is recorded and given 1000 ms of media, so a sound
        // is still playing when the app exits.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> { sounded.add(sound); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        TaxiApplication.soundPlayer.play(R.raw.reminder); // still sounding at the exit
        Activity menu = open(MainInet.class, null);
        menu.onBackPressed();
        confirm();
        assertTrue(idleUntil(menu::isFinishing, 10000));
        // Field 3 of the code-4 request is 0; -1 is returned only if the field is missing, which
        // would fail the assertion.
        assertEquals(0, server.state().lastRequest(4).root.integer(3, -1));
        assertEquals(0, server.state().account("demo").status);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertTrue(stopped.getComponent().getClassName().endsWith("KeepAliveService"));
        assertFalse(String.valueOf(lastToast()).startsWith("KeepAliveService")); // logged, not shown
        assertFalse(TaxiApplication.orderState.loginCompleted);
        // Playing after the exit must reach the media player once more, so the player is not left
        // stuck on the sound interrupted at exit.
        int before = sounded.size();
        TaxiApplication.soundPlayer.play(R.raw.reminder); // sounds again in the same process
        assertEquals(before + 1, sounded.size());
    }

    @Test
    public void soundWhosePlayerCannotBeMadeLetsTheNextOnePlay() throws Exception {
        List<DataSource> asked = new ArrayList<>();
        // no media for the first sound, so its player is not created
        ShadowMediaPlayer.setMediaInfoProvider(sound -> { asked.add(sound); return asked.size() == 1 ? null : new ShadowMediaPlayer.MediaInfo(1000, 0); });
        TaxiApplication.soundPlayer.play(R.raw.alert);
        TaxiApplication.soundPlayer.play(R.raw.reminder);
        // Both sounds asked for media, so the failed first player did not block the queue.
        assertEquals(2, asked.size());
    }
}
