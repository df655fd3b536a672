package com.braladex.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.RouteData;
import app.core.TaxiApplication;
import app.net.BaseListActivity;
import com.braladex.taxi.activity.Config;
import com.braladex.taxi.activity.DriverCustomSettingsActivity;
import com.braladex.taxi.activity.DriverMonitoring;
import com.braladex.taxi.activity.MainInet;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.SelectAreas;
import com.braladex.taxi.activity.Settings;

/** The settings screens, the work regions and their priority, and the device checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

    /** Taps the preference with this key in the settings list; returns it. */
    private static Preference tap(PreferenceActivity screen, String key) {
        // An unknown key gives null here, which matches no row, so the method ends in the
        // AssertionError below.
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        // The adapter holds the Preference objects themselves, so an identity comparison finds the
        // row, and clicking that row goes through the same list click path a finger would.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, 0);
                return pref;
            }
        // Reached when no visible row holds the preference.
        throw new AssertionError("no preference " + key);
    }

    /** Picks the entry at this position in a list setting's dialog. */
    private static void choose(PreferenceActivity screen, String key, int position) {
        // The tap opens the preference's dialog; the item click inside it makes the choice at that
        // position.
        DialogPreference pref = (DialogPreference) tap(screen, key);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, position, 0);
        // the tap closes the dialog through a post to its window, which isn't attached here
        pref.getDialog().dismiss();
        // Runs the work that the choice posted, such as the theme change that reopens a screen,
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves android:textColor in the screen's theme with references followed; the tests compare
     * value.data with ARGB literals such as 0xFFEEEEEE.
     */
    private static int textColor(Activity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(android.R.attr.textColor, value, true);
        return value.data;
    }

    /**
     * Fails with a NullPointerException when no toast has been shown, so callers wait for one
     * first.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Acts as a user would: it opens the phone preference's dialog, types the number and presses
     * OK. What happens next is up to the preference's own change handling.
     */
    private static void typePhone(Settings settings, String number) {
        EditTextPreference phone = (EditTextPreference) tap(settings, settings.getString(R.string.phonePreferenceKey));
        phone.getEditText().setText(number);
        ((AlertDialog) phone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Three attempts are made in a row: a rejected number, an accepted new number, and the same
     * number again.
     */
    @Test
    public void phoneIsCheckedThenSavedOnServer() throws Exception {
        logIn("demo", "demo");
        Settings settings = open(Settings.class, null);
        typePhone(settings, "9001234567");
        // A 10-digit number is rejected locally with a toast.
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(settings.getString(R.string.invalidPhoneNumber), toastText());
        assertNull(server.state().lastRequest(91));

        // Clearing means the lookups that follow see only requests caused by the next attempt.
        server.state().clearRequests();
        typePhone(settings, "89001234567");
        // Field 40 of request 91 is read once request 1 has arrived, so this relies on request 91
        // being sent no later than request 1.
        assertTrue(idleUntil(() -> server.state().lastRequest(1) != null, 10000));
        assertTrue(server.state().lastRequest(91).root.str(40).contains("SberOnlinePhone=\"89001234567\""));
        String title = settings.getString(R.string.phoneTitleFormat, "89001234567");
        // The title changes only after the save comes back, so it is polled rather than read at
        // once.
        assertTrue(idleUntil(() -> title.equals(settings.findPreference(settings.getString(R.string.phonePreferenceKey)).getTitle().toString()), 10000));
        assertEquals("89001234567", TaxiApplication.orderState.driverSettings.sberOnlinePhone);

        server.state().clearRequests();
        typePhone(settings, "89001234567"); // unchanged: nothing is sent
        // An assertFalse on idleUntil runs the looper for the full 3 seconds to make sure nothing
        // is sent in that time.
        assertFalse(idleUntil(() -> server.state().lastRequest(91) != null, 3000));
    }

    @Test
    public void nightThemeAndLargeFontShowOnNextScreen() throws Exception {
        logIn("demo", "demo");
        // Drops the screen requests made by the login, so that follow below picks the one caused
        // by the theme choice.
        lastStarted();
        Settings settings = open(Settings.class, null);
        // Entry 2 of each list is the one the assertions below expect to give light text and a 1.2
        // font scale.
        choose(settings, "pref_key_theme", 2);
        // the settings screen opens again in the new theme
        Settings again = (Settings) follow();
        choose(again, again.getString(R.string.pref_key_font_size), 2);
        // A freshly opened screen reads the saved theme and font size when it is created.
        Activity menu = open(MainInet.class, null);
        assertEquals(0xFFEEEEEE, textColor(menu));
        assertEquals(1.2f, menu.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void themeByTimeIsDarkFromEveningToMorning() throws Exception {
        // The evening start is set one hour before the current hour and the morning start one hour
        // after, so the current time falls in the dark span. For example, at hour 0 they are
        // "23:00" and "1:00".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("DAY_EVENING_START", (hour + 23) % 24 + ":00").putString("DAY_MORNING_START", (hour + 1) % 24 + ":00").commit();
        // Each check opens a new screen, because the theme is applied when a screen is created.
        assertEquals(0xFFEEEEEE, textColor(open(DriverCustomSettingsActivity.class, null)));
        // Swapped, evening starts in an hour and morning began an hour ago, so the light theme
        // with dark text applies.
        prefs.edit().putString("DAY_EVENING_START", (hour + 1) % 24 + ":00").putString("DAY_MORNING_START", (hour + 23) % 24 + ":00").commit();
        assertEquals(0xFF212121, textColor(open(DriverCustomSettingsActivity.class, null)));
    }

    @Test
    public void customSettingsAreSentOnLeaving() throws Exception {
        // The account starts with stored settings, so the request sent on leaving must carry the
        // same phone back.
        server.state().account("demo").driverSettings = "<DriverCustomSettings SberOnlinePhone=\"89000000001\"/>";
        logIn("demo", "demo");
        Activity screen = open(DriverCustomSettingsActivity.class, null);
        // the login's own requests end with 45; a status request still in flight would take the place of ours
        assertTrue(idleUntil(() -> server.state().lastRequest(45) != null, 10000));
        server.state().clearRequests();
        // Pressing back both finishes the screen and triggers the sending.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Requests 91 and 1 are read once request 9 is in, which assumes they arrived no later
        // than it.
        assertTrue(idleUntil(() -> server.state().lastRequest(9) != null, 10000));
        assertTrue(server.state().lastRequest(91).root.str(40).contains("SberOnlinePhone=\"89000000001\""));
        assertNotNull(server.state().lastRequest(1));
    }

    @Test
    public void setupTabsKeepConnectionAndAccount() throws Exception {
        // No login is needed: the setup screen works before any account is loaded.
        Config config = open(Config.class, null);
        // The server field is found by position, as the second child of the first fragment's root
        // view.
        EditText servers = (EditText) ((ViewGroup) config.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(1);
        servers.setText("127.0.0.1:4848");
        // Switching tabs is what carries the typed list into the connection; idling lets that
        // posted work run.
        config.selectSecondTab();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("127.0.0.1:4848"), TaxiApplication.serverConnection.getServerList());
    }

    @Test
    public void twoWorkRegionsAreChosenAndSent() throws Exception {
        // The account starts with area 1 only, so the all-areas box must be unchecked and row 1
        // unticked.
        server.state().account("demo").areas = new int[] {1};
        logIn("demo", "demo");
        SelectAreas screen = open(SelectAreas.class, null);
        ListView list = screen.findViewById(R.id.areasList);
        assertTrue(idleUntil(() -> list.getAdapter() != null, 10000));
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBox)).isChecked());
        // This row is built outside the list, yet it carries the adapter's click handling, so
        // ticking it changes the chosen areas.
        CheckBox second = list.getAdapter().getView(1, null, list).findViewById(R.id.groupCheckBox);
        assertFalse(second.isChecked());
        second.performClick();
        screen.onBackPressed();
        assertTrue(idleUntil(() -> server.state().lastRequest(43) != null, 10000));
        assertArrayEquals(new int[] {1, 2}, server.state().lastRequest(43).root.ints(62));
        assertArrayEquals(new int[] {1, 2}, server.state().account("demo").areas);
    }

    @Test
    public void allAreasChoiceOutlivesARotation() throws Exception {
        server.state().account("demo").areas = new int[] {1};
        logIn("demo", "demo");
        SelectAreas screen = open(SelectAreas.class, null);
        assertTrue(idleUntil(() -> ((ListView) screen.findViewById(R.id.areasList)).getAdapter() != null, 10000));
        ((CheckBox) screen.findViewById(R.id.checkBox)).performClick();
        // The checked state has to come back through the saved instance state handed to the new
        // screen.
        Activity turned = recreate();
        assertTrue(((CheckBox) turned.findViewById(R.id.checkBox)).isChecked());
        turned.onBackPressed();
        assertTrue(idleUntil(() -> server.state().lastRequest(43) != null, 10000));
        // Choosing all areas leaves the stored list empty rather than listing every area.
        assertEquals(0, server.state().account("demo").areas.length);
    }

    private static List<String> regionNames(Regions regions) {
        ListView list = regions.findViewById(R.id.region_list);
        List<String> names = new ArrayList<>();
        // Only RouteData rows are counted, so rows of any other kind in the adapter are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof RouteData)
                names.add(((RouteData) list.getAdapter().getItem(i)).routeName);
        return names;
    }

    private static List<String> menuTitles(BaseListActivity screen) {
        // The screen's fillOptionsMenu fills the menu directly, so the titles come out in the
        // order the screen adds them.
        RoboMenu menu = new RoboMenu();
        screen.fillOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Clicks the main menu's entry and returns the class of the screen it opens. */
    private static String opens(Activity screen, int id) {
        // Fails with a NullPointerException if the click starts no screen. lastStarted also
        // empties the queue, so each call sees only its own click.
        shadowOf(screen).clickMenuItem(id);
        return lastStarted().getComponent().getClassName();
    }

    @Test
    public void mainMenuOpensItsScreensTheMapOnlyWhenTheLoginEnablesIt() throws Exception {
        logIn("demo", "demo");
        // Drops the screens requested during the login.
        lastStarted();
        MainInet menu = open(MainInet.class, null);
        // The first account's menu has exactly these three entries and no map entry.
        assertEquals(Arrays.asList("Настройки", "Районы работы", "Соединение"), menuTitles(menu));
        assertEquals(Settings.class.getName(), opens(menu, 20));
        assertEquals(SelectAreas.class.getName(), opens(menu, 21));
        assertEquals(Config.class.getName(), opens(menu, 22));

        // A second account logs in within the same test; its data enables the extra Regions menu
        // entries.
        logIn("ivanov", "qwerty");
        lastStarted();
        Regions regions = open(Regions.class, null);
        assertTrue(menuTitles(regions).containsAll(Arrays.asList("Карта водителей", "Приоритет районов")));
        assertEquals(DriverMonitoring.class.getName(), opens(regions, 23));
    }

    @Test
    public void reorderedRegionsShowInThatOrder() throws Exception {
        logIn("demo", "demo");
        lastStarted();
        Regions regions = open(Regions.class, null);
        assertEquals(Arrays.asList("Центр", "Северный"), regionNames(regions));
        shadowOf(regions).clickMenuItem(13);
        Activity priority = follow();
        ListView list = priority.findViewById(R.id.priorityList);
        View row = list.getAdapter().getView(0, null, list);
        // Clicking the row selects it; the move button then acts on the selected entry.
        row.performClick();
        // getView is called again with the clicked row as the view to reuse, so the button pressed
        // belongs to the row that took the click.
        list.getAdapter().getView(0, row, list).findViewById(R.id.moveDownButton).performClick();
        priority.onBackPressed();
        // A new Regions screen shows the order saved when the priority screen was left.
        assertEquals(Arrays.asList("Северный", "Центр"), regionNames(open(Regions.class, null)));
    }

    @Test
    public void forbiddenAppIsWarnedAboutThenAppExits() throws Exception {
        // The flag lists name=package pairs separated by CRLF; only the first package is installed
        // below, and that is enough for the warning.
        server.state().account("demo").flags.put("forbidden_apps", "Накрутка=com.cheat.taxi\r\nДругое=org.other.app");
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.cheat.taxi";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cheat);
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        AlertDialog warning = null;
        // Every dialog shown is scanned, and the last one whose message starts with the warning
        // text is kept.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage().toString().startsWith("На вашем устройстве установлены запрещённые приложения"))
                warning = (AlertDialog) shown;
        assertNotNull(warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the warning closes the menu and clears the login state.
        assertTrue(idleUntil(menu::isFinishing, 5000));
        assertFalse(TaxiApplication.orderState.loginCompleted);
    }

    @Test
    public void autostartGuideOpensPhoneSettingsOnce() throws Exception {
        // The manufacturer set here, together with the registered settings screen below, is what
        // makes the app offer the autostart guide.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(autostart);
        logIn("demo", "demo");
        lastStarted();
        Activity menu = open(MainInet.class, null);
        ListView items = menu.findViewById(R.id.list);
        // The first item of the menu list opens the guide while a request for it is pending.
        items.performItemClick(null, 0, 0);
        androidx.appcompat.app.AlertDialog guide = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the phone's autostart settings screen that was registered
        // above.
        assertEquals(autostart, lastStarted().getComponent());
        assertFalse(TaxiApplication.serverConnection.isRequestAutostart());
        // The request has been cleared, so the same item now opens Regions instead of the guide.
        items.performItemClick(null, 0, 0);
        assertTrue(lastStarted().getComponent().getClassName().endsWith("Regions"));
    }
}
