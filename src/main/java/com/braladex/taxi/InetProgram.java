/*
 * Application subclass that sets the main, navigator and settings activity classes and resets
 * activeOrderId to -1 before the base onCreate runs.
 */
package com.braladex.taxi;

import app.core.TaxiApplication;

import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.CurrentOrdersActivity;
import com.braladex.taxi.activity.MainInet;

public class InetProgram extends TaxiApplication {

    @Override
    public void onCreate() {
        mainActivityClass = MainInet.class;
        currentOrderClass = CurrentOrder.class;
        currentOrdersClass = CurrentOrdersActivity.class;
        activeOrderId = -1;
        super.onCreate();
    }
}
