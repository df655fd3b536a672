/*
 * Builds a menu from orderState.notices message templates, followed by a call-the-dispatcher entry
 * and, when roadsideEnabled is set, an entry for taking a roadside order. Tapping sends the
 * template, places a call after a CALL_PHONE permission check (request code 5), or asks
 * orderManager to create an order. A type 72 reply starts a new TaxiOrder with both cities set to
 * the active tariff and fixed street labels, then opens OrderOverview; types 9 and 12 rebuild the
 * list, 13 confirms that the message was sent, and 16 reports the cancel request and closes the
 * screen.
 */
package com.braladex.taxi.activity;

import app.core.Address;
import app.core.OrderEvent;
import app.core.TaxiApplication;
import app.core.TaxiOrder;
import app.messages.BaseNode;

import app.util.Dialogs;

import com.braladex.taxi.R;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Dispatcher extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

    enum DispatcherItemKind { ditMessageTemplate, ditCallDisp, ditRoadsideOrder }
    private ListView listView;

    /**
     * One row of the menu; ArrayAdapter uses toString for the row text, so templates show their
     * title and the other kinds show their payload string.
     */
    class DispatcherItem {
        Object payload;
        public DispatcherItemKind kind;

        DispatcherItem(DispatcherItemKind kind, Object payload) {
            this.kind = kind;
            this.payload = payload;
        }

        @Override
        public String toString() {
            switch (kind) {
                case ditMessageTemplate: return ((OrderEvent)payload).title;
                case ditCallDisp:
                case ditRoadsideOrder: return payload.toString();
            }
            return "Неизвестно";
        }
    }

    /**
     * The permission is checked here as well because onRequestPermissionsResult calls this
     * directly; without it the method returns without doing anything.
     */
    private void callDispatcher() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String dispatcherPhone = TaxiApplication.orderState.dispatcherPhone;
        // The dialled number is taken from orderState.dispatcherPhone; onItemClick returns before
        // this if it is null.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dispatcherPhone));
        // NEW_TASK starts the dialler as a task of its own.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    /**
     * Without notices the current list is kept. Rows go in a fixed order: every template, then the
     * call entry, then the roadside entry if enabled.
     */
    private void loadItems() {
        if (TaxiApplication.orderState.notices == null) return;
        ArrayList<DispatcherItem> items = new ArrayList<DispatcherItem>();
        for (OrderEvent template : TaxiApplication.orderState.notices)
            items.add(new DispatcherItem(DispatcherItemKind.ditMessageTemplate, template));
        items.add(new DispatcherItem(DispatcherItemKind.ditCallDisp, "Позвонить диспетчеру"));
        if (TaxiApplication.orderState.roadsideEnabled)
            items.add(new DispatcherItem(DispatcherItemKind.ditRoadsideOrder, "Взять заказ с бордюра"));
        ArrayAdapter<DispatcherItem> adapter =  new ArrayAdapter<DispatcherItem>(this,  R.layout.listItem, items);
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        switch (node.type) {
            case 9:
                loadItems();
                break;
            case 12:
                loadItems();
                break;
            case 13:
                TaxiApplication.showMessage("Сообщение отправлено");
                break;
            case 16:
                TaxiApplication.showMessage("Запрос на отмену заказа принят. Ожидайте ...");
                onBackPressed();
                break;
            case 72:
                // Roadside order: both cities take the active tariff id, and both addresses are
                // new with only the street set before the overview opens.
                TaxiApplication.orderState.editedOrder = new TaxiOrder();
                TaxiApplication.orderState.editedOrder.fromCity = TaxiApplication.orderState.getActiveTariffId();
                TaxiApplication.orderState.editedOrder.toCity = TaxiApplication.orderState.getActiveTariffId();
                TaxiApplication.orderState.editedOrder.fromAddress = new Address();
                TaxiApplication.orderState.editedOrder.toAddress = new Address();
                TaxiApplication.orderState.editedOrder.fromAddress.street = "Бордюр";
                TaxiApplication.orderState.editedOrder.toAddress.street = "По городу";
                openActivity(OrderOverview.class);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listScreen);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        loadItems();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, int position, long id) {
        DispatcherItem item = (DispatcherItem) parent.getItemAtPosition(position);
        switch (item.kind) {
            case ditMessageTemplate:
                TaxiApplication.orderManager.sendTemplateMessage((OrderEvent) item.payload);
                break;
            case ditCallDisp:
                if (TaxiApplication.orderState.dispatcherPhone == null) return;
                // Without permission a confirmation is shown first, and only when it is confirmed
                // is the system request made with code 5; the call itself then happens in
                // onRequestPermissionsResult.
                if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showConfirmation(this, "Разрешение", "Для совершения звонков программе требуется разрешение на звонки.", new Runnable() {
                        @Override
                        public void run() {

                            ActivityCompat.requestPermissions(Dispatcher.this, new String[]{Manifest.permission.CALL_PHONE}, 5);
                        }
                    });
                    break;
                }
                callDispatcher();
                break;
            case ditRoadsideOrder:
                TaxiApplication.orderManager.createOrder();
                break;
        }


        TaxiApplication.orderState.notices.size();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 5:
                // The call is placed only when a result came back and the first one is a grant; an
                // empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callDispatcher();
                }
                break;
            default:
                // Для остальных кодов запросов
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
