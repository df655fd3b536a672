/*
 * Serves as the common base for the app's screens, holding the per-screen display state in
 * session. The constructor gives session a default object, and onCreate replaces it with the state
 * returned by TaxiApplication.getViewState. A full-screen helper is created lazily. The exit
 * dialog leads to exitApp, which shuts down the application, sends a finishing broadcast, stops
 * the keep-alive service and closes this screen.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.TaxiApplication;
import app.net.DisplaySettings;
import com.braladex.taxi.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.taxi.KeepAliveService;

public class BaseActivity extends AppCompatActivity {

    /**
     * Сохранение состояния экрана
     */
    protected DisplaySettings session;


    public BaseActivity() {
        // Gives session a value before onCreate runs, so code that reads it earlier sees this
        // fresh DisplaySettings rather than null.
        session = new DisplaySettings();
    }

    /**
     * Font scale and view state are applied before super.onCreate, so the screen is created with
     * them already set. The action bar colour is set after super.onCreate, once the support action
     * bar is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // конфигурация экрана
        TaxiApplication.applyFontScale(this);

        // подготовка
        session = TaxiApplication.getViewState(this);
        super.onCreate(savedInstanceState);

        // цвет из ресурсов для панели действий
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.headerBackground)));
    }

    private FullscreenHelper fullscreenHelper;

    /**
     * Hides/shows the action bar for full-screen mode (OrderAddressEdit in landscape).
     */
    protected FullscreenHelper getFullscreenHelper() {
        // Built on the first call and reused after that, so each activity holds at most one
        // helper.
        if (fullscreenHelper == null) fullscreenHelper = new FullscreenHelper(this);
        return fullscreenHelper;
    }

    /**
     * Диалог для выхода
     */
    protected void showExitDialog() {
        // Only the Yes button acts, by calling exitApp. No has a null listener, so it just
        // dismisses the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Выход")
                .setMessage("Закрыть программу?")
                .setIcon(android.R.drawable.ic_dialog_alert);
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });
        adb.setNegativeButton("Нет", null).show();
    }

    /**
     * Выход из приложения
     */
    protected void exitApp() {
        // The order is application shutdown, then a broadcast with a fixed action string, then
        // stopping the keep-alive service, and last finishing this activity.
        TaxiApplication.shutdown();
        Intent broadcastIntent = new Intent("com.braladex.taxi.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        sendBroadcast(broadcastIntent);
        KeepAliveService.stop(this);
        finish();
        AppLog.debug(this, "onDestroy");
    }

}
