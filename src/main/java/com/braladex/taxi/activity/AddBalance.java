/*
 * Shows a one-entry list of ways to top up the balance. Tapping the card entry opens
 * AcquiringActivity when the shared order state reports a nonzero acquiringKind. Otherwise it
 * shows a dialog saying the service is not connected.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import com.braladex.taxi.R;
import app.util.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class AddBalance extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

	private ListView balanceOptionList;
	/**
	 * This list backs the adapter, and onItemClick reads it by the tapped position, so its order
	 * must match the rows on screen.
	 */
	ArrayList<String> balanceOptions;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        balanceOptions = new ArrayList<String>();
	    balanceOptions.add("Пополнить с банковской карты");
        setContentView(R.layout.activity_list);
        balanceOptionList = (ListView)findViewById(R.id.list);
        ArrayAdapter<String> balanceAdapter = new ArrayAdapter<String>(this, R.layout.list_item, balanceOptions);
        balanceOptionList.setAdapter(balanceAdapter);        
        balanceOptionList.setOnItemClickListener(this);

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	   // Positions outside the backing list are ignored rather than passed to get.
	   if (position >= 0 && position < balanceOptions.size()) {
	    	String option = balanceOptions.get(position);
	    	if (option == "Пополнить с банковской карты") {
	    		if (TaxiApplication.orderState.acquiringKind != 0) 
	    		   startActivity(new Intent(AddBalance.this, AcquiringActivity.class));
	    		else {
	    			Dialogs.show(this, "Пополнение баланса", "Данная услуга не подключена.\nДля подключения обратитесь к диспетчеру");
		    	}
		    }
	    }		
	}

}
