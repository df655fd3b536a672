/*
 * Shows relation statistics in a list. It requests them each time the screen resumes and refreshes
 * the InfoListAdapter when an event of type 58 arrives, with no periodic refresh.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.braladex.taxi.R;
import app.net.InfoListAdapter;
import static com.braladex.taxi.AppUtils.Commands;
import static com.braladex.taxi.AppUtils.Config;
import com.braladex.taxi.events.Event;

public class MyRelationStatistics extends MenuActivity {
	private ListView listView;
	private InfoListAdapter adapter;

	/**
	 * Creates and attaches the adapter once, then only refreshes it.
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
		// When relations are turned off in Config, the screen closes at once and skips setting up
		// its layout.
		if (!Config.relationsEnabled) {
			onBackPressed();
			return;
		}
		setContentView(R.layout.list_screen);
		listView = (ListView) findViewById(R.id.list);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Commands.requestRelationStatistics();
		refreshAdapter();
	}

	@Override
	public void onBusEvent(Event e) {
		super.onBusEvent(e);
		switch (e.type) {
			case 58:
				refreshAdapter();
				break;
		}
	}


}
