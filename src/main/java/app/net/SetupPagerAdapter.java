/*
 * Supplies the two pages of the setup screen, each a Page fragment that reads its "page" argument
 * to know which pair of TaxiConfig values to edit. onCreateView fills two fields from TaxiConfig
 * and onPause writes them back, so the config changes when a page is paused, not on each
 * keystroke.
 */
package app.net;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.core.TaxiApplication;
import app.core.TaxiConfig;

/**
 * The tabs of the setup screen (Config): the connection (dispatch servers, taxi service) and the
 * driver's account (login, password), the values the login screen keeps in TaxiConfig. A page
 * saves them when it is left.
 */
public class SetupPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Подключение", "Водитель"};

    public SetupPagerAdapter(FragmentManager fm) {
        // With this behaviour only the visible page is resumed, so swiping away pauses the old
        // page and its onPause saves its fields.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment each call; which page it is lives in the "page" argument, which
        // survives re-creation of the fragment where a constructor parameter would not.
        Page page = new Page();
        Bundle args = new Bundle();
        args.putInt("page", position);
        page.setArguments(args);
        return page;
    }

    /** Page 0: servers ("host[:port]" separated by ";") and the taxi service id; page 1: login and password. */
    public static class Page extends Fragment {
        /**
         * first and second hold different values per page: servers and service id on page 0, login
         * and password on page 1.
         */
        private EditText first, second;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TaxiConfig config = TaxiApplication.serverConnection;
            LinearLayout view = new LinearLayout(inflater.getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(32, 32, 32, 32);
            if (isConnectionPage()) {
                // The server list is shown joined by ";", the same separator it is typed with.
                first = addField(view, "Серверы (host[:port], через ;)", String.join(";", config.getServerList()), InputType.TYPE_TEXT_VARIATION_URI);
                second = addField(view, "Служба такси", config.getServerId(), 0);
            } else {
                first = addField(view, "Логин", config.getUserName(), 0);
                second = addField(view, "Пароль", config.getPassword(), InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            return view;
        }

        private boolean isConnectionPage() {
            return requireArguments().getInt("page") == 0;
        }

        private static EditText addField(LinearLayout view, String label, String value, int variation) {
            TextView title = new TextView(view.getContext());
            title.setText(label);
            view.addView(title);
            EditText field = new EditText(view.getContext());
            // The variation is added to the text class; 0 leaves plain text.
            field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
            field.setText(value);
            view.addView(field);
            return field;
        }

        @Override
        public void onPause() {
            super.onPause();
            TaxiConfig config = TaxiApplication.serverConnection;
            if (isConnectionPage()) {
                config.setServerList(first.getText().toString().trim());
                config.setServerId(second.getText().toString().trim());
            } else {
                // Everything but the password is trimmed; the password keeps any leading or
                // trailing spaces as typed.
                config.setUserName(first.getText().toString().trim());
                config.setPassword(second.getText().toString());
            }
        }
    }
}
