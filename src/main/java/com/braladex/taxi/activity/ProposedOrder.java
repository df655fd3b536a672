/*
 * Shows the order offered to the driver, taken from shared order state, with a countdown that
 * closes the screen when it runs out. onCreate binds the views and fills them through
 * refreshOrder, which also runs when a server node of type 9 arrives. onResume resets the
 * countdown from proposeTimeout and starts a one-second Timer whose ticks are posted to the UI
 * thread. Taking the order marks it performed, stores its id and opens Interval. Leaving any other
 * way clears the current order in shared state, both in onBackPressed and in onPause when the
 * order was not taken.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.City;
import app.core.TaxiApplication;
import app.messages.BaseNode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.braladex.taxi.R;
import app.download.DrawableCache;
import app.download.ThemeColorCache;

import java.util.Timer;
import java.util.TimerTask;

public class ProposedOrder extends TaxiBaseActivity
{
    /**
     * Set only by taking the order and cleared on each resume; it stops onPause from clearing the
     * current order after the driver takes it.
     */
    boolean performed = false;

    TextView orderTitle;
    TextView addressText;
    TextView destinationText;
    TextView distanceText;
    TextView distanceLabel;
    TextView priceLabel;
    TextView priceText;
    TextView bonusLabel;
    TextView bonusText;
    TextView tariffText;
    TextView tariffLabel;
    TextView commentText;
    TextView statusText;
    TextView timeText;
    ImageView clientIcon;
    ImageView priorityIcon;
    ImageView paymentIcon;

    ImageView cancelIcon;
    ImageView routeIcon;
    ImageView serviceIcon;

    LinearLayout extraInfoLayout;
    TextView extraText;

    MaterialButton performButton;

    // Обратный отсчёт до закрытия окна
    Timer countdownTimer;
    /**
     * Seconds left, shown on the button; decremented before display, so a timeout of 10 shows 9
     * first.
     */
    int remainingSeconds;
    /**
     * Starts at -1 so the first order seen counts as new.
     */
    int currentOrderId = -1;

    /**
     * The TimerTask runs on the Timer's own thread, so the view update is posted to the UI thread.
     * With timeout 10, ticks show 9 down to 0, and the eleventh tick reaches -1 and closes the
     * screen, about 10 seconds after start because the first tick runs at once.
     */
    private void postTimeUpdate() {
        performButton.post(new Runnable() {
            @Override
            public void run() {
                if (--remainingSeconds < 0) onBackPressed();
                else {
                    performButton.setText("Взять (" + remainingSeconds + ")");
                }
            }
        });
    }

    private void refreshOrder() {

        City order = TaxiApplication.orderState.lastOrder;

        if (order == null) {
            onBackPressed();
            return;
        }

        // Если новый заказ - сбросить счетчик
        if (currentOrderId != order.id) {
            remainingSeconds = TaxiApplication.orderState.proposeTimeout;
            currentOrderId = order.id;
        }

        if (order.tariffHidden) {
            tariffText.setVisibility(View.GONE);
            tariffLabel.setVisibility(View.GONE);
        }
        else {
            tariffText.setVisibility(View.VISIBLE);
            tariffLabel.setVisibility(View.VISIBLE);
            tariffText.setText(order.tariffCode);
        }

        clientIcon.setVisibility(order.clientFlag != 0 ? View.VISIBLE : View.GONE);
        
        if (TextUtils.isEmpty(order.paymentIconUrl)) {
            paymentIcon.setVisibility(View.GONE);
        }
        else {
            paymentIcon.setVisibility(View.VISIBLE);
            paymentIcon.setImageDrawable(order.getTariffDrawable(this));
        }

        orderTitle.setText(order.getFormattedTitle());
        addressText.setText(order.getStartPointText());
        showDistance(distanceText, order);

        updateBonusInfo(order);

        // The label follows whatever visibility showDistance gave the distance text.
        distanceLabel.setVisibility(distanceText.getVisibility());

        // The color is reset on every refresh because the warning statuses below override it.
        statusText.setTextColor(ThemeColorCache.getTextColor());
        switch (order.status) {
            case 13:
                statusText.setText(R.string.statusPending);
                break;
            case 20:
                statusText.setText(R.string.statusWaiting);
                statusText.setTextColor(getResources().getColor(R.color.warningText));
                break;
            case 18:
                statusText.setText(R.string.statusBlocked);
                statusText.setTextColor(getResources().getColor(R.color.warningText));
                break;
            case 23:
                statusText.setText(getResources().getString(R.string.statusPending)
                         + "\n" + getResources().getString(R.string.statusSecondLine));
                break;
            default:
                statusText.setText("");
                break;
        }

        TaxiBaseActivity.showDistance(timeText, order);
        
        // These parts are hidden on this screen whatever the order holds.
        extraInfoLayout.setVisibility(View.GONE);
        
        routeIcon.setVisibility(View.GONE);
        serviceIcon.setVisibility(View.GONE);
        commentText.setVisibility(View.GONE);
        cancelIcon.setVisibility(View.GONE);
	}

    /**
     * Price and bonus appear only when the order allows it, and a positive discount adds the
     * priority icon and the bonus amount with the currency symbol. Hidden views also get empty
     * text. The destination comes from point 1 when it has text.
     */
    private void updateBonusInfo(City order) {
        if (order.isPriceVisible()) {
            priceLabel.setVisibility(View.VISIBLE);
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(order.getPriceLabel());
            if (order.discount > 0) {
                priorityIcon.setVisibility(View.VISIBLE);
                bonusLabel.setVisibility(View.VISIBLE);
                bonusText.setVisibility(View.VISIBLE);
                bonusText.setText(Integer.toString(order.discount) + " " + TaxiApplication.orderState.currencySymbol);
            } else {
                priorityIcon.setVisibility(View.GONE);
                bonusLabel.setVisibility(View.GONE);
                bonusText.setVisibility(View.GONE);
                bonusText.setText("");
            }
        } else {
            priceLabel.setVisibility(View.GONE);
            priceText.setVisibility(View.GONE);
            priceText.setText("");
            priorityIcon.setVisibility(View.GONE);
            bonusLabel.setVisibility(View.GONE);
            bonusText.setVisibility(View.GONE);
            bonusText.setText("");
        }

        if (order.hasPointText(1)) {
            destinationText.setText(order.getDestinationText());
        } else {
            destinationText.setText("");
        }
    }
    
	/********** Обработчики событий с экрана ********/

    public void OnCancelButtonClick(View v) {
        onBackPressed();
    }

    public void OnPerformButtonClick(View v) {
        City order = TaxiApplication.orderState.lastOrder;

        if (order == null) {
            onBackPressed();
            return;
        }

        // Set before the next screen starts, so this activity's onPause keeps the current order.
        this.performed = true;
        TaxiApplication.orderState.currentOrderId = order.id;

        Intent outerIntent = new Intent(this, Interval.class);
        startActivity(outerIntent);
    }

    /********** Таймеры ********/

    public void startCountdown() {
        // A cancelled Timer cannot be reused, so each start creates a new one; the first tick runs
        // at once, then one tick each second.
        countdownTimer = new Timer();
        TimerTask timesTask= new TimerTask() {
            @Override
            public void run() {
                postTimeUpdate();
            }
        };
        countdownTimer.schedule(timesTask, 0, 1000);
    }

    /********** Обработчики событий от сервера ********/

    @Override
    public void visit(BaseNode data) {
        super.visit(data);

        // Node type 9 refreshes the view from shared state; other types reach only the base class.
        switch (data.type) {
            case 9:
                refreshOrder();
                break;
        }
    }

	public void stopCountdown() {
	    if (countdownTimer != null) countdownTimer.cancel();
	    countdownTimer = null;
	}

    /********** Override методы активити ********/

    @Override
    public void onBackPressed() {
        AppLog.debug(this, "onBackPressed");
        // Clears the current order before leaving, so a timeout, a cancel or a missing order all
        // drop it.
        TaxiApplication.orderState.setCurrentOrder(null);
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.proposedOrder);

        tariffLabel = (TextView) findViewById(R.id.tariffLabel);
        tariffText = (TextView) findViewById(R.id.tariffText);
        orderTitle = (TextView) findViewById(R.id.orderTitle);
        addressText = (TextView) findViewById(R.id.addressText);
        destinationText = (TextView) findViewById(R.id.destinationText);
        distanceText = (TextView) findViewById(R.id.distanceText);
        distanceLabel = (TextView) findViewById(R.id.distanceLabel);
        priceLabel = (TextView) findViewById(R.id.priceLabel);
        priceText = (TextView) findViewById(R.id.priceText);
        bonusLabel = (TextView) findViewById(R.id.bonusLabel);
        bonusText = (TextView) findViewById(R.id.bonusText);
        
        commentText = (TextView) findViewById(R.id.commentText);
        cancelIcon = (ImageView) findViewById(R.id.cancelIcon);
        clientIcon = (ImageView) findViewById(R.id.clientIcon);
        clientIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.clientIcon,
            ThemeColorCache.getCachedThemeColor(R.attr.clientColor)));
        
        priorityIcon = (ImageView) findViewById(R.id.priorityIcon);
        priorityIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.priorityIcon,
            ThemeColorCache.getCachedThemeColor(R.attr.priorityColor)));
        
        paymentIcon = (ImageView) findViewById(R.id.paymentIcon);
        statusText = (TextView) findViewById(R.id.orderStatusText);
        timeText = (TextView) findViewById(R.id.timeText);
        routeIcon = (ImageView) findViewById(R.id.routeIcon);
        serviceIcon = (ImageView) findViewById(R.id.serviceIcon);

        // Price and bonus stay invisible but keep their space until refreshOrder sets them to
        // visible or gone.
        priceLabel.setVisibility(View.INVISIBLE);
        priceText.setVisibility(View.INVISIBLE);
        bonusLabel.setVisibility(View.INVISIBLE);
        bonusText.setVisibility(View.INVISIBLE);

        performButton = (MaterialButton) findViewById(R.id.performButton);

        extraInfoLayout = (LinearLayout) findViewById(R.id.extraInfoLayout);
        extraText = (TextView) findViewById(R.id.extraText);
        
        // With no order in shared state this closes the screen at once.
        refreshOrder();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer so no tick closes the screen while it is not in front.
        stopCountdown();
        if (!this.performed) {
            TaxiApplication.orderState.setCurrentOrder(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the full countdown and clears performed, so returning after taking
        // an order resets both.
        this.remainingSeconds = TaxiApplication.orderState.proposeTimeout;
        this.performed = false;
        TaxiApplication.orderState.isSynced = true;

        startCountdown();
    }

}
