/*
 * Lists dispatcher messages from orderState.alerts, newest first. buildAdapter turns each
 * OrderEvent into a title and a text with its details appended, and NewMessages reuses it. On
 * resume after login the screen requests messages. A type 14 node stores the received entries in
 * alerts before refresh redraws, type 12 only redraws, and type 2 requests again.
 */
package com.braladex.taxi.activity;

import app.core.OrderEvent;
import app.core.TaxiApplication;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.messages.BaseNode;
import app.messages.ListNode;

import com.braladex.taxi.R;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Messages extends TaxiBaseActivity
        implements AdapterView.OnItemClickListener
{
    private ListView listView;
    
    public static SimpleAdapter buildAdapter(Context context,
            AbstractList<OrderEvent> alerts)
    {
        AbstractList<Map<String, String>> data =
                new ArrayList<Map<String, String>>();
        for (OrderEvent notice : alerts)
        {
            Map<String, String> pair = new HashMap<String, String>();
            pair.put("title", notice.title);
            pair.put("text",
                    notice.text + "\n\nВремя сообщения: " + notice.details);
            // Inserting at the front reverses input order; events A, B, C become rows C, B, A.
            data.add(0, pair);
        }
        SimpleAdapter adapter = new SimpleAdapter(context, data,
                R.layout.message_item,
                new String[] { "title", "text" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        return adapter;
    }
    
    private void refresh()
    {
        // Both notices and alerts must be non-null; otherwise the list keeps its previous adapter.
        if (TaxiApplication.orderState.notices != null
                && TaxiApplication.orderState.alerts != null)
        {
            SimpleAdapter adapter = Messages.buildAdapter(this,
                    TaxiApplication.orderState.alerts);
            listView.setAdapter(adapter);
            listView.invalidateViews();
        }
    }
    
    @Override
    public void visit(BaseNode node)
    {
        
        super.visit(node);
        switch (node.type)
        {
            case 12:
                refresh();
                break;
            case 14:
                TaxiApplication.orderState.alerts = ((ListNode) node).entries;
                refresh();
                break;
            case 2:
                // This is the last case, so leaving out break changes nothing.
                TaxiApplication.orderManager.requestMessages();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Shows whatever alerts are already stored before the request from onResume is answered.
        refresh();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (TaxiApplication.orderState.loginCompleted)
        {
            TaxiApplication.orderManager.requestMessages();
        }
    }
    
}
