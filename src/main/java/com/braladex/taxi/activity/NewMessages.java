/*
 * Shows the driver's pending notices in a list and acknowledges them when the screen closes.
 * loadMessages pauses orderState, copies pendingNotices, updates the count line and reuses
 * Messages.buildAdapter; if nothing is pending it closes at once. onBackPressed, also reached
 * through the OK button, acknowledges each shown message by orderId, removes it from
 * pendingNotices and unpauses state. onCreate and onResume both call loadMessages, so the copy is
 * refreshed on every return to the screen.
 */
package com.braladex.taxi.activity;

import app.core.OrderEvent;
import app.core.TaxiApplication;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.braladex.taxi.R;

import app.util.AddressFormat;

import java.util.ArrayList;

public class NewMessages extends TaxiBaseActivity implements View.OnClickListener
{
    
    private ListView listView;
    private MaterialButton button;
    private TextView countText;
    
    private ArrayList<OrderEvent> messages;
    
    private void loadMessages()
    {
        // Pausing comes before the empty check; the empty path goes through onBackPressed, which
        // unpauses again.
        TaxiApplication.orderState.setPaused(true);
        // A copy, so removing items from pendingNotices in onBackPressed does not disturb the loop
        // over messages, and notices that arrive later stay pending for the next load.
        messages = new ArrayList<OrderEvent>(
                TaxiApplication.orderState.pendingNotices);
        if (messages.size() == 0)
        {
            onBackPressed();
            return;
        }
        // AddressFormat.pluralize picks both words from three forms using the same count.
        countText.setText(String.format("У вас %d %s %s", messages.size(),
                AddressFormat.pluralize(messages.size(), "новое", "новых",
                        "новых"),
                AddressFormat.pluralize(messages.size(), "сообщение",
                        "сообщения", "сообщений")));
        SimpleAdapter adapter =
                Messages.buildAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }
    
    @Override
    public void onBackPressed()
    {
        // messages is null only if back is pressed before loadMessages has run; then nothing is
        // acknowledged, but the pause is still released.
        if (messages != null)
        {
            for (OrderEvent msg : messages)
            {
                TaxiApplication.orderManager.acknowledgeMessage(msg.orderId);
                TaxiApplication.orderState.pendingNotices.remove(msg);
            }
        }
        TaxiApplication.orderState.setPaused(false);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
        onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_messages);
        
        listView = (ListView) findViewById(R.id.messages_list);
        button = (MaterialButton) findViewById(
                R.id.ok_button);
        countText = (TextView) findViewById(R.id.count_text);
        button.setOnClickListener(this);
        
        loadMessages();
        // With nothing pending the screen has already closed, and there is nothing to announce.
        if (!isFinishing()) TaxiApplication.soundPlayer.play(R.raw.new_message);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        loadMessages();
    }
}
