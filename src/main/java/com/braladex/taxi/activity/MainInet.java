/*
 * Builds the driver's main menu as a list of text labels and routes taps to other screens or
 * actions. loadItems refills the shared items list with fixed entries, plus chat, corporate info
 * and instructions entries depending on orderState. createAdapter calls loadItems and wraps that
 * same list in MenuAdapter, so both read one list. On a tap, tryHandlePermission first gets a
 * chance to open autostart or background settings, and the label is matched only when neither
 * opens. A type 78 node opens the chat screen.
 */
package com.braladex.taxi.activity;

import app.core.DriverState;
import app.core.TaxiApplication;

import com.braladex.taxi.R;

import app.download.AutoStartHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.messages.BaseNode;

import java.util.ArrayList;

public class MainInet extends PermissionListActivity
{
    /**
     * Shared by loadItems, MenuAdapter and onItemClick; loadItems clears and refills it in place,
     * so the adapter sees new labels without being replaced.
     */
    ArrayList<String> items = new ArrayList<String>();
    
    public class MenuAdapter extends BaseAdapter
    {
        final Activity activity;
        final ArrayList<String> items;
        
        public MenuAdapter(Context context, ArrayList<String> items)
        {
            // The context is cast to Activity to reach its layout inflater, so the adapter needs
            // an Activity.
            this.activity = (Activity) context;
            this.items = items;
        }
        
        @Override
        public int getCount()
        {
            return items.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0; // если id не нужен, можно возвращать 0.
        }
        
        private class ViewHolder
        {
            protected View rootView;
            protected TextView titleView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final String item = items.get(position);
            // Recycled rows reuse the holder stored in their tag, so the title view is looked up
            // once per inflated row.
            if (convertView == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                
                convertView = inflater.inflate(R.layout.menu_item, null);
                
                ViewHolder holder = new ViewHolder();
                holder.rootView = convertView;
                
                // Find views
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.title);
                
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.titleView.setText(item);
            
            return convertView;
        }
        
    }
    
    private void showSosDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("SOS").setMessage("Отправить SOS?")
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Only the positive button sends the SOS through orderManager; the negative button just
        // closes the dialog.
        dialog.setPositiveButton("Да", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TaxiApplication.orderManager.sendSos();
            }
        });
        dialog.setNegativeButton("Нет", null).show();
    }
    
    private boolean tryHandlePermission()
    {
        // Autostart settings are tried before background settings, and at most one opens per tap.
        // Each flag is cleared only after its settings screen actually opened, so a failed open
        // leaves the request pending for the next tap.
        if (TaxiApplication.serverConnection.isRequestAutostart()
                && AutoStartHelper.openAutoStartSettings(this))
        {
            TaxiApplication.serverConnection.setRequestAutostart(false);
            return true;
        }
        if (TaxiApplication.serverConnection.isPowerKeeperDisabled()
                && AutoStartHelper.openBackgroundSettings(this))
        {
            TaxiApplication.serverConnection.setDisablePowerKeeper(false);
            return true;
        }
        return false;
    }
    
    @Override
    public void visit(BaseNode node)
    {
        
        super.visit(node);
        switch (node.type)
        {
            case 78:
                openActivity(Chat.class);
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // Positions outside the current list are ignored.
        if (position < 0 || position >= items.size())
            return;
        String item = items.get(position);
        
        // When a settings screen opens instead, the tapped item is not acted on and the user has
        // to tap again.
        if (tryHandlePermission())
            return;
        
        if (item == "Заказы")
        {
            // The busy flag is cleared before the regions screen opens.
            TaxiApplication.orderManager.setBusy(false);
            startActivity(new Intent(this, Regions.class));
        } else if (item == "Диспетчер")
        {
            startActivity(new Intent(this, Dispatcher.class));
        } else if (item == "Сообщения")
        {
            // Messages opens only when messageCount is positive; otherwise a toast is shown.
            if (TaxiApplication.orderState.messageCount > 0)
                startActivity(new Intent(this, Messages.class));
            else
                TaxiApplication
                        .showToast("Для вас нет сообщений от диспетчера");
        } else if (item == "Финансы")
        {
            startActivity(new Intent(this, Finance.class));
        } else if (item == "SOS")
        {
            showSosDialog();
        } else if (item == "О программе")
        {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
        } else if (item == "Корпоративная информация")
        {
            Intent intent = new Intent(this, CorpInfoSectionList.class);
            startActivity(intent);
        } else if (item == "Инструкция")
        {
            FullScreenMessage.showText(this,
                    TaxiApplication.orderState.helpText);
        } else if (item.startsWith("Чат (новых:"))
        {
            // The chat label carries a changing count, so it is matched by prefix. This only
            // requests chat history; the chat screen opens later, when the type 78 node reaches
            // visit.
            TaxiApplication.orderManager.requestChatHistory(false);
        }
        
    }
    
    @Override
    protected BaseAdapter createAdapter()
    {
        loadItems();
        return new MenuAdapter(this, items);
    }
    
    @Override
    protected ArrayList<String> loadItems()
    {
        // Clearing first keeps repeated calls from adding duplicate entries.
        items.clear();
        items.add("Заказы");
        items.add("Диспетчер");
        items.add("Сообщения");
        items.add("Финансы");
        items.add("SOS");
        
        DriverState state = TaxiApplication.orderState;
        if (state.chatAllowed)
        {
            // The count shown is getUnreadMessageCount(). For example, 3 gives "Чат (новых: 3)".
            items.add(String.format("Чат (новых: %d)", state.getUnreadMessageCount()));
        }
        
        // The corporate info entry needs a non-null, non-empty section array.
        if (TaxiApplication.orderState.corpInfoSections != null
                && TaxiApplication.orderState.corpInfoSections.length != 0)
        {
            items.add("Корпоративная информация");
        }
        
        // Only null is checked here, so an empty helpText still adds the entry.
        if (TaxiApplication.orderState.helpText != null)
        {
            items.add("Инструкция");
        }
        
        // This entry stays last whatever optional entries come before it.
        items.add("О программе");
        
        return items;
    }
    
}
