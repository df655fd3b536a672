/*
 * Builds the finance menu and routes each entry to a screen, a server request or a text message.
 * onCreate fills menuItems with fixed labels plus optional ones chosen from orderState flags.
 * onItemClick maps the clicked label back to its action. Server replies arrive through visit: type
 * 3 carries tariff and balance info shown as a message, type 50 is a credit offer whose
 * confirmation calls takeCredit, and type 49 shows the credit-success dialog.
 */
package com.braladex.taxi.activity;

import app.core.RideTariff;
import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.messages.CreditInfoResponse;
import app.messages.TariffInfoResponse;
import com.braladex.taxi.R;
import app.util.Dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class Finance extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

    private ListView menuList;
    ArrayList<String> menuItems;

    @Override
    public void visit(BaseNode n) {
        super.visit(n);
        switch(n.type){
            // Type 49 shows only a fixed informational dialog and reads no data from the node.
            case 49:{
                new AlertDialog.Builder(this)
                        .setTitle("Кредит")
                        .setMessage("Кредитные средства успешно зачислены вам на счет")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Ok", null)
                        .show();

                break;
            }
            case 50:{
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                // The node is cast to CreditInfoResponse, and creditLimit is shown with the
                // currency symbol. Only the positive button calls takeCredit; the negative button
                // just dismisses the dialog.
                CreditInfoResponse r = (CreditInfoResponse)n;
                builder.setTitle("Кредит").setMessage("Получить кредит "+ String.valueOf(r.creditLimit) + " "+ TaxiApplication.orderState.currencySymbol + "?").setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TaxiApplication.orderManager.takeCredit();
                    }
                });
                builder.setNegativeButton("Нет", null);
                builder.show();
                break;}

            case 3:
            {
                // The TariffInfoResponse fields are read with other meanings: tariffId as the
                // balance, tariffLimit as orders left to the weekly plan, tariffStep as orders
                // left to the daily plan, and later tariffGroup as the shift's order count.
                TariffInfoResponse info = (TariffInfoResponse)n;

                int balance = info.tariffId;
                int orderPlan = info.tariffLimit;
                int orderDayPlan = info.tariffStep;
                String text = info.tariffName +"\n\nВаш баланс: "+ balance+" "+TaxiApplication.orderState.currencySymbol;
                // Each plan has three cases: positive shows the count left, zero shows the plan as
                // done, and negative adds no line. For example, tariffStep 3 appends a daily-plan
                // line with 3, while -1 adds nothing.
                if(orderDayPlan>0){
                    text+="\n\nЗаказов до суточного плана: "+orderDayPlan;
                } else
                if(orderDayPlan==0){
                    text+="\n\nСуточной план выполнен";
                }
                if(orderPlan>0){
                    text+="\n\nЗаказов до недельного плана: "+orderPlan;
                } else
                if(orderPlan==0){
                    text+="\n\nНедельный план выполнен";
                }

                // The active-period line appears only for a non-empty rest time. It reads
                // unlimitParams for the type name, text and zones, so unlimitParams must be set in
                // that case.
                String timeStr = TaxiApplication.orderState.getRestTimeText();
                if(!TextUtils.isEmpty(timeStr)){
                    String typeName = TaxiApplication.orderState.unlimitParams.getTypeName();
                    RideTariff t = TaxiApplication.orderState.unlimitParams;
                    text+="\n\n"+String.format("%s \"%s\" (%s), осталось: %s",
                            typeName, t.text, t.getZonesText(), timeStr);
                }

                text += "\n\nЗаказов за смену: "+info.tariffGroup;
                // All parts go into a single message, with blank lines between them.
                TaxiApplication.showMessage(text);

                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The order of the adds fixes list positions. onItemClick reads the label at the clicked
        // position, so each string here must match its branch there exactly.
        menuItems = new ArrayList<String>();

        menuItems.add("Баланс");

        menuItems.add("Пополнить баланс");
        menuItems.add("Вывод средств на карту");
        menuItems.add("Доход");
        menuItems.add("Перевод денег");
        menuItems.add("История баланса");
        menuItems.add("ТОП 100");

        // Optional entries: rating appears when its price is positive. Unlimit and discount
        // entries appear only when the driver cannot set the cost and the matching list string is
        // non-empty. Credit appears when enabled, and tariff descriptions when they are non-null.
        if(TaxiApplication.orderState.ratingPriceOf10>0){
            menuItems.add("Купить рейтинг");
        }

        if(!TaxiApplication.orderState.driverCanSetCost && !TextUtils.isEmpty(TaxiApplication.orderState.unlimitList)){
            menuItems.add("Купить безлимит");
        }
        if(!TaxiApplication.orderState.driverCanSetCost && !TextUtils.isEmpty(TaxiApplication.orderState.unlimitDiscountList)){
            menuItems.add("Купить скидочный тариф");
        }

        if(TaxiApplication.orderState.creditEnabled){
            menuItems.add("Кредит");
        }
        if(TaxiApplication.orderState.tariffDescriptions!=null){
            menuItems.add("Описание тарифов");
        }
        setContentView(R.layout.mainmenu);
        menuList = (ListView) findViewById(R.id.menu_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.menuitem, menuItems);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Actions are chosen by label text rather than by index, because the optional entries
        // shift positions.
        if(position >= 0 && position < menuItems.size()){
            String s = menuItems.get(position);
            if(s=="Баланс"){
                TaxiApplication.orderManager.requestBalance();
            } else
            if(s=="Доход"){
                if(TaxiApplication.orderState.supportsDriverIncome()){
                    TaxiApplication.orderState.serverDate = null;

                    Intent intent = new Intent( this, DriverIncomeActivity.class);
                    startActivity(intent);
                } else {
                    Dialogs.showAlert(this, "Доход",
                            "Данная услуга не подключена.\n" +
                                    "Для подключения обратитесь к диспетчеру");
                }
            } else
            if(s=="Пополнить баланс"){
                // An acquiringKind of 0 means top-up is not available, so the not-connected alert
                // is shown instead.
                if(TaxiApplication.orderState.acquiringKind!=0){
                    Intent intent = new Intent( this, AcquiringActivity.class);
                    startActivity(intent);
                } else {
                    Dialogs.showAlert(this, "Пополнение баланса",
                            "Данная услуга не подключена.\n" +
                                    "Для подключения обратитесь к диспетчеру");
                }
            } else
            if(s=="Вывод средств на карту"){
                if(TaxiApplication.orderState.payToDriverCard){
                    Intent intent = new Intent( this, PayToDriverCardActivity.class);
                    startActivity(intent);
                } else {
                    Dialogs.showAlert(this, "Вывод средств на карту",
                            "Данная услуга не подключена.\n" +
                                    "Для подключения обратитесь к диспетчеру");
                }
            } else
            if(s=="ТОП 100"){
                Intent intent = new Intent( this, Leaderboard.class);
                startActivity(intent);
            } else
            if(s=="Перевод денег"){
                Intent intent = new Intent( this, Transfer.class);
                startActivity(intent);
            } else
            if(s=="История баланса"){
                Intent intent = new Intent( this, BalanceHistory.class);
                startActivity(intent);
            } else
            if(s=="Кредит") {
                // This only sends the request; the confirmation dialog appears later, when the
                // type 50 reply reaches visit.
                TaxiApplication.orderManager.requestCreditInfo();
            } else
            if(s=="Описание тарифов") {
                FullScreenMessage.showText(this, TaxiApplication.orderState.tariffDescriptions);
            } else
            if(s=="Купить рейтинг") {
                Intent intent = new Intent( this, ByRatingActivity.class);
                startActivity(intent);
            } else
            if(s=="Купить безлимит") {
                Intent intent = new Intent( this, DriverUnlimit.class);
                // Both purchase entries open DriverUnlimit and differ only in the kind extra: 1
                // for the unlimit, 2 for the discount tariff.
                intent.putExtra(getString(R.string.extra_unlimit_kind), 1);
                startActivity(intent);
            } else
            if(s=="Купить скидочный тариф") {
                Intent intent = new Intent( this, DriverUnlimit.class);
                intent.putExtra(getString(R.string.extra_unlimit_kind), 2);
                startActivity(intent);
            }
        }
    }

}
