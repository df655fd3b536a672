/*
 * Shows a leaderboard list backed by ServerListAdapter. The order manager is asked for data on
 * resume once login has completed, and again when a type 2 node arrives. A type 45 node then
 * creates the adapter on first use or reloads the existing one.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import app.net.ServerListAdapter;

import android.os.Bundle;
import android.widget.ListView;

import app.messages.BaseNode;

import com.braladex.taxi.R;

public class Leaderboard extends TaxiBaseActivity
{
    
    private ListView listView;
    
    private ServerListAdapter leaderboardAdapter;
    
    private void refresh()
    {
        // The first call binds a new adapter to the list; later calls only reload it, so the list
        // keeps one adapter.
        if (leaderboardAdapter == null)
        {
            leaderboardAdapter = new ServerListAdapter(this);
            listView.setAdapter(leaderboardAdapter);
            listView.invalidateViews();
        } else
        {
            leaderboardAdapter.reload();
        }
    }
    
    @Override
    public void visit(BaseNode node)
    {
        
        super.visit(node);
        switch (node.type)
        {
            case 45:
                refresh();
                break;
            case 2:
                // This is the last case, so leaving out break changes nothing.
                TaxiApplication.orderManager.requestLeaderboard();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        
        listView = (ListView) findViewById(R.id.list_view);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (TaxiApplication.orderState.loginCompleted)
        {
            TaxiApplication.orderManager.requestLeaderboard();
        }
    }
    
}
