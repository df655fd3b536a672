package com.braladex.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.TaxiApplication;
import dispatch.DispatchServer;

/** Base of the tests that run the app against the dispatch stand-in of stubs/. */
public abstract class StandInTest {

    protected DispatchServer server;
    /** Taps the row of {@code list} whose item reads {@code text}. */
    protected static void clickItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, 0);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    /** What logging in types as the server list. */
    protected String servers;

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start(0, Paths.get("stubs/data"));
        servers = "127.0.0.1:" + server.port();
        // Screens resumed within 2 s of a shutdown close themselves, as after an exit.
        while (TaxiApplication.isRecentlyPaused()) Thread.sleep(50);
    }

    /** Screens opened by the test and not yet destroyed, the top one last; closed after the test, so none listens in the next. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void stopAll() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
        TaxiApplication.shutdown();
        server.stop();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    protected static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * The next status poll (cmd 9, due every 30 s), asked for now; returns once the stand-in has
     * answered one asked after this call (a poll asked while one is in flight is dropped by the app).
     */
    protected void poll() throws InterruptedException {
        int asked = server.state().requests(9).size();
        for (int i = 0; i < 20; i++) {
            TaxiApplication.orderManager.sendStatus(true);
            if (idleUntil(() -> server.state().requests(9).size() > asked, 1000)) return;
        }
        throw new AssertionError("no status poll");
    }

    /** Puts the app in the background: every open screen is paused and stopped. */
    protected void background() {
        for (ActivityController<? extends Activity> screen : screens)
            if (screen.get().isResumed()) screen.pause().stop();
    }

    /** The text of the app's latest toast (its custom view), or null. */
    protected static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        for (int id : new int[] {R.id.toast_text, R.id.errorText}) {
            android.widget.TextView text = toast.getView().findViewById(id);
            if (text != null && text.getText().length() > 0) return text.getText().toString();
        }
        return null;
    }

    /**
     * Opens a screen as the app does with this intent (null: a plain one), stacked as on a phone:
     * the screen below is paused, then stopped once the new one is up; finished screens are
     * destroyed, and with FLAG_ACTIVITY_CLEAR_TASK all below. With FLAG_ACTIVITY_CLEAR_TOP an open
     * screen of the class takes the intent and the screens above it close.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        boolean resumed = below != null && below.get().isResumed();
        if (resumed) below.pause();
        int flags = intent == null ? 0 : intent.getFlags();
        ActivityController<? extends Activity> same = null;
        for (ActivityController<? extends Activity> s : screens)
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && s.get().getClass() == screen && !s.get().isFinishing()) same = s;
        ActivityController<? extends Activity> controller = same == null ? Robolectric.buildActivity(screen, intent).setup()
                : same == below ? same.newIntent(intent).resume() : same.restart().newIntent(intent).resume();
        if (resumed && below != same) below.stop();
        int top = same == null ? screens.size() : screens.indexOf(same);
        List<ActivityController<? extends Activity>> gone = new ArrayList<>();
        for (int i = 0; i < screens.size(); i++)
            if (i > top || (i != top && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) || screens.get(i).get().isFinishing())
                gone.add(screens.get(i));
        gone.forEach(ActivityController::close);
        screens.removeAll(gone);
        if (same == null) screens.add(controller);
        return (T) controller.get();
    }

    /** Leaves the top screen as the back key does (unless it finished itself): it is destroyed and the one below resumes. */
    protected void back() {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        if (!top.get().isFinishing()) top.get().onBackPressed();
        if (top.get().isResumed()) top.pause();
        screens.get(screens.size() - 1).restart().resume();
        top.close();
    }

    /** Recreates the top screen as a rotation does (its state saved and handed to the new one); returns the new one. */
    protected Activity recreate() {
        return screens.get(screens.size() - 1).recreate().get();
    }

    /** The screen the app asked for last (null: none since the last call); older requests are dropped. */
    protected static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    /** Waits until the app asks for the screen of this class and opens it. */
    protected Activity awaitScreen(Class<? extends Activity> screen, long ms) throws Exception {
        Intent[] started = new Intent[1];
        assertTrue("no " + screen.getSimpleName(), idleUntil(() -> (started[0] = lastStarted()) != null
                && started[0].getComponent().getClassName().equals(screen.getName()), ms));
        return open(screen, started[0]);
    }

    /** Opens the screen the app asked for last. */
    protected Activity follow() throws Exception {
        Intent intent = lastStarted();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Fills the login screen and presses log in; the service starts the connection as on a device. */
    protected Activity typeLogin(String login, String password) throws Exception {
        ActivityController<? extends Activity> controller = AppStartTest.launch();
        screens.add(controller);
        Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.serverList)).setText(servers);
        ((EditText) screen.findViewById(R.id.taxiId)).setText("demo-taxi");
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        Robolectric.buildService(KeepAliveService.class).create();
        return screen;
    }

    /** Logs in and waits for the login's data (settings, regions, templates, order state) to arrive. */
    protected Activity logIn(String login, String password) throws Exception {
        Object leaderboard = TaxiApplication.orderState.menuItems;
        Activity screen = typeLogin(login, password);
        assertTrue(idleUntil(() -> TaxiApplication.orderState.loginCompleted, 15000));
        // The login's requests end with the leaderboard (cmd 45); nothing is in flight once its reply is in.
        assertTrue(idleUntil(() -> TaxiApplication.orderState.menuItems != leaderboard, 10000));
        return screen;
    }
}
