package com.braladex.taxi;

import android.app.Activity;

import app.core.DriverState;
import app.core.TaxiApplication;
import app.messages.TcpClient;

/**
 * The names the screens from another version use for the program's own parts: {@code Commands} is
 * the TCP client (its requests, one reply path), {@code Config} the driver's state from the server.
 */
public class AppUtils {
    public static final TcpClient Commands = TaxiApplication.orderManager;
    public static final DriverState Config = TaxiApplication.orderState;

    /** Applies the theme and font scale, as TaxiApplication.getViewState does for every screen. */
    public static void initActivity(Activity activity) {
        TaxiApplication.getViewState(activity);
    }

    /** Money as the finance screens show it. */
    public static String formatMoney(double value) {
        return TaxiApplication.formatMoney(value);
    }
}
