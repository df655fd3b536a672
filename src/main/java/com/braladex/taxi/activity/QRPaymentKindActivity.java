/*
 * Lets the driver pick how to pay for an order by QR code. The buttons shown depend on
 * TaxiApplication.orderState.qrCodeKind, and each visible one opens QRCodeActivity with the order
 * id and a payment method code. The screen closes itself when the order disappears from the driver
 * state, which is checked on every type-9 node and on each resume. The back button only shows a
 * message instead of leaving.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;

import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.google.android.material.button.MaterialButton;

public class QRPaymentKindActivity extends TaxiBaseActivity {

    int orderId = 0;

    private void startPayment(int orderId, int paymentMethod) {
        // Clearing the cached URL makes QRCodeActivity request a fresh one for the chosen method
        // rather than showing the code from an earlier choice.
        TaxiApplication.orderState.customSettingsText = null;
        Intent intent = new Intent(this, QRCodeActivity.class);
        // Both extras are autoboxed Integer values, which QRCodeActivity unboxes with a cast.
        intent.putExtra("orderId", orderId);
        intent.putExtra("paymentMethod", paymentMethod);
        startActivity(intent);
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (TaxiApplication.orderState.findOrderById(orderId) == null) {
            if (node.type == 9) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass method is not called, so back never closes this screen; it ends only
        // through finish once the order is gone.
        TaxiApplication.showMessage("Необходимо выбрать способ оплаты заказа!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_payment_kind);
        orderId = (int) getIntent().getSerializableExtra("orderId");
        MaterialButton button = (MaterialButton) findViewById(R.id.sbp_qr_button);
        button.setText(Html.fromHtml("СБП QR<br/><small>через систему быстрых платежей</small>"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayment(orderId, 4);
            }
        });
        // Kind 1 shows the two buttons for methods 4 and 5, and kind 2 shows only the method 7
        // button. Any other kind hides all three.
        button.setVisibility(TaxiApplication.orderState.qrCodeKind == 1 ? View.VISIBLE : View.GONE);

        button = (MaterialButton) findViewById(R.id.plati_qr_button);
        button.setText(Html.fromHtml("Плати QR<br/><small>Сбер, Совкомбанк, Тинькофф-банк</small>"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayment(orderId, 5);
            }
        });
        button.setVisibility(TaxiApplication.orderState.qrCodeKind == 1 ? View.VISIBLE : View.GONE);

        button = (MaterialButton) findViewById(R.id.raw_pay_qr_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayment(orderId, 7);
            }
        });
        button.setVisibility(TaxiApplication.orderState.qrCodeKind == 2 ? View.VISIBLE : View.GONE);

        button = (MaterialButton) findViewById(R.id.change_payment_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the change request for this order directly without opening another screen;
                // this handler does not close the screen itself.
                TaxiApplication.orderManager.changeOrderState(orderId, 4);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TaxiApplication.orderState.findOrderById(orderId) == null) {
            finish();
        }
    }
}
