/*
 * Robolectric tests that start the app through its manifest launcher intent and check that the
 * first screen is the setup screen. They also check that values typed there end up in preferences
 * and in the server connection, and are shown again on the next start. Each started screen is kept
 * in a list and torn down after every test.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.core.TaxiApplication;
import app.net.SetupActivity;

/** The app starts from its manifest (InetProgram, then the launcher) into the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Resolves the launcher class from the package's launch intent instead of naming it, so the
     * test follows whatever the manifest declares. setup() drives the activity through creation,
     * start and resume.
     */
    static ActivityController<? extends Activity> launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the app; the screen is closed after the test, so it doesn't listen in later tests. */
    private Activity start() throws Exception {
        screens.add(launch());
        return screens.get(screens.size() - 1).get();
    }

    @After
    public void closeScreens() {
        // Screens are torn down in lifecycle order: pause, then stop, then destroy.
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void startsIntoLoginScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof InetProgram);
        Activity activity = start();
        assertTrue(activity instanceof SetupActivity);
        assertEquals(activity.getString(R.string.setupTitle), activity.getTitle().toString());
    }

    @Test
    public void typedValuesAreSavedAndShownAgain() throws Exception {
        Activity activity = start();
        ((EditText) activity.findViewById(R.id.serverList)).setText("127.0.0.1:5000;backup.example");
        ((EditText) activity.findViewById(R.id.taxiId)).setText("taxi1");
        ((EditText) activity.findViewById(R.id.login)).setText("demo");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        // The assertions below read the stored values straight after the click, with no waiting.
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals("127.0.0.1:5000;backup.example", activity.getSharedPreferences("TaxiConfig.xml", 0).getString("ServerList", ""));
        // The semicolon-separated text is split into one entry per server, in the typed order.
        assertEquals(java.util.Arrays.asList("127.0.0.1:5000", "backup.example"), TaxiApplication.serverConnection.getServerList());
        assertEquals("taxi1", TaxiApplication.serverConnection.getServerId());
        assertEquals("demo", TaxiApplication.serverConnection.getUserName());
        assertEquals("secret", TaxiApplication.serverConnection.getPassword());

        // A second launch must fill its fields from what was saved.
        Activity again = start();
        assertEquals("demo", ((EditText) again.findViewById(R.id.login)).getText().toString());
        assertEquals("127.0.0.1:5000;backup.example", ((EditText) again.findViewById(R.id.serverList)).getText().toString());
    }
}
