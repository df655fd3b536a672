/*
 * Login setup screen that reuses SetupActivity unchanged and only writes a warning log entry
 * before the base onCreate runs.
 */
package com.braladex.taxi.activity;

import app.net.SetupActivity;

import android.os.Bundle;
import android.util.Log;

public class LoginInet extends SetupActivity
{
    
    @Override
    public void onCreate(Bundle state)
    {
        Log.w("com.braladex.taxi.InetTaxiLogin", "Create InetTaxiLogin");
        super.onCreate(state);
    }
}
