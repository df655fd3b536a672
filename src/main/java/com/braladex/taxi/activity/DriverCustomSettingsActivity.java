/*
 * Lets the driver edit a local DriverSettings object taken from orderState.driverSettings.clone()
 * in onCreate. Leaving with Back saves it through orderManager, applies it, tells orderState it
 * was saved and sends the status before the screen closes.
 */
package com.braladex.taxi.activity;

import app.core.DriverSettings;
import app.core.TaxiApplication;

import com.braladex.taxi.R;

import android.os.Bundle;

public class DriverCustomSettingsActivity extends BaseActivity {
    public DriverSettings settings = new DriverSettings();

    void saveLocalSettings() {
    }

    void initViews() {
    }

    /**
     * The order matters: local values go into settings, the manager saves and applies them,
     * orderState is notified, and the status goes out before super closes the screen.
     */
    @Override
    public void onBackPressed() {
        saveLocalSettings();

        TaxiApplication.orderManager.saveSettings(settings);
        TaxiApplication.orderManager.applySettings();
        TaxiApplication.orderState.onSettingsSaved();
        TaxiApplication.orderManager.sendStatus(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driverCustomSettings);

        // Replaces the default instance made at construction; this is the object that
        // onBackPressed passes to saveSettings.
        settings = TaxiApplication.orderState.driverSettings.clone();
        initViews();
    }
}
