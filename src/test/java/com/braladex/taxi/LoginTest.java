package com.braladex.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import app.core.TaxiApplication;
import dispatch.DispatchServer;

/** Logging in from the login screen against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start(0, Paths.get("stubs/data"));
    }

    @After
    public void stop() {
        TaxiApplication.shutdown();
        server.stop();
    }

    @Test
    public void rightPasswordOpensMainMenu() throws Exception {
        Activity login = AppStartTest.launch().get();
        ((EditText) login.findViewById(R.id.serverList)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.taxiId)).setText("demo-taxi");
        ((EditText) login.findViewById(R.id.login)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo");
        login.findViewById(R.id.loginButton).performClick();
        Robolectric.buildService(KeepAliveService.class).create();
        long end = System.currentTimeMillis() + 15000;
        while (!TaxiApplication.orderState.loginCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(TaxiApplication.orderState.loginCompleted);
        assertTrue(shadowOf(login).getNextStartedActivity().getComponent().getClassName().endsWith("MainInet"));
    }
}
