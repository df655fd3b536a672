/*
 * Preference screen for app settings and for the driver's phone number on the server-side driver
 * settings. setupPreferences copies the current phone into the default SharedPreferences and
 * inflates the preference XML. It hides the phone category when editing is not allowed, and
 * otherwise sets the phone title and a change listener that validates the number and sends it
 * through orderManager. The activity registers as a NodeVisitor while resumed: for a type 1 node,
 * matches shows an error message built from node.error and visit rebuilds the whole screen. Every
 * SharedPreferences change calls restartOnSettingsChange, and choosing navigator 2 is undone when
 * the server version check fails.
 */
package com.braladex.taxi.activity;

import app.core.DriverSettings;
import app.core.TaxiApplication;

import app.net.DisplaySettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.messages.BaseNode;
import app.messages.NodeVisitor;
import com.braladex.taxi.R;
import app.util.Dialogs;

public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, NodeVisitor {

    /**
     * Replaced in onCreate by the stored view state, then passed to restartOnSettingsChange on
     * every preference change.
     */
    DisplaySettings appSettings = new DisplaySettings();

    private void setupPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Seeds the stored value from the driver settings so the edit field starts from them.
        // Because the change listener is registered before this runs, a differing value makes this
        // commit call onSharedPreferenceChanged.
        editor.putString(getString(R.string.phonePreferenceKey), TaxiApplication.orderState.driverSettings.sberOnlinePhone);
        editor.commit();

        addPreferencesFromResource(R.xml.settings);

        // When phone editing is not allowed, the whole category is removed and no title or
        // listener is set up.
        if (!TaxiApplication.orderState.allowEditSberPhone) {
            PreferenceCategory sberOption = (PreferenceCategory) findPreference(getString(R.string.phoneCategoryKey));
            if (sberOption != null)
                getPreferenceScreen().removePreference(sberOption);
            return;
        }

        Preference pref = getPreferenceManager().findPreference(getString(R.string.phonePreferenceKey));
        if (TextUtils.isEmpty(TaxiApplication.orderState.driverSettings.sberOnlinePhone))
            pref.setTitle(getString(R.string.phoneNotSetTitle));
        else
            pref.setTitle(String.format(getString(R.string.phoneTitleFormat),
                    TaxiApplication.orderState.driverSettings.sberOnlinePhone));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String number = (String) newValue;
                // Edits a clone, so the shared driver settings stay unchanged until saveSettings
                // is called.
                DriverSettings settings = TaxiApplication.orderState.driverSettings.clone();
                if (TextUtils.equals(settings.sberOnlinePhone, number)) {
                    return false;
                }
                // An empty number is accepted and clears the phone. Any other value must be
                // exactly 11 characters and start with "8", so "89001234567" passes and
                // "+79001234567" (12 characters) is rejected.
                if (!TextUtils.isEmpty(number) && (number.length() != 11 || !number.startsWith("8"))) {
                    TaxiApplication.showMessage(getString(R.string.invalidPhoneNumber));
                    return false;
                }
                settings.sberOnlinePhone = number;
                TaxiApplication.orderManager.saveSettings(settings);
                TaxiApplication.orderManager.applySettings();
                // Always returns false, so the preference is never persisted here. The displayed
                // value changes only when setupPreferences runs again and copies it from the
                // driver settings.
                return false;
            }

        });
    }

    @Override
    public boolean matches(BaseNode node) {
        // Accepts every node; only type 1 produces a message.
        if (node.type == 1) {
            TaxiApplication.showMessage(String.format(getString(R.string.settingsErrorFormat), node.error));
        }
        return true;
    }

    @Override
    public void visit(BaseNode node) {
        if (node.type == 1) {
            // Clears the screen first so that addPreferencesFromResource does not add a second
            // copy of every preference.
            getPreferenceScreen().removeAll();
            setupPreferences();
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so it is already set when preference callbacks begin.
        appSettings = TaxiApplication.getViewState(this);
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        setupPreferences();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The loading indicator follows registration: it is turned on in onResume and off here.
        TaxiApplication.unregisterListener(this);
        TaxiApplication.setLoading(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaxiApplication.setLoading(true);
        TaxiApplication.registerListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
           String key) {
        try {
            // Runs for every changed key, before the navigator-specific check.
            TaxiApplication.restartOnSettingsChange(this, appSettings);
            if (TextUtils.equals(key, getString(R.string.navigatorKey))) {
                // A non-numeric stored value throws here and is only logged.
                int value = Integer.parseInt(sharedPreferences.getString(key, "0"));
                // Reverting to 0 commits again, which calls this listener a second time with value
                // 0, and that value passes the check.
                if (value == 2 && !TaxiApplication.checkServerVersion()) {
                    // change back
                    sharedPreferences.edit().putString(key, Integer.toString(0)).commit();
                }
            }
        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    // NodeVisitor methods

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }
}
