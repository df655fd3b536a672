// The calls the screens of the other program version (CardBindingActivity) make, on this
// program's one TCP client (TaxiApplication.orderManager).
package com.braladex.taxi;

import android.app.Activity;

import androidx.core.util.Pair;

import java.util.ArrayList;

import app.core.TaxiApplication;

public class AppUtils {

    public static class Commands {

        /** A bound-card command (TcpClient.sendCardCommand: cmd 84, answered by reply 84). */
        public static void sendCommand(int command, ArrayList<Pair<String, String>> parameters) {
            TaxiApplication.orderManager.sendCardCommand(command, parameters);
        }

        /** Asks for the order state (cmd 9), which carries how the driver's payments stand. */
        public static void requestPaymentStatus(boolean force) {
            TaxiApplication.orderManager.refreshState(force);
        }
    }

    public static class Config {

        /** The least top-up, the one AcquiringActivity shows (orderState.refreshIntervalMs). */
        public static long minTopUp = TaxiApplication.orderState.refreshIntervalMs;
    }

    /** Applies the theme and font scale, as TaxiApplication.getViewState does for every screen. */
    public static void initActivity(Activity activity) {
        TaxiApplication.getViewState(activity);
    }

    /** Money as the finance screens show it. */
    public static String formatMoney(double value) {
        return TaxiApplication.formatDistance(value);
    }
}
