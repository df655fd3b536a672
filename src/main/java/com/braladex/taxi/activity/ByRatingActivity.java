/*
 * "Купить рейтинг" (Finance, shown when DriverState.ratingPriceOf10 > 0): shows the price of 10
 * rating points from the login settings. The app has no request for buying rating, so the screen
 * sends the driver to the dispatcher, as Finance does for services it cannot order itself.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ByRatingActivity extends TaxiBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_message);
        TextView messageView = findViewById(R.id.messageView);
        messageView.setText("Стоимость 10 баллов рейтинга: " + TaxiApplication.orderState.ratingPriceOf10 + " "
                + TaxiApplication.orderState.currencySymbol
                + "\n\nДля покупки рейтинга обратитесь к диспетчеру");
    }

    /** The layout's OK button. */
    public void OnStatusButtonClick(View view) {
        finish();
    }
}
