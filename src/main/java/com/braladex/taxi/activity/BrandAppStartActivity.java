package com.braladex.taxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The app's start over, once a hiring request has ended without a login: the login screen. */
public class BrandAppStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginInet.class));
        finish();
    }
}
