package app.net;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.braladex.taxi.activity.TaxiBaseActivity;

import java.util.HashSet;

import app.messages.BaseNode;

/**
 * Base of the list screens: replies reach onDataChanged, errors onNodeError, and the options menu
 * is the main menu's sub-menu, filled by fillOptionsMenu.
 */
public abstract class BaseListActivity extends TaxiBaseActivity {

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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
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
