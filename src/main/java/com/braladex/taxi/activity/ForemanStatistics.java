/*
 * Shows foreman statistics in a list and asks the server for them again every 8 seconds while the
 * screen is in front. onResume sends a request at once and starts the repeating Handler task, and
 * onPause removes it. Each event of type 44 makes the InfoListAdapter reload its rows.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.braladex.taxi.R;
import app.net.InfoListAdapter;
import static com.braladex.taxi.AppUtils.Commands;
import com.braladex.taxi.events.Event;

public class ForemanStatistics extends MenuActivity {
	private ListView listView;
	private InfoListAdapter adapter;
	private Handler handler = new Handler();

	/**
	 * Sends the request and reposts itself, so one run keeps the 8 s cycle going until onPause
	 * removes it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			Commands.requestForemanStatistics();
			scheduleRefresh();
		}
	};

	private void scheduleRefresh() {
		handler.postDelayed(refreshRunnable, 8000);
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
		Commands.requestForemanStatistics();
		refreshAdapter();
		scheduleRefresh();
	}

	@Override
	public void onBusEvent(Event e) {
		super.onBusEvent(e);
		switch (e.type) {
			case 44:
				refreshAdapter();
				break;
		}
	}

}
