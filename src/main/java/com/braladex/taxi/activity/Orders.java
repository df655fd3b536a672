/*
 * Shows the orders matching the current filter and reloads them every second while the screen is
 * resumed. Tapping a row opens its review. Certain data messages reload the list or leave the
 * screen. Back navigation always resets the filter and goes to Regions. An optional menu item
 * opens Subregions when a group is selected.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.net.BaseListActivity;
import app.net.OrderFilter;
import app.net.OrderListAdapter;
import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Orders extends BaseListActivity implements AdapterView.OnItemClickListener 
{
	private Handler handler = new Handler();
	private ListView listView;
	private OrderListAdapter orderAdapter;
	private int orderId = 0;
	
	/**
	 * Reloads the list and then reposts itself, which makes a one-second loop. onResume starts the
	 * loop and onPause removes it.
	 */
	Runnable refreshTask = new Runnable()
	{
		public void run()
		{
			refreshList();
			scheduleRefresh();
		};
	};
	
	private void openReview(int id)
	{
		TaxiApplication.orderState.currentOrderId = id; 
		ReviewOrder.openReviewOrder(this);
	}
	
	private void scheduleRefresh()
	{
		handler.postDelayed(refreshTask, 1000);
	}
	
	private void refreshList()
	{
		orderAdapter.reload();
		listView.invalidateViews();
	}
	
	@Override
	public void onDataChanged(BaseNode msg)
	{
		super.onDataChanged(msg);
		
		// Type 9 only reloads the list. Type 11 sets the order manager's refreshing flag, reports
		// the first order and leaves through onBackPressed; the next onResume clears the flag
		// again.
		switch (msg.type)
		{
			case 9:
				refreshList();
				break;
			case 11:
				TaxiApplication.orderManager.setRefreshing(true);
				notifyExecuteOrder(TaxiApplication.orderState.getFirstOrder());
				onBackPressed();
				break;
		}
	}
	
	@Override
	protected boolean hasBackButton()
	{
		return true;
	}
	
	/**
	 * Back always resets orderState to all orders and opens Regions, whatever started this screen.
	 */
	@Override
	public void onBackPressed()
	{
		TaxiApplication.orderState.resetToAllOrders();
		Regions.start(this);
		
		finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_layout);
		
		listView = (ListView) findViewById(R.id.ListViewOrders);
		orderAdapter = new OrderListAdapter(this, false);
		listView.setAdapter(orderAdapter);
		listView.setOnItemClickListener(this);
		
		Intent it = getIntent();
		if (it != null)
		{
			orderId = it.getIntExtra("orderId", 0);
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (TaxiApplication.orderState.selectedGroup != null)
		{
			setupOptionsMenu(menu).add(Menu.NONE, 11, Menu.NONE, "Стоянки");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// The row's id becomes currentOrderId for the review screen; a null row is ignored.
		City c = (City) listView.getItemAtPosition(position);
		if (c == null) return;
		
		openReview(c.id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
				Intent intent = new Intent(this, Subregions.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(refreshTask);
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// finish() does not stop this method, so the reload and the timer still start; onPause
		// removes the timer as the activity goes away.
		if (TaxiApplication.orderState.orderFilter == OrderFilter.Empty)
		{
			onBackPressed();
		}
		
		refreshList();
		scheduleRefresh();
		
		TaxiApplication.orderManager.setRefreshing(false);
	}

}
