/*
 * Hides and shows an activity's action bar, for screens that go full screen (e.g. OrderAddressEdit in
 * landscape, where the keyboard leaves little room). The caller sets the window's FLAG_FULLSCREEN itself.
 */
package com.braladex.taxi.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class FullscreenHelper {
    private final AppCompatActivity activity;

    public FullscreenHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void enterFullscreen() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.hide();
    }

    public void exitFullscreen() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.show();
    }
}
