/*
 * Displays the order held in TaxiApplication.orderState.cachedOrder and lets the driver accept or
 * refuse it. onCreate binds the views, builds the interval buttons and calls refreshOrderView,
 * which rereads the cached order every time it runs. visit reacts to incoming message nodes by
 * refreshing the screen or leaving for the navigator screen. The button handlers act through
 * TaxiApplication.orderManager and then request a state refresh, so the screen changes only when
 * the resulting node arrives. Back navigation is refused while an order is cached.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.City;
import app.core.TaxiApplication;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import app.messages.BaseNode;
import com.braladex.taxi.R;
import app.util.AddressFormat;
import app.util.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public class AssignedOrder extends TaxiBaseActivity {

    TextView headerView;
    TextView orderTitleView;
    TextView orderDetailView;
    TextView timeValueView;
    TextView timeLabelView;

    ImageView iconOne;
    ImageView iconTwo;
    ImageView warningIcon;
    ImageView discountIcon;
    ImageView fineIcon;
    ImageView tariffImage;

    /**
     * Checked in onOptionsItemSelected; a final field with a constant initializer is a
     * compile-time constant, which is what lets it serve as a switch case label.
     */
    private final int dispatcherMenuItemId = 1;

    TextView statusView;
    TextView subtitleView;
    TextView subtitleExtraView;
    TextView detailView;
    TextView priceView;
    TextView priceLabelView;

    TextView fineLabelView;
    TextView fineView;
    TextView routeView;

    LinearLayout extraLayout;
    LinearLayout orderInfoLayout;

    TableLayout timeButtonTable;

    View timerPanel;

    MaterialButton performButton;
    MaterialButton cancelButton;

    /**
     * Lays the assignIntervals values out as buttons, three per TableRow. Each button's tag is its
     * array index, and timeButtonListener uses that tag to look the minute value back up. For
     * example, five intervals give two rows holding 3 and 2 buttons.
     */
    private void addTimeButtons() {
        for (int i = 0; i < TaxiApplication.orderState.assignIntervals.length; i++) {
            // A row is started at indices 0, 3, 6 and so on. The button below always goes into the
            // last row, so the row must be added before that lookup.
            if (i % 3 == 0) {                   // create new row every 3 items
                TableRow tr = new TableRow(this);
                timeButtonTable.addView(tr);
            }
            Button b = (Button)getLayoutInflater().inflate(R.layout.interval_button, null);

            // The label is the count followed by one of the three word forms, chosen by
            // AddressFormat.pluralize for that count.
            b.setText(TaxiApplication.orderState.assignIntervals[i] + " " + AddressFormat.pluralize(TaxiApplication.orderState.assignIntervals[i], "минуту", "минуты", "минут"));
            b.setTag(Integer.valueOf(i));
            b.setOnClickListener(timeButtonListener);

            TableRow tr = (TableRow)timeButtonTable.getChildAt(timeButtonTable.getChildCount()-1);
            tr.addView(b);
        }
    }

    /**
     * Shows the price and discount only when the order says its price is visible. Every
     * hidden branch also clears the text, so values left from an earlier bind never reappear when
     * the views become visible again.
     */
    private void bindOrderFields(City order){
        if (order.isPriceVisible()) {
            orderInfoLayout.setVisibility(View.VISIBLE);
            priceLabelView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(order.getPriceLabel() + order.getStopsSummary());
            if (order.discount > 0) {
                fineIcon.setVisibility(View.VISIBLE);
                fineLabelView.setVisibility(View.VISIBLE);
                fineView.setVisibility(View.VISIBLE);
                // discount is shown with the currency symbol appended after a space.
                fineView.setText(Integer.toString(order.discount) + " " + TaxiApplication.orderState.currencySymbol);
            } else {
                fineIcon.setVisibility(View.GONE);
                fineLabelView.setVisibility(View.GONE);
                fineView.setVisibility(View.GONE);
                fineView.setText("");
            }
        } else {
            orderInfoLayout.setVisibility(View.GONE);

            priceLabelView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            priceView.setText("");

            fineIcon.setVisibility(View.GONE);
            fineLabelView.setVisibility(View.GONE);
            fineView.setVisibility(View.GONE);
            fineView.setText("");

        }

        // orderDetailView holds the extra stop points and is cleared when the order has none.
        if (order.hasExtraStops())
            orderDetailView.setText(order.getExtraPointsText());
        else
            orderDetailView.setText("");

    }

    /**
     * Re-renders the whole screen from cachedOrder; it is called from onCreate and on node type 9.
     * A null order leaves nothing to show, so it defers to onBackPressed, which in that case
     * finishes and opens the permission list.
     */
    private void refreshOrderView() {

        City order = TaxiApplication.orderState.cachedOrder;
        if (order == null) {
            onBackPressed();
            return;
        }

        orderTitleView.setText(order.getStartPointText());
        subtitleView.setText(order.getFormattedTitle());

        bindOrderFields(order);

        // subtitleExtraView copies subtitleView's visibility, so this copy must come after
        // subtitleView's visibility is set.
        subtitleView.setVisibility(order.isValidForSubmit()? View.VISIBLE: View.GONE);
        subtitleExtraView.setVisibility(subtitleView.getVisibility());

        // The theme text color is reset first because only the status 16 branch overrides it.
        // Without the reset, that color would stay on screen after the status changes.
        statusView.setTextColor(ThemeColorCache.getTextColor());

        // Statuses not listed here leave the status text as it was set before.
        switch (order.status) {
            case 16:
                statusView.setText(getResources().getString(R.string.status_declined));
                statusView.setTextColor(getResources().getColor(R.color.declined_text));
                break;

            case 17:
                statusView.setText(getResources().getString(R.string.status_removed));
                break;

            case 12:
                statusView.setText(getResources().getString(order.isCancelled? R.string.status_cancelled: R.string.status_assigned));
                break;

            // Adds a second line to the status: the cancelled or assigned text, then the executing
            // note.
            case 22:
                StringBuilder statusExecBuf = new StringBuilder();
                statusExecBuf.append(getResources().getString(order.isCancelled? R.string.status_cancelled: R.string.status_assigned));
                statusExecBuf.append("\n");
                statusExecBuf.append(getResources().getString(R.string.status_executing_note));
                statusView.setText(statusExecBuf.toString());
                break;
        }

        showDistance(routeView, order);

        // These views are always hidden by this method; the discount badge shows only for a
        // nonzero discount.
        extraLayout.setVisibility(View.GONE);
        iconOne.setVisibility(View.GONE);
        iconTwo.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        warningIcon.setVisibility(View.GONE);
        discountIcon.setVisibility(order.discount != 0? View.VISIBLE: View.GONE);


        // The tariff image is shown only when tariffCode is non-empty.
        if (TextUtils.isEmpty(order.tariffCode))
            tariffImage.setVisibility(View.GONE);
        else {
            tariffImage.setVisibility(View.VISIBLE);
            tariffImage.setImageDrawable(order.getTariffDrawable(this));
        }


        // Cancel shows only when canRefuseDecl is set. The interval table is always hidden here,
        // so the buttons from addTimeButtons never become visible through this method.
        cancelButton.setVisibility(TaxiApplication.orderState.canRefuseDecl? View.VISIBLE: View.GONE);
        timeButtonTable.setVisibility(View.GONE);
        performButton.setVisibility(View.VISIBLE);

        if (order.isCancelled)  {
            timerPanel.setVisibility(View.GONE);
        } else {
            // The absolute value is compared, so times more than two hours in either direction
            // show the request time. For example, 7300 s is over 7200 and shows the request time,
            // while -3600 shows the countdown.
            long orderTimeSec = TaxiApplication.orderState.toSecondsLeft(order.createTime);
            timerPanel.setVisibility(View.VISIBLE);
            // more than two hours away: show the order time itself instead of a countdown
            if (Math.abs(orderTimeSec) > 60*60*2) {
                timeLabelView.setText("Время");
                timeValueView.setText(order.getRequestTime());
            } else {
                timeLabelView.setText("Осталось");
                timeValueView.setText(TaxiApplication.formatColoredTime(TaxiApplication.orderState.toSecondsLeft(order.createTime)));
            }
        }

    }


    /**
     * Cancels the cached order through orderManager, passing its id and 5, then requests a
     * refresh. With no cached order it falls back to onBackPressed.
     */
    public void OnCancelButtonClick(View v) {
        if (TaxiApplication.orderState.cachedOrder == null) {
            onBackPressed();
            return;
        }

        TaxiApplication.orderManager.cancelOrder(TaxiApplication.orderState.cachedOrder.id, 5);
        TaxiApplication.orderManager.refreshState(false);
    }

    /**
     * Records the cached order as the current one. A non-cancelled order is sent with a zero
     * interval, then a refresh is requested; a cancelled one opens the Interval screen instead.
     */
    public void OnPerformButtonClick(View v) {
        if (TaxiApplication.orderState.cachedOrder == null) {
            onBackPressed();
            return;
        }

        TaxiApplication.orderState.currentOrderId = TaxiApplication.orderState.cachedOrder.id;
        if (!TaxiApplication.orderState.cachedOrder.isCancelled) {
            TaxiApplication.orderManager.sendBid(TaxiApplication.orderState.cachedOrder, 0, false);
            TaxiApplication.orderManager.refreshState(false);
        } else
            startActivity(new Intent(AssignedOrder.this, Interval.class));
    }

    /**
     * super.visit runs first so the base handling always happens. Node 11 passes the cached order
     * to bindOrderFields. Node 9 leaves for the navigator when no order is cached but others exist;
     * otherwise it refreshes, and the refresh itself backs out if the order is null.
     */
    @Override
    public void visit(BaseNode node) {
        super.visit(node);

        switch (node.type) {
            case 11:
                bindOrderFields(TaxiApplication.orderState.cachedOrder);
                break;

            case 9:
                if (TaxiApplication.orderState.cachedOrder == null && TaxiApplication.orderState.hasOrders()) {
                    startActivity(new Intent(AssignedOrder.this, TaxiApplication.getCurrentOrderClass()));
                    finish();
                } else
                    refreshOrderView();
                break;

        }

    }

    /**
     * Leaving is allowed only when no order is cached: it then finishes and opens the permission
     * list. Otherwise it shows a message and the screen stays.
     */
    @Override
    public void onBackPressed() {
        AppLog.debug(this, "onBackPressed");

        if (TaxiApplication.orderState.cachedOrder == null) {
            finish();
            PermissionListActivity.start(this);
            return;
        }
        TaxiApplication.showMessage("Вы не можете отказаться от заказа!");

    }

    /**
     * The Integer tag set in addTimeButtons indexes assignIntervals. Any exception from the lookup
     * or the manager calls is shown as an error dialog instead of propagating.
     */
    View.OnClickListener timeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int minutes = TaxiApplication.orderState.assignIntervals[(Integer)v.getTag()];
                TaxiApplication.orderManager.sendBid(TaxiApplication.orderState.cachedOrder,
                        minutes, false);
                TaxiApplication.orderManager.refreshState(false);
            } catch (Exception ex) {
                Dialogs.showError(ex.getMessage());
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a completed login the layout is never set, so the screen always leaves, as back
        // does when no order is cached.
        if (!TaxiApplication.orderState.loginCompleted) {
            finish();
            PermissionListActivity.start(this);
            return;
        }
        setContentView(R.layout.activity_assigned_order);
        timerPanel = findViewById(R.id.timer_panel);
        timeValueView = (TextView)findViewById(R.id.time_value);
        timeLabelView = (TextView)findViewById(R.id.time_label);
        orderTitleView = (TextView)findViewById(R.id.order_title);
        orderDetailView = (TextView)findViewById(R.id.order_detail);
        orderInfoLayout = (LinearLayout)findViewById(R.id.order_info);

        performButton = (MaterialButton) findViewById(R.id.perform_button);
        cancelButton = (MaterialButton) findViewById(R.id.cancel_button);

        statusView = (TextView)findViewById(R.id.status);
        subtitleView = (TextView)findViewById(R.id.subtitle);
        subtitleExtraView = (TextView)findViewById(R.id.subtitle_extra);
        priceView = (TextView)findViewById(R.id.price);
        priceLabelView = (TextView)findViewById(R.id.price_label);
        fineLabelView = (TextView)findViewById(R.id.fine_label);
        fineView = (TextView)findViewById(R.id.fine);
        // These views start INVISIBLE; bindOrderFields later switches them to VISIBLE or GONE.
        fineLabelView.setVisibility(View.INVISIBLE);
        fineView.setVisibility(View.INVISIBLE);
        routeView = (TextView)findViewById(R.id.route);
        iconOne = (ImageView)findViewById(R.id.icon_one);
        iconTwo = (ImageView)findViewById(R.id.icon_two);
        detailView = (TextView)findViewById(R.id.detail);
        warningIcon = (ImageView)findViewById(R.id.warning_icon);

        discountIcon = (ImageView)findViewById(R.id.discount_icon);
        // The icons are tinted once here from the cached theme colors; refreshOrderView only
        // toggles their visibility.
        discountIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_discount, ThemeColorCache.getCachedThemeColor(R.attr.discount_tint)));
        discountIcon.setVisibility(View.GONE);

        fineIcon = (ImageView)findViewById(R.id.fine_icon);
        fineIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_fine, ThemeColorCache.getCachedThemeColor(R.attr.fine_tint)));
        fineIcon.setVisibility(View.GONE);

        tariffImage = (ImageView)findViewById(R.id.tariff_image);
        priceLabelView.setVisibility(View.INVISIBLE);
        priceView.setVisibility(View.INVISIBLE);
        fineLabelView.setVisibility(View.INVISIBLE);
        fineView.setVisibility(View.INVISIBLE);
        extraLayout = (LinearLayout)findViewById(R.id.extra_layout);

        headerView = (TextView)findViewById(R.id.header);
        timeButtonTable = (TableLayout)findViewById(R.id.interval_table);
        // The buttons need timeButtonTable already looked up, and are built before the first
        // refreshOrderView.
        addTimeButtons();

        refreshOrderView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    // Here are handled the menu selection events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the dispatcher item is handled here; super is still called for every item.
        switch (item.getItemId()) {
            case dispatcherMenuItemId:
                startActivity(new Intent(AssignedOrder.this, Dispatcher.class));
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Every resume clears the current route and marks the order state as synced.
        TaxiApplication.routeManager.stop();
        TaxiApplication.orderState.isSynced = true;
    }
}
