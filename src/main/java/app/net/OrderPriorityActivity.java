/*
 * Lets the user reorder route groups in a list and sends the resulting route id order to the
 * server when leaving with back. Each resume builds a fresh adapter from the current sorted
 * groups, so an adapter exists before any back press.
 */
package app.net;

import app.core.TaxiApplication;

import android.os.Bundle;
import android.widget.ListView;

import com.braladex.taxi.activity.TaxiBaseActivity;
import com.braladex.taxi.R;

public class OrderPriorityActivity extends TaxiBaseActivity {

	private ListView listView;
	private PriorityListAdapter priorityAdapter;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TaxiApplication.serverConnection.setRegionsOrder(priorityAdapter.getOrderIds());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priorityActivity);
		listView = (ListView) findViewById(R.id.priorityList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		priorityAdapter = new PriorityListAdapter(this);
		listView.setAdapter(priorityAdapter);
		listView.invalidateViews();
	}

}
