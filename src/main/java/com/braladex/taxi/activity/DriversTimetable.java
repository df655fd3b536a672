/*
 * Shows the drivers timetable in a list and asks the server for it again every 15 seconds while
 * the screen is in front. onResume sends a request at once and starts the repeating Handler task,
 * and onPause removes it. Each event of type 57 makes the InfoListAdapter reload its rows.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.braladex.taxi.R;
import app.net.InfoListAdapter;
import static com.braladex.taxi.AppUtils.Commands;
import com.braladex.taxi.events.Event;

public class DriversTimetable extends MenuActivity {
	private ListView listView;
	private InfoListAdapter adapter;
	private Handler handler = new Handler();


	/**
	 * Sends the request and reposts itself, so one run keeps the 15 s cycle going until onPause
	 * removes it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			Commands.requestTimetable();
			scheduleRefresh();
		}
	};

	private void scheduleRefresh() {
		handler.postDelayed(refreshRunnable, 15000);
	}

	/**
	 * Creates and attaches the adapter on the first call only; later calls just refresh the
	 * existing one.
	 */
	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new InfoListAdapter(this);
			listView.setAdapter(adapter);
			listView.invalidateViews();
		} else
			adapter.refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);
		listView = (ListView) findViewById(R.id.list);

		scheduleRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Commands.requestTimetable();
		refreshAdapter();
		scheduleRefresh();
	}

	@Override
	public void onBusEvent(Event e) {
		super.onBusEvent(e);
		switch (e.type) {
			case 57:
				refreshAdapter();
				break;
		}
	}


}
