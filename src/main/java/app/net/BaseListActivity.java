package app.net;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.braladex.taxi.activity.Config;
import com.braladex.taxi.activity.DriverMonitoring;
import com.braladex.taxi.activity.SelectAreas;
import com.braladex.taxi.activity.Settings;
import com.braladex.taxi.activity.TaxiBaseActivity;

import java.util.HashSet;

import app.core.TaxiApplication;
import app.messages.BaseNode;

/**
 * Base of the list screens: replies reach onDataChanged, errors onNodeError, and the options menu
 * is the main menu's sub-menu, filled by fillOptionsMenu.
 */
public abstract class BaseListActivity extends TaxiBaseActivity {

    /** The main menu's entries, ids 20 on (the screens' own items use 0-13); the map is the last. */
    private static final String[] MENU_TITLES = {"Настройки", "Районы работы", "Соединение", "Карта водителей"};
    private static final Class<?>[] MENU_SCREENS = {Settings.class, SelectAreas.class, Config.class, DriverMonitoring.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackButton());
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        onDataChanged(node);
    }

    @Override
    public boolean matches(BaseNode node) {
        return onNodeError(node);
    }

    public void onDataChanged(BaseNode node) {
    }

    /** Shows the error as every screen does; true when handled. */
    public boolean onNodeError(BaseNode node) {
        return super.matches(node);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu subMenu = getFirstSubMenu(menu);
        fillOptionsMenu(subMenu != null ? subMenu : setupOptionsMenu(menu));
        return true;
    }

    public void fillOptionsMenu(Menu menu) {
        int count = TaxiApplication.orderState.enableDriverMonitoring ? MENU_TITLES.length : MENU_TITLES.length - 1;
        for (int i = 0; i < count; i++)
            menu.add(0, 20 + i, 20 + i, MENU_TITLES[i]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
            return true;
        }
        int screen = item.getItemId() - 20;
        if (screen >= 0 && screen < MENU_SCREENS.length) {
            openActivity(MENU_SCREENS[screen]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean hasBackButton() {
        return false;
    }

    protected void closeScreen() {
        finish();
    }

    /** Key codes this screen lets through; null lets all through. */
    protected HashSet<Integer> getPermittedKeys() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        HashSet<Integer> keys = getPermittedKeys();
        if (keys != null && !keys.contains(keyCode))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
