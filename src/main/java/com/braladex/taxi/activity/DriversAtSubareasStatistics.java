/*
 * Shows drivers-per-subarea statistics in the shared menu list layout and polls for them every 8
 * seconds while visible. onResume sends an immediate request, starts the self-rescheduling
 * refreshTask and fills the list. Each node of type 62 reloads the adapter, and onPause removes
 * every pending callback to end the polling.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.net.InfoListAdapter;
import com.braladex.taxi.R;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

public class DriversAtSubareasStatistics extends TaxiBaseActivity {
    /**
     * Created during construction on the main thread, so refreshTask runs on the UI thread.
     */
    private Handler refreshHandler = new Handler();
    private ListView statisticsList;
    private InfoListAdapter statsAdapter;
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            TaxiApplication.orderManager.requestDriversAtSubareas();
            // The task re-posts itself, so the chain runs until onPause clears the handler.
            scheduleRefresh();
        }
    };

    private void scheduleRefresh(){
        refreshHandler.postDelayed(refreshTask, 8000);
    };

    private void refreshAdapter(){
        // The first call creates and attaches the adapter; later calls only reload its data.
        if(statsAdapter==null){
            statsAdapter = new InfoListAdapter(this);
            statisticsList.setAdapter(statsAdapter);
            statisticsList.invalidateViews();
        } else {
            statsAdapter.reload();
        }
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (node.type==62) {
            refreshAdapter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a completed login the screen closes before any layout is set.
        if(!TaxiApplication.orderState.loginCompleted) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.mainmenu);
        statisticsList = (ListView)findViewById(R.id.menu_list);

    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /** Запрашивает статистику и запускает её периодическое обновление */
    @Override
    protected void onResume() {
        super.onResume();
        TaxiApplication.orderManager.requestDriversAtSubareas();
        scheduleRefresh();
        refreshAdapter();
    }

}
