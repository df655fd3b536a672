/*
 * Holds the process-wide services as static fields and offers static helpers for formatting,
 * theming, orientation and toasts. The services are driver state, the TCP order client, location,
 * sound and the fare tracker. onCreate sets the instance, loads the server config, creates the
 * tracker, loads the certificate, sets up the map cache and registers the driver state and
 * notifier as permanent listeners. initOnAttach starts networking and location under a wake lock,
 * and shutdown stops them and releases it. getAppContext reads the instance, so the helpers that
 * use it work only after onCreate.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braladex.taxi.KeepAliveService;

import java.io.File;

import org.osmdroid.config.IConfigurationProvider;

import app.api.ApiConstants;
import app.base.AppContext;
import app.base.MarketLauncher;
import app.download.ThemeColorCache;
import app.download.ThemeHelper;
import app.messages.NodeVisitor;
import app.messages.TcpClient;
import app.net.DisplaySettings;
import com.braladex.taxi.R;
import app.util.AddressFormat;
import app.util.Dialogs;
import geo.LocationTracker;

public abstract class TaxiApplication extends AppContext {

    /**
     * Registered in onCreate as a permanent listener of orderManager.
     */
    public static DriverState orderState = new DriverState();
    public static ApiConstants certLoader = new ApiConstants();
    /** The HTTPS calls of the hiring screen: the same client. */
    public static ApiConstants Http = certLoader;
    public static TaxiConfig serverConnection = new TaxiConfig();
    public static LocationTracker locationTracker = new LocationTracker();
    public static PollTimer routeManager = new  PollTimer();
    public static TcpClient orderManager = new TcpClient();
    public static OrderTracker tracker = null;
    public static boolean initialized = false;
    public static int modeIndex = 0;
    public static String versionName = "unknown";
    /**
     * Muted while a screen listener is registered through registerListener and unmuted by
     * unregisterListener.
     */
    private static OrderNotifier networkState = new OrderNotifier();
    /**
     * Time of the last shutdown, used by isRecentlyPaused with the 2000 ms window.
     */
    private static long lastPauseTime = 0;
    private static int pauseTimeoutMs = 2000;
    private static KeepAliveService keepAliveService = new KeepAliveService();
    public static int activeOrderId = -1;  // -1 = нет активного заказа
    public static boolean orderRunning = false;
    private static TaxiApplication instance;
    public static SoundQueue soundPlayer = new SoundQueue();
    public static Class<?> currentOrderClass;
    public static Class<?> currentOrdersClass;
    public static Class<?> mainActivityClass;
    /**
     * Static so that shutdown can release the lock taken in acquireWakeLock.
     */
    static PowerManager.WakeLock wakeLock;

    /**
     * Writes the preferred scale into the configuration and recomputes scaledDensity. Example:
     * density 2.0 with "Large" (1.2) gives scaledDensity 2.4. Returns the scale so getViewState
     * can record it.
     */
    public static float applyFontScale(Activity context) {
        Configuration configuration = context.getResources().getConfiguration();
        float fontScale = getFontScale();
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        return fontScale;
    }

    /**
     * Stops networking, location, routes and sound, and resets driver state.
     */
    public static void shutdown() {
        // Repeated shutdowns within 2000 ms keep the first timestamp, so the window is not
        // extended.
        if (!isRecentlyPaused()) {
            lastPauseTime = System.currentTimeMillis();
        }
        locationTracker.stop();
        orderManager.stop();
        orderState.reset();
        routeManager.stop();
        soundPlayer.stopAll();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Mutes the notifier before adding the screen's listener.
     */
    public static void registerListener(NodeVisitor listener) {
        setLoading(true);
        orderManager.addListener(listener);
    }

    /**
     * viewState is the snapshot getViewState took when the screen was built. When the theme or
     * font scale differs now, the theme is reapplied and the activity restarts itself with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void restartOnSettingsChange(Activity activity, DisplaySettings viewState) {
        int themeStyle = ThemeHelper.getThemeStyle();
        float fontScale = getFontScale();
        if (viewState.level != themeStyle || viewState.factor != fontScale) {
            ThemeHelper.reapplyTheme();
            activity.finish();
            Intent intent = new Intent(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * Hands the toast to runOnMainThread, so this can be called from any thread.
     */
    public static void showMessage(final String message) {
        Runnable runnable = new Runnable() {
            public void run() {
                TaxiApplication.showToast(message);
            }
        };
        runOnMainThread(runnable);
    }

    public static void unregisterListener(NodeVisitor listener) {
        setLoading(false);
        orderManager.removeListener(listener);
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Class<?> getCurrentOrderClass() {
        return currentOrderClass;
    }

    public static Class<?> getCurrentOrdersClass() {
        return currentOrdersClass;
    }

    public static TaxiApplication getInstance() {
        return instance;
    }

    public static Class<?> getMainActivityClass() {
        return mainActivityClass;
    }

    /**
     * -1 marks no active order, so any id of 0 or more counts as active.
     */
    public static boolean hasActiveOrder() {
        return activeOrderId >= 0;
    }

    /**
     * True only with an active order that is running while orderState.isOnline is false.
     */
    public static boolean isTrackingActive() {
        return hasActiveOrder() && orderRunning && !orderState.isOnline;
    }

    /**
     * True if either of the two store packages is installed.
     */
    public static boolean isInstalledFromStore() {
        return MarketLauncher.isPackageInstalled(getAppContext(), "com.android.vending") || MarketLauncher.isPackageInstalled(getAppContext(), "com.google.market");
    }

    @SuppressLint({"NewApi"})
    /** Readies a screen that has no TaxiBaseActivity: its orientation. */
    public static void prepareActivity(Activity activity) {
        applyOrientation(activity);
    }

    /**
     * Locks the screen to its present orientation. The rotation case says which way the device is
     * turned, and comparing width with height picks the matching orientation constant. Example:
     * rotation 1 with a 1920 by 1080 display gives SCREEN_ORIENTATION_LANDSCAPE, while 1080 by
     * 1920 gives reverse portrait.
     */
    public static void applyOrientation(Activity activity) {
        Point point;
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        switch (defaultDisplay.getRotation()) {
            case 1:
                point = new Point();
                defaultDisplay.getSize(point);
                int height = point.y;
                int width = point.x;
                if (width <= height) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    return;
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                }
            case 2:
                point = new Point();
                defaultDisplay.getSize(point);
                if (point.y <= point.x) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    return;
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    return;
                }
            case 3:
                point = new Point();
                defaultDisplay.getSize(point);
                int height2 = point.y;
                int width2 = point.x;
                if (width2 <= height2) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    return;
                }
            default:
                point = new Point();
                defaultDisplay.getSize(point);
                if (point.y <= point.x) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
        }
    }

    public static boolean isSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(getAppContext().getString(R.string.pref_key_sound), true);
    }

    public static boolean isDarkThemeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(getAppContext().getString(R.string.pref_key_dark_theme), false);
    }

    /**
     * Shows a message asking to update the server and returns false when orderState reports a
     * version below "7.0.0.2679".
     */
    public static boolean checkServerVersion() {
        if (orderState.isVersionAtLeast("7.0.0.2679")) {
            return true;
        }
        showMessage("Для использования навигатора 2GIS необходимо обновить сервер");
        return false;
    }

    /**
     * Builds a centred long toast with an empty text. The background is chosen by the current
     * theme and the text colour comes from ThemeColorCache; showToast fills in the message.
     */
    public static Toast makeToast() {
        Context appContext = getAppContext();
        Toast toast = new Toast(appContext);
        View inflate = LayoutInflater.from(appContext).inflate(R.layout.custom_toast, null);
        TextView textView = (TextView) inflate.findViewById(R.id.toast_text);
        if (ThemeHelper.getThemeStyle() == R.style.main_theme) {
            textView.setBackgroundResource(R.drawable.toast_background_main);
        } else {
            textView.setBackgroundResource(R.drawable.toast_background_alt);
        }
        textView.setTextColor(ThemeColorCache.getTextColor());
        textView.setText("");
        toast.setView(inflate);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        return toast;
    }

    public static void showToast(String message) {
        Toast toast = makeToast();
        TextView textView = (TextView) toast.getView().findViewById(R.id.toast_text);
        textView.setText(message);
        toast.show();
    }

    /**
     * Whole amounts drop the decimals. Example: 12.004 differs from 12 by less than 0.01 and gives
     * "12" plus the currency symbol, while 12.5 gives "12.50" in the default locale's format.
     */
    public static String formatMoney(double value) {
        long longValue = (long) value;
        String formatted;
        if (Math.abs(((double) longValue) - value) < 0.01) {
            formatted =  Long.toString(longValue);
        } else {
            formatted =  String.format("%.2f", value);
        }
        return formatted + " " + orderState.currencySymbol;
    }

    /**
     * One decimal below 100 and none from 100 up. Example: 12.34 gives "12.3", and 150.6 gives
     * "151".
     */
    public static String formatKm(double value) {
        String formatted =  String.format(value < 100.0 ? "%.1f" : "%.0f", value);
        return formatted + " км";
    }

    /**
     * Green for zero or positive seconds, red for negative; the text itself has no sign.
     */
    public static SpannableString formatColoredTime(long seconds) {
        String timeString = formatTime(seconds);
        SpannableString spannableString = new SpannableString(timeString);
        spannableString.setSpan(new ForegroundColorSpan(seconds >= 0 ? Color.rgb(0, 200, 0) : Color.rgb(200, 0, 0)), 0, timeString.length(), 0);
        return spannableString;
    }

    /**
     * The sign is dropped and hours appear only when non-zero. Example: 3725 gives hours 1,
     * minutes 62 minus 60 = 2, seconds 3725 minus 3600 minus 120 = 5, so "01:02:05". -65 gives
     * "01:05".
     */
    public static String formatTime(long seconds) {
        long absSeconds = Math.abs(seconds);
        long hours = absSeconds / 3600;
        long minutesRemainder = (absSeconds / 60) - (hours * 60);
        long secondsRemainder = (absSeconds - (3600 * hours)) - (60 * minutesRemainder);
        String timeString = "";
        if (hours > 0) {
            timeString = "" + String.format("%02d:", hours);
        }
        return (timeString + String.format("%02d:", minutesRemainder)) + String.format("%02d", secondsRemainder);
    }

    /**
     * Negative values count as zero and anything under 60 seconds gives the less-than-a-minute
     * text. Otherwise the hours are written with a plural form from AddressFormat.pluralize,
     * followed by minutes padded to two characters. Example: 5400 gives 1 hour and 30 minutes, and
     * an exact 3600 gives the hours part only.
     */
    public static String formatHoursMinutes(long seconds) {
        if (seconds < 0) {
            seconds = 0L;
        }
        if (seconds < 60) {
            return "< 1 мин.";
        }
        long hours = seconds / 3600;
        long minutesRemainder = (seconds / 60) - (hours * 60);
        long secondsRemainder = (seconds - (3600 * hours)) - (60 * minutesRemainder);
        String timeString = "";
        if (hours > 0) {
            timeString = "" + String.format("%d %s", hours, AddressFormat.pluralize((int) hours, "час", "часа", "часов"));
        }
        if (minutesRemainder > 0 || secondsRemainder > 0) {
            timeString += String.format(" %2d мин.", minutesRemainder);
        }
        return timeString;
    }

    /**
     * Days are whole multiples of 86400 and hours are the rest. Example: 90000 gives 1 day and 25
     * minus 24 = 1 hour.
     */
    public static String formatDaysHours(long seconds) {
        if (seconds < 0L) {
            seconds = 0L;
        }
        long hours = seconds / 3600;
        return  String.format("%dд %dч", (int) seconds / 86400, hours - (((int) seconds / 86400) * 24));
    }

    /**
     * Negative values count as zero. Example: 172800 gives 2 days with the matching plural form.
     */
    public static String formatDays(long seconds) {
        long hours = seconds;
        if (seconds < 0L) {
            hours = 0L;
        }
        int days = (int) hours / 86400;
        return  String.format("%d %s", days, AddressFormat.pluralize((int) days, "день", "дня", "дней"));
    }

    /**
     * Maps the font-size preference to a scale factor; a missing or unknown value gives 1.0, the
     * same as "Medium".
     */
    public static float getFontScale() {
        String fontSize = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString(getAppContext().getString(R.string.pref_key_font_size), "Medium");
        switch (fontSize) {
            case "Small":
                return 0.85f;
            case "Medium":
            default:
                return 1.0f;
            case "Large":
                return 1.2f;
            case "X-Large":
                return 1.35f;
            case "XX-Large":
                return 1.5f;
        }
    }

    /**
     * On NameNotFoundException versionName keeps its default "unknown".
     */
    private void loadVersionName() {
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. Failures are logged and the
     * app continues without it.
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            String tag = "RideClient::Common";
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    /**
     * True within 2000 ms after the last shutdown.
     */
    public static boolean isRecentlyPaused() {
        return System.currentTimeMillis() - lastPauseTime < pauseTimeoutMs;
    }

    /**
     * Compares "major.minor" strings, splitting at the first dot, major first. Example: current
     * "2.9" against server "2.10" has equal majors and 9 < 10, so an update is required. An empty
     * server version returns false. Both strings need exactly one dot with numbers on each side;
     * otherwise parsing throws.
     */
    public static boolean isUpdateRequired(String serverVersion) {
        if (TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        String currentVersion = versionName;
        int currentMajor = Integer.parseInt(currentVersion.substring(0, currentVersion.indexOf('.')));
        int currentMinor = Integer.parseInt(currentVersion.substring(currentVersion.indexOf('.') + 1));
        int serverMajor = Integer.parseInt(serverVersion.substring(0, serverVersion.indexOf('.')));
        int serverMinor = Integer.parseInt(serverVersion.substring(serverVersion.indexOf('.') + 1));
        return serverMajor != currentMajor ? currentMajor < serverMajor : currentMinor < serverMinor;
    }

    /**
     * Applies theme and font scale to the activity and records both for a later
     * restartOnSettingsChange.
     */
    public static DisplaySettings getViewState(Activity activity) {
        DisplaySettings viewState = new DisplaySettings();
        viewState.level = ThemeHelper.applyTheme(activity);
        viewState.factor = applyFontScale(activity);
        return viewState;
    }

    public static void setLoading(boolean loading) {
        networkState.setMuted(loading);
    }

    /**
     * Puts the map library's base path under the app cache as "osmdroid" with tiles in its "tile"
     * subfolder, and uses the package name as user agent.
     */
    protected void initMapCache() {
        try {
            IConfigurationProvider mapConfig = org.osmdroid.config.Configuration.getInstance();
            mapConfig.setUserAgentValue(getPackageName());
            mapConfig.setOsmdroidBasePath(new File(getCacheDir().getAbsolutePath(), "osmdroid"));
            mapConfig.setOsmdroidTileCache(new File(mapConfig.getOsmdroidBasePath().getAbsolutePath(), "tile"));
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    /**
     * Takes the wake lock before starting the order client and location tracking.
     */
    public void initOnAttach(Context context) {
        acquireWakeLock();
        orderManager.start();
        locationTracker.start(context, true);
    }

    @Override
    public void onCreate() {
        // Must come first, because getAppContext and everything after it read instance.
        instance = this;
        serverConnection.detectDebugBuild(getAppContext());
        serverConnection.loadConfig();
        tracker = new OrderTracker();
        loadVersionName();
        super.onCreate();
        // Uses the base URL, so the config must be loaded first.
        certLoader.loadCertificate(serverConnection.getBaseUrl(), "g5TaxiServer.cer");
        initMapCache();
        // City state and the notifier are registered for the whole process; screen listeners come
        // and go through registerListener.
        orderManager.addListener(orderState);
        orderManager.addListener(networkState);
        Dialogs.logMessage("Taxi Started");
    }

    public void playAlertSound() {
        soundPlayer.play(R.raw.alert);
    }

    public void playSilentSound() {
    }

    public void playNoticeSound() {
        soundPlayer.play(R.raw.notice);
    }

    /**
     * Status 12 plays one event sound, 13 another, and other statuses play nothing.
     */
    public void playEventSound(City order) {
        switch (order.status) {
            case 12:
                soundPlayer.play(R.raw.order_event);
                return;
            case 13:
                soundPlayer.play(R.raw.order_event_secondary);
                return;
            default:
                return;
        }
    }
}
