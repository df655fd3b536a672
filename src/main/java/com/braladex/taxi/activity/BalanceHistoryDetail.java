/*
 * Shows one balance history entry received as a SavedAddress extra under the key
 * "BalanceHistoryItem". Its fields are mapped onto the date, title, amount, balance and comment
 * views. The entry is bound in onCreate and again on every resume.
 */
package com.braladex.taxi.activity;

import app.core.SavedAddress;
import app.core.TaxiApplication;
import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class BalanceHistoryDetail extends TaxiBaseActivity {
    private TextView titleView;
	private TextView amountView;
	private TextView balanceView;
	private TextView dateTimeView;
	private TextView commentView;
	
	private SavedAddress selectedItem;
	
	/**
	 * SavedAddress fields carry the history data. comment and description form the date line,
	 * streetId is the amount and houseNum the balance, each followed by the currency symbol.
	 */
	private void bindHistoryItem() {
		dateTimeView.setText(selectedItem.comment + "  " + selectedItem.description);

		titleView.setText(selectedItem.street);

		amountView.setText(selectedItem.streetId + " " + TaxiApplication.orderState.currencySymbol);
		balanceView.setText(selectedItem.houseNum + " " + TaxiApplication.orderState.currencySymbol);
		commentView.setText(selectedItem.cityName);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_balance_history_detail);
        dateTimeView = (TextView)findViewById(R.id.time_value);
        titleView = (TextView)findViewById(R.id.title);
        amountView = (TextView)findViewById(R.id.amount);
        balanceView = (TextView)findViewById(R.id.balance);
        commentView = (TextView)findViewById(R.id.comment);

        Intent intent = getIntent();
        if (intent == null) {
            onBackPressed();
        }
        // The key must match the one BalanceHistory uses when starting this screen.
        selectedItem = (SavedAddress)intent.getSerializableExtra("BalanceHistoryItem");
        bindHistoryItem();
        
        goBack();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    bindHistoryItem();
	}

}
