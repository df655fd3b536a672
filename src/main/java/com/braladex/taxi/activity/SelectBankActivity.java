/*
 * Lets the user pick a bank from a searchable list and hands the chosen pair back through the
 * shared order state before closing. Each resume calls loadBanks, which uses the bank list cached
 * in TaxiApplication.orderState when it is non-empty and otherwise requests "getSbpBanks" from the
 * server and caches the parsed result. refreshBankList rebuilds both filteredBanks and the adapter
 * from that cache, applying the search text, and the search watcher calls it on every edit.
 * onItemClick relies on filteredBanks staying in the same order as the adapter labels.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonRequests;
import errors.ErrorInfo;
import com.braladex.taxi.R;
import app.util.Dialogs;
import kotlin.Pair;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class SelectBankActivity extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

    ListView bankList;
    EditText searchField;
    /**
     * Holds exactly the pairs currently shown, in adapter order, so a list position indexes
     * straight into it.
     */
    ArrayList<Pair<String,String>> filteredBanks = new ArrayList<Pair<String,String>>();

    /**
     * Case-insensitive substring test against the trimmed search text; an empty or blank search
     * accepts every label, so " bank " behaves like "bank" and matches "Some Bank".
     */
    private boolean matchesFilter(String label) {
        String needle = searchField.getText() == null ? "" : searchField.getText().toString().trim();
        if (TextUtils.isEmpty(needle)) return true;
        return label.toLowerCase().contains(needle.toLowerCase());
    }

    private void loadBanks() {
        // A non-empty cache skips the network entirely, so the list is fetched at most once while
        // the cache holds data.
        if (TaxiApplication.orderState.extraFields.size() > 0) {
            refreshBankList();
            return;
        }
        try {
            Request.Builder body = JsonRequests.createBody();
            JSONObject request = JsonRequests.build("getSbpBanks", new JSONObject());
            TaxiApplication.certLoader.post(body, request.toString(), new JsonRequests.JsonCallback(this) {
                @Override
                public void onFailure(Call call, Response resp, ErrorInfo error, IOException e) {
                    // Falls back to a fixed message when the server gave no error details; the
                    // list is still refreshed from whatever is cached.
                    TaxiApplication.showMessage(error != null ? error.message : "Не удалось получить список доступных банков");
                    refreshBankList();
                }

                @Override
                public void onSuccess(Call call, JSONObject json, Response resp) throws JSONException {
                    String data = json.getString("sbpBanks");
                    // Splits the text on any line break, then each line on commas. Lines with
                    // fewer than two fields are dropped and fields past the second are ignored, so
                    // "A,Bank One,x" becomes ("A", "Bank One").
                    String[] lines = data.split("\\R");
                    ArrayList<Pair<String,String>> banks = new ArrayList<Pair<String,String>>();
                    for (String line : lines) {
                        String[] parts = line.split(",");
                        if (parts.length >= 2) {
                            banks.add(new Pair<String,String>(parts[0], parts[1]));
                        }
                    }
                    // Caching here means later resumes go straight to refreshBankList without
                    // another request.
                    TaxiApplication.orderState.setExtraFields(banks);
                    refreshBankList();
                }
            });
        } catch (Exception e) {
            Dialogs.logError(e);
            refreshBankList();
        }
    }

    private void refreshBankList() {
        try {
            ArrayList<Pair<String,String>> banks = TaxiApplication.orderState.getExtraFields();
            // Cleared before the rebuild so that positions in the new adapter line up with this
            // list from index 0.
            filteredBanks.clear();
            ArrayList<String> labels = new ArrayList<String>();
            for (Pair<String,String> bank : banks) {
                if (matchesFilter(bank.getSecond())) {
                    filteredBanks.add(bank);
                    labels.add(bank.getSecond());
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.bankListItem, labels);
            bankList.setAdapter(adapter);
            bankList.setOnItemClickListener(this);
            bankList.invalidateViews();
        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    /**
     * Rebuilds the filtered list on each text change; the before and after hooks are not needed.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshBankList();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectBank);
        bankList = (ListView) findViewById(R.id.bankList);
        searchField = (EditText) findViewById(R.id.bankSearch);
        searchField.addTextChangedListener(searchWatcher);

        // Shows whatever is already cached straight away; onResume then loads or reuses the bank
        // list.
        refreshBankList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions past the end of the filtered list.
        if (position >= filteredBanks.size()) return;
        Pair<String,String> item = filteredBanks.get(position);
        // The choice is returned through shared order state, not an activity result, so the caller
        // must read selectedField after this screen closes.
        TaxiApplication.orderState.selectedField = item;
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBanks();
    }
}
