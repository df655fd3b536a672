/*
 * Lets a driver pick a paid option, such as an unlimit or discount tariff, from a radio list and
 * then start a shift. onCreate resets the shared selection and builds the list from
 * orderState.paymentOptions under an explanatory text. The OK handler checks that a row is chosen
 * and asks for confirmation while unlimitParams is still set. startWork then either starts the
 * shift directly or hands off to SelectAddServicesActivity. Incoming nodes reach visit and
 * matches, which close the screen once driverStatus leaves 0.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.net.RadioListAdapter;
import com.braladex.taxi.R;
import app.util.Dialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

public class DriverUnlimitAndStartWork extends TaxiBaseActivity {

    MaterialButton unlimitButton;
    RadioListAdapter tariffAdapter;

    public void OnOkButtonClick(View view){
        try {
            // tariffAdapter stays null if showUnlimitInfo failed, and a negative selectedIndex
            // means no row is chosen. Either way the method returns early, so startWork, which
            // reads selectedOption, never runs without a selection.
            if(tariffAdapter == null || tariffAdapter.selectedIndex() < 0){
                TaxiApplication.showMessage("Выберите безлимит");
                return;
            }

            // While unlimitParams is non-null, the purchase waits for the dialog's positive
            // button. Type 1 chooses the unlimit wording and any other type the discount wording.
            // The negative callback is null, so declining does nothing.
            if(TaxiApplication.orderState.unlimitParams!=null){
                // текущий безлимит ещё действует, спросить подтверждение
                Dialogs.showConfirm(this, "Покупка безлимита",
                        String.format("У Вас ещё действует %s. Вы действительно хотите купить новый и начать смену?",TaxiApplication.orderState.unlimitParams.type==1?"безлимит":"скидочный тариф"),
                        new Runnable() {
                            @Override
                            public void run() {
                                startWork();
                            }
                        }, null);


            } else {
                // начать смену
                startWork();
            }

        } catch (Exception e) {
           // Any exception from the checks or the dialog is shown as an error, so the click
           // handler does not crash.
           Dialogs.showError(e.getLocalizedMessage());
        }
    }

    @Override
    public boolean matches(BaseNode node) {
        // A refused shift start (107) re-enables the button that startWork disables, so another
        // attempt becomes possible.
        if(node.type==107){
            unlimitButton.setEnabled(true);
        }
        return super.matches(node);
    }

    public void startWork() {
        // The button stays disabled after this. On the add-services branch nothing in this class
        // re-enables it except the refusal node handled in matches.
        unlimitButton.setEnabled(false);
        // The choice goes into shared orderState so that it is available both to the direct
        // startWork call and to the add-services screen.
        TaxiApplication.orderState.selectedPayment = tariffAdapter.selectedOption();
        // With no additional services, the shift starts at once: startWork is called with 0L,
        // null, false and the payment, the status is sent, and the screen closes. Otherwise
        // SelectAddServicesActivity opens with mode 1 and endTime 0.
        if(TaxiApplication.orderState.additionalServices.size()==0){
            TaxiApplication.orderManager.startWork(0L, null, false,TaxiApplication.orderState.selectedPayment);
            TaxiApplication.orderManager.sendStatus(false);
            onBackPressed();
        } else {
            Intent intent = new Intent(DriverUnlimitAndStartWork.this, SelectAddServicesActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("endTime", 0L);
            startActivity(intent);
        }
    }

    void showUnlimitInfo(boolean showButton){
        try {
            unlimitButton.setText("Получить безлимит\nи начать смену");

            // текстовая информация о безлимите
            String html = "Вы получаете возможность брать любое количество заказов определённого типа (город, пригород, межгород) без оплаты комиссии в течение действия безлимита.";
            // A non-empty rest-time text adds a line about the current period ending. Building
            // that line reads unlimitParams.type, so unlimitParams must be set whenever this text
            // is non-empty.
            String timeStr = TaxiApplication.orderState.getRestTimeText();

            if(!TextUtils.isEmpty(timeStr))
            {
                html += "\n\n"+String.format("Действие текущего %s закончится через %s",TaxiApplication.orderState.unlimitParams.type==1?"безлимита":"скидочного тарифа",
                        timeStr);
            }

            // With no payment options the button is hidden and the header text is replaced. If
            // showButton is false, it becomes the unavailable message; if true, it becomes empty.
            // onCreate passes true, so an empty option list gives a blank header and no button.
            if (TaxiApplication.orderState.paymentOptions.size() > 0) {
                unlimitButton.setVisibility(View.VISIBLE);
            } else {
                // недоступно
                if(!showButton) html = "На текущий момент функция \"Безлимит\" недоступна";
                else html = "";
                unlimitButton.setVisibility(View.GONE);
            }
            // Each call builds a new adapter and stores it in the field that OnOkButtonClick reads
            // the selection from.
            tariffAdapter = new RadioListAdapter(this, TaxiApplication.orderState.paymentOptions, html);
            ListView list = findViewById(R.id.unlimit_list);
            list.setAdapter(tariffAdapter);
        } catch (Exception e) {
            // Failures are only logged. tariffAdapter may then stay null, which the OK handler
            // treats as no selection.
            Dialogs.logException(e);
        }

    }
    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        // если смена уже началась, вернуться назад
        // Node types 1 and 9 trigger the status check, which closes the screen if driver status is
        // not 0.
        if(node.type==1 || node.type==9) {
            if (TaxiApplication.orderState.driverStatus != 0) {
                onBackPressed();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_unlimit_and_start_work);
        unlimitButton = findViewById(R.id.unlimitButton);
        // selectedPayment and isBlocked are cleared on every creation, so a choice made earlier
        // does not carry into this screen.
        TaxiApplication.orderState.selectedPayment = null;
        TaxiApplication.orderState.isBlocked = false;
        showUnlimitInfo(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is repeated on each resume, for example after returning from the add-services
        // screen, so the screen closes if a shift is already running.
        if(TaxiApplication.orderState.driverStatus != 0) {
            onBackPressed();
        }
    }


}
