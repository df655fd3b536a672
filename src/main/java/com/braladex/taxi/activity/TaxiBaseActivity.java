/*
 * Base screen for the signed-in part of the app. In onResume it registers itself as the reply
 * listener and starts a one-second message poll and a 60-second settings check; onPause undoes all
 * of these. Server replies arrive in visit, which dispatches on node type. Order lists update the
 * shared TaxiApplication.orderState and may open the assigned-order, proposed-order or
 * photo-report screens. Error replies arrive in matches, which shows a shared toast. Queued
 * notices are shown one at a time in a dialog. A break countdown label ticks every second while
 * the driver status is 2.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.City;
import app.core.OrderEvent;
import app.core.TaxiApplication;

import app.download.DrawableCache;
import app.download.ThemeColorCache;
import app.download.ThemeHelper;

import locale.LocaleManager;

import app.messages.BaseNode;
import app.messages.NodeVisitor;
import app.messages.OrderStateResponse;
import app.messages.TariffZoneResponse;

import app.net.SetupActivity;

import com.braladex.taxi.R;

import app.base.MarketLauncher;

import app.util.Dialogs;

import geo.GeoPoint;
import geo.LocationTracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <p>В этом классе описаны общие методы для авторизованной зоны программы.
 */
public class TaxiBaseActivity extends BaseActivity implements NodeVisitor {

    /**
     * Registered in onCreate and unregistered in onDestroy, so every live instance finishes when
     * the finish-all broadcast arrives.
     */
    private FinishReceiver finishReceiver = new FinishReceiver();
    /**
     * Main-thread handler on which periodicTask reposts itself every 60 s between onResume and
     * onPause.
     */
    private Handler handler = new Handler();
    private AlertDialog pendingDialog = null;
    protected boolean showLoading = true;
    /**
     * An empty override makes updateTitle fall back to the stand label or status text from
     * orderState.
     */
    private String titleOverride = "";
    private String subtitleOverride = "";
    /**
     * Applied to LocaleManager in onResume only while the manager reports it is not initialized.
     */
    private Locale currentLocale = new Locale("ru", "RU");
    /**
     * Set by the exit dialog's Yes button; a later reply of type 4 or 107 arriving within 10 s of
     * logoutTime exits the app.
     */
    private boolean logoutPending = false;
    long logoutTime = 0;

    private static final IntentFilter finishFilter = createFinishFilter();
    /**
     * Static, so all screens share one toast; it is rebuilt whenever the theme style differs from
     * errorToastType.
     */
    private static Toast errorToast;
    int errorToastType = 0;

    protected View container = null;
    protected TextView timeLabel = null;
    /**
     * Non-null only while the break countdown is ticking; updateTimeVisibility uses that to avoid
     * starting a second timer.
     */
    Timer refreshTimer;
    /**
     * Null means polling is stopped, which showNextMessage checks before showing anything.
     */
    private Timer messageTimer;
    private AlertDialog messageDialog;
    private ProgressDialog loadingDialog;

    @Override
    public boolean matches(BaseNode node) {
        // Handles error replies and returns true for every one of them.
        AppLog.debug(this, "OnErrorResponse");
        AppLog.error(this, node.error);
        int themeStyle = ThemeHelper.getThemeStyle();
        // A toast built under an earlier theme style is replaced, so the error view matches the
        // current theme.
        if (themeStyle != errorToastType) {
            errorToast = TaxiApplication.makeToast();
            errorToastType = themeStyle;
        }
        TextView errorText = errorToast.getView().findViewById(R.id.errorText);
        errorText.setText(node.error);
        errorToast.show();
        // An error of type 2 also sends the user to the login screen, unless that screen is
        // already showing.
        if (node.type == 2)
            redirectToLogin();
        return true;
    }

    @Override
    public void visit(BaseNode node) {
        AppLog.debug(this, "OnSuccessResponse");
        // Types 2 and 41 only refresh the title. Type 9 carries the order list. Types 4 and 107
        // complete a pending logout. Type 25 rechecks login. Type 67 carries tariff zones. Other
        // types fall through to afterResponse alone.
        switch (node.type) {
            case 2: {
                updateTitle();
                break;
            }
            case 41: {
                updateTitle();
                break;
            }
            case 9: {
                updateTitle();
                handleOrdersResponse(node);
                // The loading dialog opened in onResume is closed by an orders response of type 9,
                // or in onPause.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                updateTimeVisibility();
                break;
            }
            case 4:
            case 107: {
                updateTitle();
                updateTimeVisibility();
                if (logoutPending) {
                    // With logoutTime T, a reply at T+4000 ms exits, since it is under T+10000. A
                    // reply at T+12000 clears both flags, so later replies no longer exit.
                    if (logoutTime > 0 && System.currentTimeMillis() < logoutTime + 10000)
                        exitApp();
                    else {
                        logoutPending = false;
                        logoutTime = 0;
                    }
                }
                break;
            }
            case 25:
                redirectToLoginIfNeeded();
                break;
            case 67:
                // Zones are applied only when there is a free order. Any failure, including a
                // failed cast, is caught and shown as a message instead of reaching the caller.
                if (TaxiApplication.orderState.getFirstFreeOrder() != null) {
                    try {
                        TariffZoneResponse tariffResponse = (TariffZoneResponse) node;
                        TaxiApplication.tracker.applyTariffZones(tariffResponse.tariffZones, TaxiApplication.orderState.getFirstFreeOrder());
                    } catch (Exception e) {
                        TaxiApplication.showMessage("Ошибка при запуске таксометра.\n" + e.getMessage());
                    }
                }
                break;
        }
        // Runs after every reply type, including types not listed above.
        afterResponse();
    }

    private static IntentFilter createFinishFilter() {
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.braladex.taxi.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        return finishFilter;
    }

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first instance creates the shared toast; later instances reuse it, and matches
        // rebuilds it when the theme changes.
        if (errorToast == null) {
            errorToast = TaxiApplication.makeToast();
            errorToastType = ThemeHelper.getThemeStyle();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateTitle();
        // From API 34 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(finishReceiver, finishFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
            registerReceiver(finishReceiver, finishFilter);
        // Hardware volume keys adjust the music stream on these screens.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getSupportActionBar().setElevation(0);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    public class FinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.braladex.taxi.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"))
                TaxiBaseActivity.this.finish();
        }
    }

    /**
     * Установка пунктов options меню для всех активити.
     * <p>Возвращает подменю пункта главного меню.</p>
     */
    protected Menu setupOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainMenu, menu);
        // The main menu resource must contain menuItem, or findItem returns null and setIcon
        // throws. Its icon is tinted with the theme accent colour, and the returned submenu lets
        // subclasses add entries.
        MenuItem item = menu.findItem(R.id.menuItem);
        Drawable icon = DrawableCache.getTintedDrawable(R.drawable.menuIcon, ThemeColorCache.getCachedThemeColor(R.attr.themeAccent));
        item.setIcon(icon);
        return item.getSubMenu();
    }

    protected Menu getFirstSubMenu(Menu menu) {
        // An empty menu gives null. Otherwise the first item's submenu is returned, which is
        // itself null if that item has none.
        if (menu.size() == 0)
            return null;
        MenuItem item = menu.getItem(0);
        return item.getSubMenu();
    }

    /**
     * Открытие options меню по кнопке меню для всех активити.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the options menu and still passes the event to super for default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    protected void openActivityClearTop(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // If the target is already in the task, the screens above it close and the existing
        // instance receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void openHomeActivity() {
        // The home target is whichever class the application reports as the current-order screen.
        Intent intent = new Intent(this, TaxiApplication.getCurrentOrderClass());
        startActivity(intent);
    }

    protected void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Название экрана. Устанавливает название активити
     */
    protected void setTitleOverride(String title) {
        this.titleOverride = title;
        updateTitle();
    }

    protected void setSubtitle(String title) {
        this.subtitleOverride = title;
        updateTitle();
    }

    protected void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft keyboard attaches to the focused view.
        editText.requestFocus();
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setCursorVisible(true);
    }

    protected void notifyExecuteOrder(City order) {
        if (order != null)
            TaxiApplication.showMessage("Выполняйте заказ");
    }

    private void updateTitle() {
        // The setup screen gets a fixed title and skips the action-bar update.
        if (this instanceof SetupActivity) {
            setTitle(getResources().getString(R.string.setupTitle));
            return;
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        // Title is the status prefix plus the override, or the stand label when the override is
        // empty. The subtitle uses its override or the built status text the same way.
        actionBar.setTitle(TaxiApplication.orderState.getStatusPrefix() + (TextUtils.isEmpty(titleOverride) ? TaxiApplication.orderState.getStandLabel() : titleOverride));
        actionBar.setSubtitle(TextUtils.isEmpty(subtitleOverride) ? TaxiApplication.orderState.buildStatusText() : subtitleOverride);
    }

    private void redirectToLogin() {
        // isInstance also matches subclasses, so no login screen opens another one.
        if (!LoginInet.class.isInstance(this))
            openActivity(LoginInet.class);
    }

    /**
     * Проверка запрещённых приложений
     */
    private void checkBlockedApps() {
        try {
            // An empty or null list skips the check entirely.
            if (TextUtils.isEmpty(TaxiApplication.orderState.forbiddenApps))
                return;
            boolean hasWarned = false;
            // The list is newline-separated; stripping "\r" lets CRLF text split cleanly.
            for (String forbidden : TaxiApplication.orderState.forbiddenApps.replace("\r", "").split("\\n")) {
                try {
                    // The package name is the text after the last "=". "Label=pkg.name" checks
                    // "pkg.name", and a line without "=" checks the whole line. A line of just "="
                    // splits to zero parts and is skipped.
                    String[] parts = forbidden.split("=");
                    if (parts.length >= 1 && MarketLauncher.isPackageInstalled(this, parts[parts.length - 1].trim())) {
                        hasWarned = true;
                        // The first installed match shows a warning whose callback exits the app
                        // and clears the list; the loop stops there.
                        Dialogs.showWarning(this, "Предупреждение", "На вашем устройстве установлены запрещённые приложения.\nРабота программы будет завершена.", new Runnable() {
                            @Override
                            public void run() {
                                exitApp();
                                TaxiApplication.orderState.forbiddenApps = null;
                            }
                        });
                        break;
                    }
                } catch (Exception e) {
                    // A failure on one line is logged and the next line is still checked.
                    Dialogs.logException(e);
                }
            }
            // With no match the list is cleared, so later resumes skip the check. After a warning
            // it is cleared only when the dialog callback runs.
            if (!hasWarned)
                TaxiApplication.orderState.forbiddenApps = null;
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    @Override
    protected void onPause() {
        // Stops both timers, reply delivery and the pending settings check, so nothing updates
        // this screen while it is paused.
        stopTimeRefresh();
        stopMessagePolling();
        TaxiApplication.unregisterListener(this);
        TaxiApplication.routeManager.stop();
        handler.removeCallbacks(periodicTask);
        // No type 9 reaches a paused screen; onResume shows the dialog again while still loading.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        AppLog.info(this, "onPause: " + this.getClass());
        super.onPause();
    }

    /**
     * Reposts itself after each run, so the restart check repeats every 60 s until onPause removes
     * the pending post.
     */
    Runnable periodicTask = new Runnable() {
        public void run() {
            TaxiApplication.restartOnSettingsChange(TaxiBaseActivity.this, session);
            scheduleTimeoutCheck();
        }
    };

    private void scheduleTimeoutCheck() {
        handler.postDelayed(periodicTask, 60000);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so views from a subclass's setContentView can already be found.
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the finish and redirect checks, so it happens even when the screen then
        // closes.
        checkBlockedApps();
        // When the application reports a recent pause, this screen closes without registering for
        // replies.
        if (TaxiApplication.isRecentlyPaused()) {
            finish();
            return;
        }
        TaxiApplication.restartOnSettingsChange(this, session);
        // A true result means the login screen was opened, so the rest of resume, including
        // listener registration, is skipped.
        if (redirectToLoginIfNeeded())
            return;

        // The login screen registers no listener and starts no polling or timers.
        if (LoginInet.class.isInstance(this))
            return;
        TaxiApplication.registerListener(this);
        // The dialog appears only while showLoading is set, the login handshake is incomplete and
        // the connection is logged in.
        if (showLoading) {
            if (!TaxiApplication.orderState.loginCompleted) {
                if (TaxiApplication.serverConnection.isLoggedIn())
                    loadingDialog = ProgressDialog.show(TaxiBaseActivity.this, "Загрузка данных", "Пожалуйста подождите...");
            }
        }
        TaxiApplication.orderState.notifyOnOrders = true;
        startMessagePolling();
        updateTitle();
        scheduleTimeoutCheck();
        AppLog.info(this, "onResume: " + this.getClass());
        // Reopens the assigned-order screen if a cached order is still unsynced.
        openAssignedOrderIfNeeded();
        TaxiApplication.orderManager.setOrderScreenActive(true);
        if (!LocaleManager.getInstance().isInitialized()) {
            LocaleManager.locale = currentLocale;
            LocaleManager.getInstance().apply(TaxiApplication.getAppContext());
        }
        // The break timer is evaluated only once settings have loaded.
        if (TaxiApplication.orderState.settingsLoaded) {
            updateTimeVisibility();
        }
    }

    /**
     * Takes the first order with status 12, 22, 16 or 17. A cached order with the same id is
     * swapped for the fresh copy silently. Otherwise the cache is replaced, marked unsynced, a
     * sound plays and the assigned screen opens. Cached id 5 with a reply order id 5 refreshes
     * quietly; reply id 7 replaces it and alerts. With no match the cache is cleared and false is
     * returned.
     */
    private boolean selectAssignedOrder(Vector<City> response) {
        for (City order : response) {
            if (order.status == 12 || order.status == 22 || order.status == 16 || order.status == 17) {
                City currentOrder = TaxiApplication.orderState.cachedOrder;
                if (currentOrder != null) {
                    if (currentOrder.id == order.id) {
                        TaxiApplication.orderState.cachedOrder = order;
                    }
                    else {
                        TaxiApplication.orderState.cachedOrder = null;
                    }
                }
                if (TaxiApplication.orderState.cachedOrder == null) {
                    TaxiApplication.orderState.cachedOrder = order;
                    TaxiApplication.orderState.isSynced = false;
                    TaxiApplication.getInstance().playEventSound(order);
                    openAssignedOrderIfNeeded();
                }
                return true;
            }
        }
        TaxiApplication.orderState.cachedOrder = null;
        return false;
    }

    /**
     * Takes orders with status 13, 18, 20 or 23. The order is passed to setCurrentOrder only when
     * there is no lastOrder or the ids match.
     */
    private void handleProposedOrders(Vector<City> response) {
        for (City order : response) {
            if (order.status == 13 || order.status == 18 || order.status == 20 || order.status == 23) {
                City currentOrder = TaxiApplication.orderState.lastOrder;
                if (currentOrder == null || currentOrder.id == order.id)
                    TaxiApplication.orderState.setCurrentOrder(order);
                // If lastOrder is still null, the next matching order is tried.
                if (TaxiApplication.orderState.lastOrder == null)
                    continue;
                Class<?> activityClass = getClass();
                // Only the main, orders, regions and current-order screens alert and open the
                // proposal; any screen returns after the first handled match.
                if (activityClass == TaxiApplication.getMainActivityClass() || activityClass == Orders.class || activityClass == Regions.class || activityClass == TaxiApplication.getCurrentOrderClass()) {
                    TaxiApplication.orderState.isSynced = false;
                    TaxiApplication.getInstance().playEventSound(order);
                    openProposedOrderIfNeeded();
                }
                return;
            }
        }
        // Reached only when no proposed order was handled, and it clears the current order.
        TaxiApplication.orderState.setCurrentOrder(null);
    }

    /**
     * Skips opening when already on that screen, when there is no order, or when isSynced is set;
     * the isSynced flag is shared with the assigned-order path.
     */
    private void openProposedOrderIfNeeded() {
        if (this instanceof ProposedOrder)
            return;
        if (TaxiApplication.orderState.lastOrder == null)
            return;
        if (TaxiApplication.orderState.isSynced)
            return;
        openActivity(ProposedOrder.class);
    }

    private void openAssignedOrderIfNeeded() {
        if (this instanceof AssignedOrder)
            return;
        if (TaxiApplication.orderState.cachedOrder == null)
            return;
        if (TaxiApplication.orderState.isSynced)
            return;
        openActivity(AssignedOrder.class);
    }

    /**
     * Assigned orders are handled first, then proposals, then the photo report, so one reply can
     * open several screens in turn.
     */
    private void handleOrdersResponse(BaseNode node) {
        OrderStateResponse response = (OrderStateResponse) node;
        Vector<City> myOrders = response.orders;
        selectAssignedOrder(myOrders);
        handleProposedOrders(myOrders);
        openPhotoReportIfNeeded();
    }

    public static void showDistance(TextView distanceLabel, City order) {
        // Hidden first, so the label stays hidden for a null order or an invalid point.
        distanceLabel.setVisibility(View.GONE);
        if (order == null)
            return;
        GeoPoint startPoint;
        GeoPoint endPoint;

        // Statuses 2, 3, 4, 25 and 26 measure from the current location to the destination; all
        // other statuses measure to the start point.
        switch (order.status) {
            case 2:
            case 3:
            case 4:
            case 25:
            case 26:
                startPoint = TaxiApplication.locationTracker.getLocation();
                endPoint = order.getDestinationPoint();
                break;
            default:
                startPoint = TaxiApplication.locationTracker.getLocation();
                endPoint = order.getStartPoint();
                break;
        }
        if (startPoint.isInvalid() || endPoint.isInvalid()) {
            // do nothing
        }
        else {
            double distance = LocationTracker.distanceKm(startPoint, endPoint);
            distanceLabel.setText(LocationTracker.formatDistance(startPoint, endPoint));
            Context context = distanceLabel.getContext();
            // The comparison is in metres. 1.2 km is 1200 m, which exceeds a 1000 m limit and gets
            // the warning colour; 0.8 km is 800 m and gets green.
            if (distance * 1000 > TaxiApplication.orderState.greenDistanceMetres) {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.warningColorAttr, typedValue, true);
                distanceLabel.setTextColor(typedValue.data);
            }
            else
                distanceLabel.setTextColor(context.getResources().getColor(R.color.distanceGreen));

            distanceLabel.setVisibility(View.VISIBLE);
        }
    }

    private void openPhotoReportIfNeeded() {
        if (TaxiApplication.orderState.photoReport == null)
            return;
        if (this instanceof PhotoReportActivity)
            return;
        openActivity(PhotoReportActivity.class);
    }

    /**
     * A Handler built without a looper binds to the creating thread, here the UI thread, so
     * timer-thread ticks run showNextMessage where dialogs may be shown.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showNextMessage();
        }
    };

    /**
     * Показ очередного сообщения из очереди
     */
    private void showNextMessage() {
        // Polling has stopped, so the pause flag is released instead of showing a notice.
        if (messageTimer == null) {
            TaxiApplication.orderState.setPaused(false);
            return;
        }
        ArrayList<OrderEvent> notices = TaxiApplication.orderState.pendingNotices;
        if (notices == null || notices.size() == 0)
            return;
        // While paused with the dialog visible it waits; if paused but the dialog has gone, the
        // notice is shown again.
        if (TaxiApplication.orderState.isPaused()) {
            if (messageDialog != null && messageDialog.isShowing()) {
                AppLog.debug(this, "Отображается сообщение");
                return;
            }
        }
        // More than one notice opens the NewMessages screen instead of a dialog; that screen does
        // not poll itself.
        if (notices.size() > 1) {
            openActivity(NewMessages.class);
            return;
        }

        // Setting paused before building the dialog keeps the one-second ticks from stacking
        // dialogs.
        TaxiApplication.orderState.setPaused(true);

        final OrderEvent message = notices.get(0);

        if (message.eventType == 6)
            TaxiApplication.getInstance().playAlertSound();
        else
            TaxiApplication.soundPlayer.play(R.raw.MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message.title)
                .setMessage(message.text)
                .setIcon(android.R.drawable.ic_dialog_info);
        MessageDialogListener listener = new MessageDialogListener(message);
        // Event type 3 gets Execute/Decline, type 4 gets Yes/No, and other types get OK. One
        // listener serves both buttons and reads which button was pressed.
        if (message.eventType == 3) {
            builder.setPositiveButton("Выполнить", listener);
            builder.setNegativeButton("Отказаться", listener);
        } else if (message.eventType == 4) {
            builder.setPositiveButton("Да", listener);
            builder.setNegativeButton("Нет", listener);
        } else {
            builder.setPositiveButton("OK", listener);
        }
        messageDialog = builder.create();
        messageDialog.show();
    }

    private void postTimeUpdate() {
        if (timeLabel != null) {
            // Timer ticks run off the UI thread, so the text update is posted to the label's
            // thread.
            timeLabel.post(new Runnable() {
                @Override
                public void run() {
                    updateTimeText();
                }
            });
        }
    }

    public void startTimeRefresh() {
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                postTimeUpdate();
            }
        };
        // First tick immediately, then one every 1000 ms.
        refreshTimer.schedule(timerTask, 0, 1000);
    }

    public void startMessagePolling() {
        if (this instanceof NewMessages)
            return;
        messageTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = messageHandler.obtainMessage(0);
                messageHandler.sendMessage(msg);
            }
        };
        // First tick after 1 ms, then one every 1000 ms.
        messageTimer.schedule(timerTask, 1, 1000);
    }

    public void stopTimeRefresh() {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = null;
    }

    public void stopMessagePolling() {
        if (messageTimer != null)
            messageTimer.cancel();
        messageTimer = null;
        // Releasing the pause and cancelling the dialog lets the next resumed screen show the same
        // notice again.
        TaxiApplication.orderState.setPaused(false);
        if (messageDialog != null) {
            messageDialog.cancel();
            messageDialog = null;
        }
    }

    protected void bindViews() {
        container = findViewById(R.id.container);
        timeLabel = findViewById(R.id.timeLabel);
        if (container != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String reason = TextUtils.isEmpty(TaxiApplication.orderState.restStatusReason) ? getString(R.string.defaultReason) : TaxiApplication.orderState.restStatusReason;
                    // A zero limit gives 0; a negative value selects the overdue text instead of
                    // the remaining text. Yes requests shift state 1, and No only closes the
                    // dialog.
                    long timeLeft = TaxiApplication.orderState.breakTimeLimit == 0 ? 0 : TaxiApplication.orderState.toSecondsLeft(TaxiApplication.orderState.breakTimeLimit);
                    final String message = reason + "\n\n" + (timeLeft < 0 ? getString(R.string.overdueText) : getString(R.string.remainingText));

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(TaxiBaseActivity.this);
                    alertDialog.setTitle(R.string.timeDialogTitle).setMessage(message).setIcon(android.R.drawable.ic_dialog_info);

                    alertDialog.setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TaxiApplication.orderManager.changeShiftState(1);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Any button acknowledges the notice, releases the pause and drops the head of the queue,
     * which is the one shown because a dialog appears only for a single notice. Type 4 then
     * applies the status change with the button choice, and type 5 opens the home screen.
     */
    class MessageDialogListener implements DialogInterface.OnClickListener {

        protected OrderEvent message;

        protected MessageDialogListener(OrderEvent message) {
            this.message = message;
        }

        public void onClick(DialogInterface dialog, int which) {
            TaxiApplication.orderManager.acknowledgeMessage(message.orderId);
            TaxiApplication.orderState.setPaused(false);
            // Guards against the queue having been emptied while the dialog was open.
            if (TaxiApplication.orderState.pendingNotices != null && TaxiApplication.orderState.pendingNotices.size() > 0)
                TaxiApplication.orderState.pendingNotices.remove(0);
            switch (message.eventType) {
                case 4:
                    TaxiApplication.orderManager.applyStatusChange(message.status, which == DialogInterface.BUTTON_POSITIVE);
                    break;
                case 5:
                    openHomeActivity();
                    break;
            }
            TaxiApplication.orderManager.setOrderScreenActive(false);
        }
    }

    @Override
    public void begin() {
        updateTitle();
    }

    @Override
    public void end() {
        updateTitle();
    }

    @Override
    protected void showExitDialog() {
        // With closePageOnExit set and a non-zero driver status, exit needs confirmation. Yes
        // requests shift state 0 and records the time, and visit exits when the reply arrives.
        // Otherwise the base exit dialog is used.
        if (TaxiApplication.orderState.closePageOnExit && TaxiApplication.orderState.driverStatus != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Выход").setMessage("Выйти из программы?\nВаша смена будет закрыта.").setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logoutPending = true;
                    logoutTime = System.currentTimeMillis();
                    TaxiApplication.orderManager.changeShiftState(0);
                    TaxiApplication.orderManager.setOrderScreenActive(false);
                }
            });

            builder.setNegativeButton("Нет", null).show();
            return;
        }
        super.showExitDialog();
    }

    private boolean redirectToLoginIfNeeded() {
        final String version = TaxiApplication.orderState.tariffName;
        // A null tariffName skips the check. Otherwise login opens when isUpdateRequired accepts
        // it or the connection is not logged in, unless this screen is already a login screen.
        if (version != null && (TaxiApplication.isUpdateRequired(version) || !TaxiApplication.serverConnection.isLoggedIn())) {
            if (!LoginInet.class.isInstance(this)) {
                openActivity(LoginInet.class);
                return true;
            }
        }
        return false;
    }

    /** Called after each reply has been handled. */
    protected void afterResponse() {
    }

    protected void goBack() {
        // Back navigation is ignored once login has completed.
        if (TaxiApplication.orderState.loginCompleted)
            return;
        onBackPressed();
    }

    protected void updateTimeVisibility() {
        if (this.container == null)
            return;
        if (!TaxiApplication.orderState.isGdgv)
            return;
        // Status 2 shows the countdown and starts the timer only if none is running; any other
        // status hides it and stops the timer.
        if (TaxiApplication.orderState.driverStatus == 2) {
            this.container.setVisibility(View.VISIBLE);
            if (refreshTimer == null) {
                updateTimeText();
                startTimeRefresh();
            }
        } else {
            this.container.setVisibility(View.GONE);
            stopTimeRefresh();
        }
    }

    protected void updateTimeText() {
        if (timeLabel == null)
            return;
        // A negative value shows the expired text.
        long secondsLeft = TaxiApplication.orderState.breakTimeLimit == 0 ? 0 : TaxiApplication.orderState.toSecondsLeft(TaxiApplication.orderState.breakTimeLimit);

        // A zero limit gives zero seconds, which is formatted as a normal time.
        final String s = secondsLeft < 0 ? getString(R.string.timeExpired) : TaxiApplication.formatTime(secondsLeft);
        timeLabel.setText(s);
    }
}
