/*
 * Runs a money transfer to a driver as a four-step state machine kept in the state field: enter
 * the driver's phone, confirm the driver found, enter a sum, done. The single confirm button
 * drives each step through OnStatusButtonClick, which either sends a request through
 * TaxiApplication.orderManager or advances the state. Replies come back through visit and move the
 * state on: type 46 shows the driver and type 47 reports the finished transfer. Every change of
 * state or of the phone and sum texts goes through updateUi, which sets visibility, button text
 * and enablement and recomputes the commission line from TaxiApplication.orderState.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.messages.TariffInfoResponse;
import app.messages.TextResponse;
import com.braladex.taxi.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public class Transfer extends TaxiBaseActivity {

    /**
     * WaitDriverPhone is both the start and the target of every back step; Done is set only when a
     * type 47 reply arrives.
     */
    enum TransferState{
        WaitDriverPhone,
        WaitConfirm,
        WaitSum,
        Done
    }

    EditText phoneInput;
    EditText sumInput;

    TextView driverLabel;
    TextView driverName;
    TextView sumLabel;
    TextView balanceText;
    TextView commissionLabel;
    TextView commissionText;
    TextView hintLabel;
    MaterialButton confirmButton;

    TransferState state = TransferState.WaitDriverPhone;

    /**
     * Rebuilds the screen from state alone, so it can be called after any change; the text watcher
     * calls it on every edit of either input.
     */
    private void updateUi(){
        switch (state){
            case WaitDriverPhone:
                phoneInput.setEnabled(true);

                driverLabel.setVisibility(View.GONE);
                driverName.setVisibility(View.GONE);
                sumLabel.setVisibility(View.GONE);
                balanceText.setVisibility(View.GONE);
                commissionLabel.setVisibility(View.GONE);
                sumInput.setVisibility(View.GONE);
                commissionText.setVisibility(View.GONE);

                confirmButton.setText("Далее");
                // The Далее button stays disabled until a phone number has been typed.
                confirmButton.setEnabled(phoneInput.getText().length() > 0);
                break;
            case WaitConfirm:
                phoneInput.setEnabled(false);

                driverLabel.setVisibility(View.VISIBLE);
                driverName.setVisibility(View.VISIBLE);
                sumLabel.setVisibility(View.GONE);
                balanceText.setVisibility(View.GONE);
                commissionLabel.setVisibility(View.GONE);
                sumInput.setVisibility(View.GONE);
                commissionText.setVisibility(View.GONE);

                confirmButton.setText("Подтвердить");
                confirmButton.setEnabled(true);
                break;
            case WaitSum:
                phoneInput.setEnabled(false);

                driverLabel.setVisibility(View.VISIBLE);
                driverName.setVisibility(View.VISIBLE);
                sumLabel.setVisibility(View.VISIBLE);
                balanceText.setVisibility(View.VISIBLE);
                commissionLabel.setVisibility(View.VISIBLE);
                sumInput.setVisibility(View.VISIBLE);
                commissionText.setVisibility(View.VISIBLE);

                // The label shows the percentage when one is set, otherwise the fixed amount with
                // the currency symbol.
                String feeText = "Комиссия " + (TaxiApplication.orderState.transferCommissionPercent != 0 ?
                        TaxiApplication.orderState.transferCommissionPercent + "%" : TaxiApplication.orderState.transferCommissionValue + TaxiApplication.orderState.currencySymbol);

                boolean sumIsValid = true;
                if (sumInput.getText().length() > 0) {
                    int sum = Integer.parseInt(sumInput.getText().toString());
                    // A negative percentage or fixed value is treated as no commission, so the
                    // full sum is shown as credited.
                    if (TaxiApplication.orderState.transferCommissionPercent < 0 || TaxiApplication.orderState.transferCommissionValue < 0) {
                        feeText += ", будет зачислено " + sum + TaxiApplication.orderState.currencySymbol;
                    }
                    else {
                        if(TaxiApplication.orderState.transferCommissionPercent != 0){
                            // The percentage fee is rounded up to a whole unit before it is
                            // subtracted: at 5%, a sum of 100 credits 100 - ceil(5.0) = 95, and a
                            // sum of 101 credits 101 - ceil(5.05) = 95.
                            feeText +=
                                    ", будет зачислено " + (int)(sum - Math.ceil(sum * (TaxiApplication.orderState.transferCommissionPercent / 100.0))) + TaxiApplication.orderState.currencySymbol;
                        }
                        else{//комиссия фиксированная
                            // With a fixed commission of 30, a sum of 20 is rejected and the
                            // button disabled, while a sum of 50 credits 20.
                            if(sum < TaxiApplication.orderState.transferCommissionValue){
                                feeText += ". Введённая сумма меньше комиссии";
                                sumIsValid = false;
                            }
                            else {
                                feeText += ", будет зачислено " + (sum - TaxiApplication.orderState.transferCommissionValue) + TaxiApplication.orderState.currencySymbol;
                            }
                        }
                    }
                }
                else{
                    // An empty sum field keeps the button disabled.
                    sumIsValid = false;
                }
                commissionText.setText(feeText);

                confirmButton.setText("Перевести");
                confirmButton.setEnabled(sumIsValid);
                break;
            default:
                // In Done the screen is left through the base class's back handling, not this
                // class's override.
                super.onBackPressed();
                break;
        }
    }

    public void OnStatusButtonClick(View view) {
        switch (state){
            case WaitDriverPhone:
                // The state does not change here: the balance reply (type 3) fills balanceText,
                // and the driver reply (type 46) moves on to WaitConfirm.
                TaxiApplication.orderManager.requestBalance();
                TaxiApplication.orderManager.requestDriverByPhone(phoneInput.getText().toString());
                break;
            case WaitConfirm:
                // Confirming the driver sends no request; it only reveals the sum fields.
                state = TransferState.WaitSum;
                updateUi();
                break;
            case WaitSum:
                // The parse here relies on updateUi having disabled the button unless the sum is
                // non-empty. The button stays disabled until the reply, or an edit of the sum.
                TaxiApplication.orderManager.requestTransfer(phoneInput.getText().toString(), Integer.parseInt(sumInput.getText().toString()));
                confirmButton.setEnabled(false);
                break;
            default:
                super.onBackPressed();
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateUi();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);
        // Without a completed login the screen closes before any view is looked up; state is still
        // WaitDriverPhone, so onBackPressed falls through to the base handling.
        if(!TaxiApplication.orderState.loginCompleted){
            onBackPressed();
            return;
        }
        phoneInput = findViewById(R.id.phoneInput);
        phoneInput.addTextChangedListener(textWatcher);
        driverName = findViewById(R.id.driverName);
        sumInput = findViewById(R.id.sumInput);
        sumInput.addTextChangedListener(textWatcher);
        driverLabel = findViewById(R.id.driverLabel);
        hintLabel = findViewById(R.id.hintLabel);
        commissionLabel = findViewById(R.id.commissionLabel);
        commissionText = findViewById(R.id.commissionText);
        sumLabel = findViewById(R.id.sumLabel);
        balanceText = findViewById(R.id.balanceText);
        confirmButton = findViewById(R.id.confirmButton);
        // The first call hides everything except the phone input.
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean matches(BaseNode node) {
        // A refused transfer enables the button again for another try.
        if (node.type == 47)
            updateUi();
        return super.matches(node);
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        switch (node.type){
            case 3:
                // The balance arrives in a TariffInfoResponse and is read from its tariffId field.
                int balance = ((TariffInfoResponse)node).tariffId;
                balanceText.setText(balance + TaxiApplication.orderState.currencySymbol);
                break;
            case 46:
                TextResponse textResponse = (TextResponse)node;
                driverName.setText(textResponse.text);
                state = TransferState.WaitConfirm;
                updateUi();
                break;
            case 47:
                // Setting Done before the dialog makes the OK handler's onBackPressed reach the
                // default branch, so the screen closes instead of stepping back to phone entry.
                state = TransferState.Done;
                AlertDialog.Builder adb=new AlertDialog.Builder(Transfer.this);
                String info = "Перевод успешно выполнен \n";
                // The amount shown as debited is the sum as typed, not the credited amount after
                // commission.
                info += "Получатель: " + driverName.getText().toString() + "\nСписано: " + sumInput.getText().toString() + TaxiApplication.orderState.currencySymbol;
                adb.setTitle("Перевод").setMessage(info).setIcon(android.R.drawable.ic_dialog_info);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                adb.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is saved as a Serializable, and the visible texts are saved with it so the
        // screen can be rebuilt without repeating any request.
        outState.putSerializable("state", state);
        outState.putString("phone", phoneInput.getText().toString());
        outState.putString("driverName", driverName.getText().toString());
        outState.putString("sum", sumInput.getText().toString());
        outState.putString("balance", balanceText.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try{
            // State is restored before the texts because setText on the two inputs fires the text
            // watcher, whose updateUi calls must already see the restored state. Any exception,
            // such as from views that onCreate never looked up after its early return, is printed
            // and the rest of the restore is skipped.
            state = (TransferState) savedInstanceState.getSerializable("state");
            phoneInput.setText(savedInstanceState.getString("phone"));
            driverName.setText(savedInstanceState.getString("driverName"));
            sumInput.setText(savedInstanceState.getString("sum"));
            balanceText.setText(savedInstanceState.getString("balance"));
            updateUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the confirm or sum step returns to phone entry and re-enables the phone input;
        // from the phone step or Done it uses the base class's back handling.
        switch (state){
            case WaitConfirm:
            case WaitSum:
                state = TransferState.WaitDriverPhone;
                updateUi();
                break;
            default:
                super.onBackPressed();
        }
    }
}
