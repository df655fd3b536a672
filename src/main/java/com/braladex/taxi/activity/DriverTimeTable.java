/*
 * Lists a timetable received from the server and sends it back when Save is pressed. onResume
 * requests the table when AppUtils.Config.timeTableEnabled is set. The table and its id arrive in
 * a TimeTableMessage with code 52, survive recreation through the saved state bundle, and are
 * shown through a newly built TimeTableAdapter.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.braladex.taxi.AppUtils;
import app.core.ParcelData;
import com.braladex.taxi.messages.Event;
import com.braladex.taxi.messages.TimeTableMessage;

import java.util.ArrayList;

import com.braladex.taxi.R;

public class DriverTimeTable extends MenuActivity {
	private TimeTableAdapter adapter;
	private ArrayList<ParcelData> timeTable;
	private long tableId = 0;
	private ListView listView;

	/**
	 * Builds a fresh adapter on each call; while no table is known it returns early, so the list
	 * stays empty until code 52 or a restored bundle supplies one.
	 */
	private void refreshList(){
		if (timeTable == null) return;
		adapter = new TimeTableAdapter(this, timeTable, tableId);
		listView.setAdapter(adapter);
	}
	
	public void OnSaveButtonClick(View v){
		// Sends the same list object the adapter was built on, or null if nothing has been
		// received or restored yet.
		AppUtils.Commands.saveTimeTable(timeTable);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_time_table);
		listView = (ListView)findViewById(R.id.listView);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Any exception while reading the bundle is printed and ignored, leaving the fields as
			// they were.
			timeTable = savedInstanceState.getParcelableArrayList("timeTable");
			tableId = savedInstanceState.getLong("tableId");
			refreshList();
		}catch (Exception x){
			x.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.Config.timeTableEnabled)
			AppUtils.Commands.requestTimeTable();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("timeTable", timeTable);
		outState.putLong("tableId", tableId);
	}
	
	@Override
	public void onServerMessage(Event e) {
		super.onServerMessage(e);
		switch (e.code) {
		case 52:
			// Only the first table is adopted; later code 52 messages keep the held table, such as
			// one restored from the bundle, though the list is still rebuilt.
			if (timeTable == null){
				TimeTableMessage tableMessage = (TimeTableMessage)e;
				timeTable = tableMessage.timeTable;
				tableId = tableMessage.tableId;
			}
			refreshList();
			break;
		// Code 53 closes the screen.
		case 53:
			onBackPressed();
			refreshList();
			break;
		}
	}
}
