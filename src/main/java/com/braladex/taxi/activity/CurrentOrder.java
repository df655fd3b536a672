/*
 * Shows one driver order, picked by the "orderId" extra or else the first entry of driverOrders,
 * and lets the driver move it through its numeric statuses with one primary button. onCreate binds
 * the views. onResume starts a Timer that posts refreshView and bindTimeView to the UI thread
 * about every 900 ms, so labels, menu item visibility and the taximeter panel are rebuilt from
 * TaxiApplication.orderState on every tick; onPause cancels it. Button presses send requests
 * through TaxiApplication.orderManager, and the replies arrive in visit, which stores the new
 * status, shows a message and either refreshes or leaves the screen. A short layout variant runs
 * as a second instance of this same activity and adds a list of orders.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.City;
import app.core.NavigationLauncher;
import app.core.RouteList;
import app.core.TaxiApplication;
import app.download.DrawableCache;
import app.download.PhoneParser;
import app.download.ThemeColorCache;
import geo.GeoPoint;
import com.braladex.taxi.R;
import app.messages.BaseNode;
import app.messages.CountNode;
import app.messages.IntResponse;
import app.net.OrderListAdapter;
import app.trip.FareCalculator;
import app.trip.Tariff;
import app.trip.TripState;
import app.util.Dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references found in onCreate and a small amount of per-screen state. The order
 * itself is never cached: every handler looks it up again by orderId, so an order that has been
 * removed shows up as null.
 */
public class CurrentOrder extends TaxiBaseActivity {
    /**
     * menuCopyId is the copy entry of the phone context menu. onContextItemSelected maps every
     * other context id n back to phoneNumbers index n-1. The remaining ids belong to the options
     * menu, where the Dispatcher item is added with the literal id 0.
     */
    private final int menuCopyId = 0;
    private final int menuCallId = 1;
    private final int menuRefreshId = 2;
    private final int menuEditId = 4;
    private final int menuFromId = 7;
    private final int menuToId = 8;
    private final int menuStopoverId = 9;
    private final int menuRefuseId = 10;
    private final int menuQrPaymentId = 11;
    TextView messageView;
    TextView addressView;
    TextView costDetailView;
    TextView costDetailLabelView;
    TextView extraLabelView;
    TextView extraValueView;
    TextView extraIconView;
    TextView extraTextView;
    TextView headerView;
    TextView fromTitleView;
    TextView fromLabelView;
    TextView fromAddressView;
    TextView fromCommissionLabelView;
    TextView fromCommissionTextView;
    TextView fromCostView;
    TextView fromTimeView;
    TextView timeView;
    TextView timeTitleView;
    TextView nextTimeView;
    TextView phoneLabelView;
    TextView phoneView;
    TextView commissionView;
    TextView nextCommissionView;
    MaterialButton primaryButton;
    MaterialButton routeButton;
    ImageView serviceIconView;
    ImageView fromServiceIconView;
    ImageView tariffIconView;
    ImageView fromTariffIconView;
    View costPanel;
    ImageView taxiMeterIconView;
    TextView meterCostView;
    TextView meterTimeView;
    TextView meterDistanceView;
    TextView meterCurrencyView;
    View detailsPanel;
    View colorBarPanel;
    View colorButtonLeft;
    View colorButtonRight;
    ScrollView scrollView;
    /**
     * Kept so that refreshView can toggle their visibility. They stay null until
     * onCreateOptionsMenu runs, which is why refreshView checks each one for null first.
     */
    MenuItem fromRouteItem;
    MenuItem toRouteItem;
    MenuItem stopoverItem;
    MenuItem refuseItem;
    MenuItem qrPaymentItem;
    /**
     * Created by startRefreshTimer in onResume, then cancelled and cleared by stopRefreshTimer in
     * onPause. A new Timer is made on every resume because a cancelled java.util.Timer cannot
     * schedule tasks again.
     */
    Timer viewRefreshTimer;
    /**
     * Set once in readIntentExtras. Each handler resolves the order through
     * findOrderById(orderId), so a null result means the order is no longer in orderState.
     */
    int orderId;
    /**
     * Exists only in the short layout and is set by setupStopsList; in the full layout it stays
     * null, and refreshView checks for that before reloading.
     */
    ListView stopsListView;
    OrderListAdapter stopsAdapter;
    /**
     * Read from the "isShortView" extra; it selects the layout and decides whether the details
     * panel and the stops list are used.
     */
    private boolean shortView;
    /**
     * Parallel lists rebuilt by pickAddressDialog: the position of the item the driver taps is
     * also the index into addressTargets.
     */
    ArrayList<String> addressTitles = new ArrayList<String>();
    ArrayList<GeoPoint> addressTargets = new ArrayList<GeoPoint>();
    /**
     * Filled by onCreateContextMenu from the phone text. selectedPhone is kept across a permission
     * request so that result code 6 can still dial the chosen number.
     */
    ArrayList<String> phoneNumbers = new ArrayList<String>();
    String selectedPhone = null;
    /**
     * Set to true only when completeOrder finishes an order whose priceIn is 0. The status-4
     * reply in visit shows the completion message with the cost only while this flag is true.
     */
    private boolean completing = false;
    /**
     * Time of the request for status 3 in OnStatusButtonClick. Completing the order within 3000 ms
     * of it asks the driver for confirmation first.
     */
    private long lastCompleteTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because shortView chooses the layout that is inflated.
        readIntentExtras();
        this.setContentView(this.shortView ? R.layout.SHORT_ORDER : R.layout.CURRENT_ORDER);

        this.messageView = (TextView) this.findViewById(R.id.CurrentOrder_message);
        this.addressView = (TextView) this.findViewById(R.id.CurrentOrder_address);
        this.costDetailView = (TextView) this.findViewById(R.id.CurrentOrder_cost);
        this.costDetailLabelView = (TextView) this.findViewById(R.id.current_order_cost_detail_label);
        extraLabelView = (TextView) this.findViewById(R.id.CurrentOrder_adress2_label);
        extraValueView = (TextView) this.findViewById(R.id.CurrentOrder_adress2);

        extraIconView = (TextView) this.findViewById(R.id.CurrentOrder_extraStopsIcon);
        extraTextView = (TextView) this.findViewById(R.id.CurrentOrder_exstraCostText);

        nextCommissionView = (TextView) this.findViewById(R.id.CurrentOrder_planCommission);
        commissionView = (TextView) this.findViewById(R.id.CurrentOrder_factCommission);

        // The extra-stop rows start hidden; refreshView decides on every pass whether they are
        // shown.
        extraLabelView.setVisibility(View.INVISIBLE);
        extraValueView.setVisibility(View.INVISIBLE);
        extraIconView.setVisibility(View.INVISIBLE);
        extraTextView.setVisibility(View.INVISIBLE);

        fromTitleView = (TextView) this.findViewById(R.id.CurrentOrder_from_title);
        fromLabelView = (TextView) this.findViewById(R.id.CurrentOrder_address_from_label);
        fromAddressView = (TextView) this.findViewById(R.id.CurrentOrder_address_from);
        fromCommissionLabelView = (TextView) this.findViewById(R.id.CurrentOrder_commission_from_label);
        fromCommissionTextView = (TextView) this.findViewById(R.id.CurrentOrder_commission_from);
        this.fromCostView = (TextView) this.findViewById(R.id.CurrentOrder_cost_from);
        this.fromTimeView = (TextView) this.findViewById(R.id.CurrentOrder_time_from);

        this.phoneLabelView = (TextView) this.findViewById(R.id.CurrentOrder_phone_label);
        this.phoneView = (TextView) this.findViewById(R.id.CurrentOrder_phone);
        // Registering the phone view makes a long press on it call onCreateContextMenu, which
        // builds copy and call entries from the view's text.
        registerForContextMenu(this.phoneView);
        this.serviceIconView = (ImageView) this.findViewById(R.id.CurrentOrder_serviceIcon);
        // Both service icons get the same tint here; refreshView later shows or hides them
        // depending on the discount of this order and of the next one.
        this.serviceIconView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.phone,
                ThemeColorCache.getCachedThemeColor(R.attr.serviceColorHigh)));
        this.fromServiceIconView = (ImageView) this.findViewById(R.id.from_serviceIcon);
        this.fromServiceIconView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.phone,
                ThemeColorCache.getCachedThemeColor(R.attr.serviceColorHigh)));

        this.tariffIconView = (ImageView) this.findViewById(R.id.CurrentOrder_tariffIcon);
        this.fromTariffIconView = (ImageView) this.findViewById(R.id.from_tariffIcon);

        this.primaryButton = (MaterialButton) this.findViewById(R.id.CurrentOrder_status);
        this.routeButton = (MaterialButton) this.findViewById(R.id.CurrentOrder_route);
        this.headerView = (TextView) this.findViewById(R.id.action_bar_title);

        this.timeView = (TextView) this.findViewById(R.id.CurrentOrder_time);
        this.timeTitleView = (TextView) this.findViewById(R.id.CurrentOrder_time_title);
        this.nextTimeView = (TextView) this.findViewById(R.id.CurrentOrder_next_time);

        this.costPanel = this.findViewById(R.id.cost_panel);
        this.taxiMeterIconView = (ImageView) this.findViewById(R.id.taxi_meter_icon);
        this.meterCostView = (TextView) this.findViewById(R.id.taxi_meter_cost);
        this.meterTimeView = (TextView) this.findViewById(R.id.taxi_meter_time);
        this.meterDistanceView = (TextView) this.findViewById(R.id.taxi_meter_distance);
        this.meterCurrencyView = (TextView) this.findViewById(R.id.taxi_meter_currency);
        // Tapping the taximeter cost opens the tariff breakdown built by showRouteDialog.
        this.meterCostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentOrder.this.showRouteDialog();
            }
        });

        this.colorBarPanel = this.findViewById(R.id.ColorBarPanel);
        this.colorButtonLeft = this.findViewById(R.id.colorButtonLeft);
        this.colorButtonRight = this.findViewById(R.id.colorButtonRight);
        this.scrollView = (ScrollView) this.findViewById(R.id.scroll_view);

        // The right colour button switches to the short view and the left one switches back.
        // toggleShortView ignores a press for the mode that is already shown.
        this.colorButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentOrder.this.toggleShortView(true);
            }
        });
        this.colorButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentOrder.this.toggleShortView(false);
            }
        });
        this.detailsPanel = this.findViewById(R.id.detailsPanel);
        // The time rows stay hidden until bindTimeView runs on the first timer tick.
        this.timeView.setVisibility(View.GONE);
        this.nextTimeView.setVisibility(View.GONE);
        // The stops list exists only in the short layout, so it is set up only there.
        if (shortView) {
            this.setupStopsList();
        }
        // Fills the screen at once instead of waiting for the timer, whose first run comes 100 ms
        // after onResume.
        refreshView();
    }

    /**
     * Rebuilds the screen from the current order and from its successor returned by getNextOrder.
     * It is called from onCreate, onResume, every timer tick, visit and twice from
     * onCreateOptionsMenu, so each branch sets visibility in both directions rather than only
     * showing things.
     */
    private void refreshView() {

        City order = TaxiApplication.orderState.findOrderById(orderId);
        // goBack finishes this activity, so none of the code below may run without an order.
        if (order == null) {
            goBack();
            return;
        }

        // In the short view the adapter reloads its data and the rows are redrawn on every
        // refresh.
        if (stopsListView != null) {
            stopsAdapter.reload();
            stopsListView.invalidateViews();
        }

        this.detailsPanel.setVisibility(shortView ? View.GONE : View.VISIBLE);

        updateActionButtons();

        // The phone row is shown only when isValidForSubmit is true; its label copies the
        // visibility of the phone view.
        phoneView.setVisibility(order.isValidForSubmit() ? View.VISIBLE : View.GONE);
        phoneLabelView.setVisibility(this.phoneView.getVisibility());

        TaxiBaseActivity.showDistance(headerView, order);

        // A non-zero discount shows the service icon.
        serviceIconView.setVisibility((order.discount != 0) ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(order.tariffCode)) {
            tariffIconView.setVisibility(View.GONE);
        } else {
            tariffIconView.setVisibility(View.VISIBLE);
            tariffIconView.setImageDrawable(order.getTariffDrawable(this));
        }

        updateMessage(order);

        addressView.setText(order.getStartPointText());

        // transferCount is shown as the commission. For example, 50 with the currency symbol "р"
        // gives "Комиссия 50 р"; 0 or less hides the row.
        int commission = order.transferCount;
        if (commission > 0) {
            commissionView.setText(String.format("Комиссия %d %s", commission, TaxiApplication.orderState.currencySymbol));
            commissionView.setVisibility(View.VISIBLE);
        } else {
            commissionView.setVisibility(View.GONE);
        }

        // With extra stops, the label and value are shown; a positive extraFee switches the label
        // and adds the extra-price line. Without extra stops, the whole block is hidden and its
        // texts are cleared so no stale value remains.
        boolean hasExtraStops = order.hasExtraStops();

        if( hasExtraStops) {
            extraLabelView.setVisibility(View.VISIBLE);
            extraValueView.setVisibility(View.VISIBLE);

            extraValueView.setText(order.getIncludedKmLabel());

            if(order.extraFee> 0){

                extraLabelView.setText(R.string.STOPS_WITH_COST_LABEL);

                extraIconView.setVisibility(View.VISIBLE);
                extraTextView.setVisibility(View.VISIBLE);
                extraTextView.setText(order.getExtraPriceLabel());
            }else{
                extraLabelView.setText(R.string.STOPS_LABEL);
                extraIconView.setVisibility(View.GONE);
                extraTextView.setVisibility(View.GONE);
                extraTextView.setText("");
            }

        }else{
            extraLabelView.setVisibility(View.GONE);
            extraValueView.setVisibility(View.GONE);

            extraValueView.setText("");
            extraIconView.setVisibility(View.GONE);
            extraTextView.setVisibility(View.GONE);
            extraTextView.setText("");

        }

        // The cost detail row is shown only when isPriceVisible is true; otherwise it is blanked
        // and hidden together with its label.
        boolean priceVisible = order.isPriceVisible();
        if(priceVisible){
            costDetailLabelView.setVisibility(View.VISIBLE);
            costDetailView.setVisibility(View.VISIBLE);
            costDetailView.setText(order.getExtraPointsText());

        }else{
            costDetailView.setText("");
            costDetailView.setVisibility(View.GONE);
            costDetailLabelView.setVisibility(View.GONE);
        }

        phoneView.setText(order.getFormattedTitle());

        // Runs after the extra-stop block, so when the taximeter panel appears, its hiding of
        // extraLabelView and extraValueView overrides what was set above.
        showCostPanel(order);

        // The destination item needs a valid destination point and a visible price. The
        // start-point item needs a valid start point and is hidden in statuses 3 and 26.
        if (toRouteItem != null)
            toRouteItem.setVisible(!order.getDestinationPoint().isInvalid() && order.isPriceVisible());

        if (fromRouteItem != null)
            fromRouteItem.setVisible(!order.getStartPoint().isInvalid() && order.status != 3
                    && order.status != 26);

        // The stopover item is offered only for cashless orders in status 3 that have no pending
        // stop.
        if (stopoverItem != null)
            stopoverItem.setVisible(order.cashless && order.status == 3 && !order.hasPendingStop());

        if (refuseItem != null)
            refuseItem.setVisible(TaxiApplication.orderState.canRefuseExecuting);

        City nextOrder = TaxiApplication.orderState.getNextOrder(order.id);

        // Shows or hides the whole next-order block at once.
        int nextOrderVisibility = nextOrder == null ? View.GONE : View.VISIBLE;
        fromTitleView.setVisibility(nextOrderVisibility);
        fromLabelView.setVisibility(nextOrderVisibility);
        fromAddressView.setVisibility(nextOrderVisibility);
        fromCommissionLabelView.setVisibility(nextOrderVisibility);
        fromCommissionTextView.setVisibility(nextOrderVisibility);


        // Cost, time and commission of the next order are hidden on every pass; the commission is
        // shown again below when it is positive.
        fromCostView.setVisibility(View.GONE);
        fromTimeView.setVisibility(View.GONE);
        nextCommissionView.setVisibility(View.GONE);


        fromServiceIconView.setVisibility(nextOrder != null && nextOrder.discount != 0 ? View.VISIBLE : View.GONE);

        if (nextOrder != null && !TextUtils.isEmpty(nextOrder.tariffCode)) {
            fromTariffIconView.setVisibility(View.VISIBLE);
            fromTariffIconView.setImageDrawable(nextOrder.getTariffDrawable(this));
        }else {
            fromTariffIconView.setVisibility(View.GONE);
        }

        // Everything after this line needs nextOrder; when it is null, the successor block has
        // already been hidden above.
        if (nextOrder == null) return;

        int nextCommission = nextOrder.transferCount;
        if (nextCommission > 0) {

            nextCommissionView.setText(String.format("Комиссия %d %s", nextCommission, TaxiApplication.orderState.currencySymbol));
            nextCommissionView.setVisibility(View.VISIBLE);
        }
        // When the next order's price is hidden, its commission label and text are hidden too,
        // even though nextOrderVisibility has just shown them.
        if(!nextOrder.isPriceVisible()){

            fromCommissionLabelView.setVisibility(View.GONE);
            fromCommissionTextView.setVisibility(View.GONE);
        }
        fromAddressView.setText(nextOrder.getStartPointText());


        fromCommissionTextView.setText(nextOrder.getExtraPointsText());

    }

    /**
     * Statuses 1, 2, 15 and any status not listed show the ON_ORDER string. For those three, a
     * selected order also gets a line with its request time. Statuses 24 and 25 show fixed texts.
     */
    private void updateMessage(City order) {
        String message;

        switch (order.status) {
            case 1:
            case 2:
            case 15: {

                message = getString(R.string.ON_ORDER);

                if (order.isSelected) {
                    message = message + String.format("\n( заказ на %s )", order.getRequestTime());
                }
                break;
            }

            case 24: {
                message = "Согласование цены";
                break;
            }

            case 25: {
                message = "Звоним клиенту";
                break;
            }

            default:
                message = getString(R.string.ON_ORDER);
        }

        this.messageView.setText(message);
    }


    // Taximeter panel is shown only for the order the tracker is running on
    private void showCostPanel(City order) {
        // The panel and icon are hidden first, so every early return below leaves them hidden.
        // They appear only when serviceType is 0 or 1, the status is 3, the tracker's active id is
        // this order, serviceType 1 also has hasWaitingPay, and a TripState exists.
        taxiMeterIconView.setVisibility(View.GONE);
        costPanel.setVisibility(View.GONE);
        int serviceType = order.serviceType;
        if (serviceType != 0 && serviceType != 1)
            return;
        if (order.status != 3)
            return;
        if (TaxiApplication.tracker.getActiveId() != order.id)
            return;
        if (order.serviceType == 1 && !order.hasWaitingPay())
            return;

        TripState info = TaxiApplication.tracker.getTripState();
        if (info == null)
            return;

        // The extra-stop rows are hidden here because the taximeter panel replaces them.
        this.extraLabelView.setVisibility(View.GONE);
        this.extraValueView.setVisibility(View.GONE);

        costPanel.setVisibility(View.VISIBLE);

        this.meterCostView.setText(Integer.toString(info.totalCost));
        this.meterCurrencyView.setText(TaxiApplication.orderState.currencySymbol);
        // elapsedTime is in milliseconds and is divided by 1000 because formatTime takes seconds.
        this.meterTimeView.setText(TaxiApplication.formatTime(info.elapsedTime / 1000L));

        double distance = info.totalDistance;
        // Below 100 km one decimal is shown, otherwise none: 12.34 gives "12.3 км" and 123.4 gives
        // "123 км".
        meterDistanceView.setText(String.format((distance < 100.0) ? "%.1f" : "%.0f", distance) + " км");
        // The icon tint depends on isStopped: one colour while the trip is stopped, light grey
        // otherwise.
        taxiMeterIconView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.taximeter, info.isStopped ? 0xFF00CC00 : Color.LTGRAY));
        taxiMeterIconView.setVisibility(View.VISIBLE);

    }

    /**
     * Lists the refuseReasons names in a single-choice dialog. OK stays disabled until an item is
     * tapped. The checked index i then selects both the name in reasons and the id in
     * refuseReasons.get(i), so the two must keep the same order.
     */
    private void showRefuseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Укажите причину отказа");
        final String[] reasons = new String[TaxiApplication.orderState.refuseReasons.size()];
        for (int i = 0; i < TaxiApplication.orderState.refuseReasons.size(); i++)
            reasons[i] = TaxiApplication.orderState.refuseReasons.get(i).caption;
        // A null listener means tapping an item only checks it; the choice is read when OK is
        // pressed, through getCheckedItemPosition.
        builder.setSingleChoiceItems(reasons, -1,  null);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AbsListView lv = ((AlertDialog)dialog).getListView();
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        int i = lv.getCheckedItemPosition();
                        // The bounds check also covers -1, which getCheckedItemPosition returns
                        // when nothing is checked.
                        if (i >= 0 && i < reasons.length) {
                            String reason = reasons[i];
                            // The order is looked up again when OK is pressed, because it may have
                            // gone away while the dialog was open.
                            City order = TaxiApplication.orderState.findOrderById(orderId);
                            if (order != null) {
                                TaxiApplication.orderManager.setRefuseReason(order, reason, TaxiApplication.orderState.refuseReasons.get(i).cancelDecl);
                            }
                        }
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton returns the button only after show(), so the button is disabled after the
        // dialog appears.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A real tap never reports position -1, so the first tap on a reason enables OK.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(position != -1);
            }
        });


    }

    /**
     * Asks for a whole-number cost, prefilled with defaultCost. For example, with priceIn 300:
     * entering 250 shows a message and reopens the dialog with 300; entering 350 sends 350 through
     * applyCost and sets priceIn to 350. Text that is not a number reopens the dialog with the
     * previous default.
     */
    private void showCostDialog(final int defaultCost) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Введите стоимость заказа");
        builder.setMessage("Стоимость: ");
        final EditText input = new EditText(this);
        input.setText(String.valueOf(defaultCost));
        // A numeric keyboard alone does not rule out an empty field; parseInt("") throws
        // NumberFormatException, which the catch below handles.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    int alternateCost = Integer.parseInt(input.getText().toString());
                    // The order may have gone away while the dialog was open.
                    City order = TaxiApplication.orderState.findOrderById(orderId);
                    if (order == null) return;
                    if (alternateCost < order.priceIn) {
                        TaxiApplication.showMessage("Стоимость проезда не может быть меньше, чем назначил диспетчер");
                        showCostDialog(order.priceIn);
                        return;
                    }
                    applyCost(order, alternateCost, "Стоимость введена водителем");
                    // The value is stored after the status is sent, so later reads of priceIn
                    // see the cost the driver entered.
                    order.priceIn = alternateCost;
                } catch (NumberFormatException e) {
                    TaxiApplication.showMessage("Неверная стоимость \n Введена некорректная стоимость проезда");
                    showCostDialog(defaultCost);
                }
            }
        });

        builder.show();
    }

    /**
     * Runs when visit receives type 36. Without the CALL_PHONE permission it returns silently;
     * any failure while building or starting the intent is logged.
     */
    private void callClient() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                return;

            City order = TaxiApplication.orderState.findOrderById(this.orderId);
            // The number dialled is order.clientPhone, the same field onCreateOptionsMenu checks
            // before adding the call item.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.clientPhone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(callIntent);
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    /**
     * With priceIn 0, it only asks finishOrder and sets completing. Otherwise, for serviceType
     * 0, or serviceType 1 with waiting pay, it takes the tracker's TripState and resets the trip.
     * The state's totalCost becomes the cost and its JSON becomes the payload. Then
     * driverCanSetCost opens the cost dialog; otherwise applyCost sends the status directly.
     */
    private void completeOrder() {

        City order = TaxiApplication.orderState.findOrderById(this.orderId);
        if (order == null) {
            goBack();
            return;
        }


        if (order.priceIn == 0) {
            TaxiApplication.orderManager.finishOrder(order.id);
            completing = true;
            return;
        }

        // Stays -1 when no TripState was read, and that -1 is what applyCost sends in that case.
        int costFromTaxometer = -1;
        String payload = null;
        boolean metered = order.serviceType == 0 || (order.serviceType == 1 && order.hasWaitingPay());

        if (metered) {
            // The snapshot is read before resetTrip is called; the values sent below come from s.
            TripState s = TaxiApplication.tracker.getTripState();
            TaxiApplication.tracker.resetTrip();
            if (s != null) {
                costFromTaxometer = s.totalCost;
                payload = s.toJson().toString();

                // Servers below the first version threshold get the cost as a separate request,
                // and those at or above the second threshold also get the taximeter data.
                if (!TaxiApplication.orderState.isVersionAtLeast("7.0.0.2759")) {
                    TaxiApplication.orderManager.sendTaxi(order, s.totalCost);

                    if (TaxiApplication.orderState.isVersionAtLeast("7.0.0.1634")) {
                        TaxiApplication.orderManager.sendTaxometerData("Данные таксометра", payload, 4);
                    }
                }
            }

        }

        if (TaxiApplication.orderState.driverCanSetCost) {
            // The dialog is prefilled with the larger of the two values: a taximeter cost of 420
            // with priceIn 300 gives 420, and 420 with 500 gives 500.
            int cost = costFromTaxometer > order.priceIn ? costFromTaxometer : order.priceIn;
            showCostDialog(cost);
        } else {
            applyCost(order, costFromTaxometer, payload);
        }
        completing = false;
    }

    /**
     * Tapping a row in the stops list opens the review screen for the City shown in that row; a
     * null item is ignored.
     */
    private void setupStopsList() {
        this.stopsListView = (ListView) this.findViewById(R.id.CurrentOrder_stops_list);
        this.stopsAdapter = new OrderListAdapter(this, false);
        this.stopsListView.setAdapter(stopsAdapter);
        this.stopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City order = (City) stopsListView.getItemAtPosition(position);
                if (order == null) return;
                openReview(order.id);
            }
        });
    }

    /**
     * Status 1: true when the start point is valid. Statuses 2, 3, 25 and 26: true when any point
     * from index 1 up to the last point is valid. Any other status, or a missing order, gives
     * false. updateActionButtons uses the result to show the route button.
     */
    private boolean hasRouteTarget() {
        City order = TaxiApplication.orderState.findOrderById(orderId);
        if (order == null) return false;

        switch (order.status) {
            case 1:
                return !order.getStartPoint().isInvalid();

            case 2:
            case 3:
            case 25:
            case 26:
                for (int i = 1; i < order.points.size(); i++) {
                    if (!order.getPoint(i).isInvalid()) {
                        return true;
                    }

                }
                break;
        }

        return false;
    }

    /**
     * Rebuilds addressTitles and addressTargets from points 1 to the last one that have
     * coordinates, so the click listener indexes the lists built for this dialog. Item 0 is
     * preselected, but navigation starts only when an item is tapped; launch errors are shown to
     * the driver.
     */
    private void pickAddressDialog(City order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        addressTitles = new ArrayList<String>();
        addressTargets = new ArrayList<GeoPoint>();

        for (int i = 1; i < order.points.size(); i++) {
            if (order.hasPointCoords(i)) {
                addressTitles.add(order.getPointText(i));
                addressTargets.add(order.getPoint(i));
            }
        }

        String[] titles = new String[addressTitles.size()];
        addressTitles.toArray(titles);
        builder.setSingleChoiceItems(titles, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    NavigationLauncher.routeWithSavedNavigator(CurrentOrder.this, addressTargets.get(which));
                } catch (Exception e) {
                    Dialogs.showError(e.getMessage());
                }
            }
        });

        builder.setTitle("Адреса");
        builder.show();
    }

    private void openReview(int orderId) {
        // The shared currentOrderId is set first; openReviewOrder receives only the context.
        TaxiApplication.orderState.currentOrderId = orderId;
        ReviewOrder.openReviewOrder(this);
    }

    /**
     * orderId defaults to the first of driverOrders and is overridden by the "orderId" extra, so
     * an extra of 17 gives 17. shortView is read before get(0); if driverOrders is empty the
     * exception is logged, shortView still holds the extra, and orderId keeps its previous value.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            if (intent == null) return;
            this.shortView = intent.getBooleanExtra("isShortView", false);
            orderId = TaxiApplication.orderState.driverOrders.get(0).id;
            orderId = intent.getIntExtra("orderId", orderId);
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    /**
     * Ratings 4, 5 and 7 send status 26; every other rating sends status 4, together with the cost
     * and the payload string. For example, rating 5 sends status 26.
     */
    private void applyCost(City order, int alternateCost, String payload) {
        int status;
        int rating = order.rating;
        if(rating == 4 || rating == 5 || rating == 7 ){
            status = 26;

        }else{
             status = 4;
        }
        TaxiApplication.orderManager.sendOrderStatus(order.id, status, alternateCost, payload);
    }

    private void openStopover() {
        Intent intent = new Intent(this, StopoverActivity.class);
        // The stopover screen gets the same orderId extra used to start this activity.
        intent.putExtra("orderId", this.orderId);
        startActivity(intent);
    }

    private void openQrPayment(int orderId) {
        Intent intent = new Intent(this, QRPaymentKindActivity.class);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    /**
     * The route button is shown only when hasRouteTarget is true. The colour bar appears only in
     * status 3 for serviceType 0 or 1 with no next order, and serviceType 1 also needs
     * hasWaitingPay. The left button takes the active colour in the short view and the right one
     * in the full view, marking the mode that is shown.
     */
    private void updateActionButtons() {
        if (this.routeButton != null) {
            routeButton.setVisibility(hasRouteTarget() ? View.VISIBLE : View.GONE);
        }

        City order = TaxiApplication.orderState.findOrderById(this.orderId);
        City nextOrder = TaxiApplication.orderState.getNextOrder(this.orderId);

        if (order != null && order.status == 3) {
            int serviceType = order.serviceType;
            if ((serviceType == 0 || serviceType == 1) && nextOrder == null) {

                if (serviceType == 1 && !order.hasWaitingPay()) {
                    this.colorBarPanel.setVisibility(View.GONE);
                } else {
                    colorBarPanel.setVisibility(View.VISIBLE);

                    int active = getResources().getColor(R.color.activeButtonColor);
                    int inactive = getResources().getColor(R.color.inactiveButtonColor);
                    this.colorButtonLeft.setBackgroundColor(shortView ? active : inactive);
                    this.colorButtonRight.setBackgroundColor(shortView ? inactive : active);
                }
            } else {
                this.colorBarPanel.setVisibility(View.GONE);
            }
        } else {
            this.colorBarPanel.setVisibility(View.GONE);
        }

        if (this.primaryButton != null) {
            // INVISIBLE keeps the button's space in the layout when there is no order or the
            // status is 24. Statuses without a case below use GONE with no icon.
            if (order == null || order.status == 24) {
                this.primaryButton.setVisibility(View.INVISIBLE);
            } else {
                this.primaryButton.setVisibility(View.VISIBLE);
                Drawable icon;
                switch (order.status) {
                    case 1:
                        this.primaryButton.setText("На месте");
                        icon = DrawableCache.getTintedDrawable(R.drawable.target, ThemeColorCache.getCachedThemeColor(R.attr.statusOnPlace));
                        break;

                    case 2:
                        this.primaryButton.setText("Повёз");
                        icon = DrawableCache.getTintedDrawable(R.drawable.resume_trip, ThemeColorCache.getCachedThemeColor(R.attr.statusOnStopover));
                        break;

                    case 3:
                        if (order.hasPendingStop()) {
                            this.primaryButton.setText("Продолжить поездку");
                            icon = DrawableCache.getTintedDrawable(R.drawable.resume_trip, ThemeColorCache.getCachedThemeColor(R.attr.statusOnStopover));
                        } else {

                            this.primaryButton.setText("Выполнил");
                            icon = DrawableCache.getTintedDrawable(R.drawable.button_done, ThemeColorCache.getCachedThemeColor(R.attr.statusExcuting));
                        }
                        break;

                    case 15:
                        this.primaryButton.setText("Уточнить стоимость");
                        icon = DrawableCache.getTintedDrawable(R.drawable.cost_icon, ThemeColorCache.getCachedThemeColor(R.attr.serviceColorFinal));
                        break;

                    case 25:
                        this.primaryButton.setText("Повёз");
                        icon = DrawableCache.getTintedDrawable(R.drawable.resume_trip, ThemeColorCache.getCachedThemeColor(R.attr.statusOnStopover));
                        break;

                    case 26:
                        this.primaryButton.setText("Выполнил");
                        icon = DrawableCache.getTintedDrawable(R.drawable.button_done, ThemeColorCache.getCachedThemeColor(R.attr.statusExcuting));
                        break;

                    default:
                        this.primaryButton.setVisibility(View.GONE);
                        icon = null;
                        break;
                }

                primaryButton.setIcon(icon);
            }
        }
    }

    /**
     * Hides addressTitle first. Statuses 1 and 11 count down to getEarliestTime. Status 2 counts
     * the extra wait after getLatestTime. Status 3 with a pending stop counts up from the stop's
     * start and shows the title. Any other status, or a null order, hides the time.
     */
    void bindTimeView(TextView timeView, TextView addressTitle, City order) {
        if (order == null) {
            timeView.setVisibility(View.GONE);
            return;
        }

        if( addressTitle != null) {
            addressTitle.setVisibility(View.GONE);
        }
        long time;

        switch (order.status) {

            case 1: {
                time = order.getEarliestTime();
                timeView.setText(TaxiApplication.formatColoredTime(TaxiApplication.orderState.toSecondsLeft(time)));
                timeView.setVisibility(View.VISIBLE);
            }
            break;

            case 2: {
                time = order.getLatestTime();
                int waitMinutes = order.waitMinutes;
                // A negative waitMinutes falls back to applySettingsResponse. The minutes are
                // multiplied by 60000 before being added to the latest time, so 5 minutes adds
                // 300000.
                int extraMinutes = waitMinutes < 0 ? TaxiApplication.orderState.applySettingsResponse : waitMinutes;

                // Before the latest time has passed, toSecondsLeft is not negative and 0 is shown;
                // after it has passed, the shown value counts down to the latest time plus the
                // extra minutes.
                timeView.setText(TaxiApplication.formatColoredTime(TaxiApplication.orderState.toSecondsLeft(time) < 0L
                        ? TaxiApplication.orderState.toSecondsLeft(time + extraMinutes * 60000) : 0L));
                timeView.setVisibility(View.VISIBLE);
            }
            break;

            case 3: {
                if (order.hasPendingStop()) {

                    int stopsIndex = order.findActiveStopIndex();
                    RouteList.RoutePoint stop = order.points.get(stopsIndex);

                    // Negating the seconds left until stopoverStartTime gives the time elapsed
                    // since the stop began.
                    timeView.setText(TaxiApplication.formatColoredTime(-TaxiApplication.orderState.toSecondsLeft(stop.stopoverStartTime)));
                    timeView.setVisibility(View.VISIBLE);
                    if( addressTitle != null) {
                        addressTitle.setVisibility(View.VISIBLE);
                        addressTitle.setText("Остановка в пути");
                    }
                } else {
                    timeView.setVisibility(View.GONE);
                }
            }
            break;

            case 11: {
                time = order.getEarliestTime();
                timeView.setText(TaxiApplication.formatColoredTime(TaxiApplication.orderState.toSecondsLeft(time)));
                timeView.setVisibility(View.VISIBLE);
            }
            break;

            default:
                timeView.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * With fewer than two driver orders it opens Regions, otherwise the order list; in both cases
     * this activity is finished.
     */
    public void goBack() {
        if (TaxiApplication.orderState.driverOrders.size() < 2) {
            AppLog.debug(this, "goToRegions");
            Regions.start(this);
        } else {
            AppLog.debug(this, "goToCurrentOrders");
            CurrentOrdersActivity.start(this);
        }
        finish();
    }

    /**
     * Status 1 routes to the start point. In statuses 2, 3, 25 and 26, an order of exactly 2
     * points routes straight to the destination, and anything else opens the address picker.
     * Other statuses do nothing, and errors are shown to the driver.
     */
    public void OnRouteButtonClick(View view) {
        try {
            City order = TaxiApplication.orderState.findOrderById(orderId);
            if (order == null) return;

            switch (order.status) {
                case 1:
                    NavigationLauncher.routeWithSavedNavigator(this, order.getStartPoint());
                    break;

                case 2:
                case 3:
                case 25:
                case 26:
                    if (order.points.size() == 2) {
                        NavigationLauncher.routeWithSavedNavigator(this, order.getDestinationPoint());
                    } else {
                        pickAddressDialog(order);
                    }
                    break;
            }

        } catch (Exception e) {
            Dialogs.showError(e.getMessage());
        }
    }

    /**
     * Sends the next status request, but the status is never changed locally here; visit stores
     * it when the reply with type 16 arrives.
     */
    public void OnStatusButtonClick(View view) {
        City order = TaxiApplication.orderState.findOrderById(orderId);
        if (order == null) {
            goBack();
            return;
        }

        switch (order.status) {
            case 1:
                TaxiApplication.orderManager.setOrderStatus(order.id, 2);
                break;

            case 2:
            case 25: {
                int serviceType = order.serviceType;
                // A taximeter order (serviceType 0 or 1) may start only when the tracker is
                // inactive and no other taximeter order exists; other service types always start.
                if ((serviceType != 0 && serviceType != 1) ||
                        (!TaxiApplication.tracker.isActive() && TaxiApplication.orderState.getFirstActiveOrder() == null)) {
                    lastCompleteTime = System.currentTimeMillis();
                    TaxiApplication.orderManager.setOrderStatus(order.id, 3);
                } else {
                    TaxiApplication.showMessage("Вы не можете начать выполнять второй заказ по таксометру пока не выполните первый");
                }
                break;
            }

            case 3:
                if (order.hasPendingStop()) {
                    // Sends the phase for the active stop index to continue after a stopover, then
                    // clears the loading state.
                    TaxiApplication.orderManager.setOrderPhase(order.id, order.findActiveStopIndex());
                    TaxiApplication.orderManager.setLoading(false);
                } else {

                    long now = System.currentTimeMillis();
                    // Pressing this button 2000 ms after the start request asks for confirmation;
                    // after 3000 ms or more it completes at once.
                    if (now - lastCompleteTime < 3000) {
                        Dialogs.showConfirm(this,
                                "Выполнение заказа",
                                "Вы нажали \"Повёз\" менее 3-х секунд назад. Всё равно выполнить заказ?", "Выполнить", "Закрыть",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        completeOrder();
                                    }
                                }, null
                        );
                    } else {
                        completeOrder();
                    }
                }
                break;

            case 15:
                TaxiApplication.orderManager.requestCostClarify(order.id, "Уточнить стоимость",
                        "Уточнить стоимость по заказу");
                break;

            // In status 26 the primary button opens the QR payment screen.
            case 26:
                openQrPayment(order.id);
                break;
        }
    }

    /**
     * Dispatches server messages by type. When the order is missing, only type 9 leaves the
     * screen. Type 16 carries a new status: statuses 2, 3, 25 and 26 are stored and the screen
     * refreshes, while status 4 stops the trip and leaves. Type 33 stores the dispatcher's cost
     * and either asks the driver or sends status 4 directly.
     */
    @Override
    public void visit(BaseNode message) {
        super.visit(message);
        City order = TaxiApplication.orderState.findOrderById(orderId);
        if (order == null) {
            if (message.type == 9) {
                goBack();
            }
            return;
        }

        switch (message.type) {
            case 9:
                refreshView();
                break;

            case 16: {
                TaxiApplication.orderManager.setLoading(true);
                // For type 16, the count field of the CountNode holds the new status.
                int status = ((CountNode) message).count;
                switch (status) {
                    case 2:
                        order.status = status;
                        TaxiApplication.showMessage("Ждите клиента");
                        refreshView();
                        break;
                    case 3:
                        order.status = status;
                        TaxiApplication.showMessage("Счастливого пути");
                        refreshView();
                        break;
                    case 4:
                        // Status 4 is not stored on the order; the trip is stopped and the screen
                        // is left. The message uses priceIn only when completing is set.
                        TaxiApplication.tracker.stopTrip();
                        if (this.completing) {
                            TaxiApplication.showMessage("Заказ выполнен \n Стоимость заказа для клиента: " + order.priceIn
                                    + " " + TaxiApplication.orderState.currencySymbol);
                        }
                        goBack();
                        break;
                    case 25:
                        order.status = status;
                        TaxiApplication.showMessage("Звоним клиенту");
                        refreshView();
                        break;
                    case 26:
                        order.status = status;
                        refreshView();
                        // Status 26 is stored and the screen refreshed before the QR payment
                        // screen opens.
                        openQrPayment(order.id);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 33: {
                // The chained assignment stores the value in order.priceIn and in the local
                // variable in one step.
                int dispatcherCost = order.priceIn = ((IntResponse) message).value;
                if (TaxiApplication.orderState.driverCanSetCost) {
                    this.showCostDialog(dispatcherCost);
                } else {
                    TaxiApplication.orderManager.setOrderStatus(order.id, 4);
                }
                break;
            }

            case 36:
                this.callClient();
                break;

            case 40:
                if (order.status == 15) {
                    TaxiApplication.showMessage("Ожидайте пока диспетчер уточнит стоимость");
                }
                break;

            case 72:
                TaxiApplication.orderManager.sendPickup(order.id);
                break;

            case 74:
                OrderAddressEdit.start(this, true, false);
                break;

            case 95:
                TaxiApplication.showMessage("Способ оплаты заказа изменён");
                break;

            // Type 77 shows its message and then runs the type 11 handling below.
            case 77:
                TaxiApplication.showMessage("Ваша жалоба на заказ принята");
                // falls through
            case 11:
                TaxiApplication.orderManager.setLoading(true);
                // Status 11 is set locally before notifyExecuteOrder is called and the view is
                // refreshed.
                order.status = 11;
                notifyExecuteOrder(order);
                refreshView();
                break;
        }

    }


    @Override
    public void onBackPressed() {
        // Back always goes through goBack, so it opens Regions or the order list instead of only
        // returning to the previous screen.
        goBack();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The copy item places the whole phone text on the clipboard; empty text is skipped.
        if (item.getItemId() == menuCopyId) {

            String text = this.phoneView.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", text);
                cm.setPrimaryClip(clip);
            }

        } else {
            // An id of 3 selects phoneNumbers index 2. Ids outside the list go to the base
            // handler.
            int number = item.getItemId() - 1;
            if (number < 0 || number >= phoneNumbers.size()) {
                return super.onContextItemSelected(item);
            }

            this.selectedPhone = phoneNumbers.get(number);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                dialSelectedPhone();
            } else {
                // Without permission, a notice is shown first; after it, a request with code 6 is
                // made, and its result is handled by dialSelectedPhone in
                // onRequestPermissionsResult.
                Dialogs.showNotice(this,
                        "Разрешение",
                        "Для звонка клиенту программе требуется разрешение на звонки.",
                        new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(CurrentOrder.this,
                                        new String[]{Manifest.permission.CALL_PHONE}, 6);
                            }
                        });
            }
        }

        return super.onContextItemSelected(item);
    }



    /**
     * The permission is checked again because onRequestPermissionsResult calls this method for
     * code 6 whether or not the permission was granted. A null or empty selection dials nothing.
     */
    private void dialSelectedPhone() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (TextUtils.isEmpty(this.selectedPhone))
            return;

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.selectedPhone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Asks before switching the payment method: "Да" sends changeOrderState(orderId, 4), and "Нет"
     * does nothing.
     */
    private void askPaymentChange(final int orderId) {
        Dialogs.showConfirm(this,
                "Изменение способа оплаты",
                "Изменить способ оплаты заказа на оплату по QR коду?", "Да", "Нет",
                new Runnable() {
                    @Override
                    public void run() {
                        TaxiApplication.orderManager.changeOrderState(orderId, 4);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
    }

    /**
     * Builds a menu only for the phone view with non-empty text: one copy item, then one call item
     * for each parsed number, with ids 1 to n. selectedPhone is reset so a stale choice cannot be
     * dialled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() != R.id.CurrentOrder_phone) {
            return;
        }

        String phone = this.phoneView.getText().toString();
        if (TextUtils.isEmpty(phone)) return;

        menu.add(0, menuCopyId, 0, "Скопировать текст");

        this.phoneNumbers = PhoneParser.extractPhoneNumbers(phone);
        for (int i = 0; i < phoneNumbers.size(); i++) {
            menu.add(0, i + 1, 0, String.format("Позвонить %s", phoneNumbers.get(i)));
        }
        this.selectedPhone = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setupOptionsMenu returns the menu that the items are added to; the items start hidden,
        // and refreshView is called so they get their visibility now that they exist.
        Menu target = setupOptionsMenu(menu);
        target.add(0, 0, 0, "Диспетчер");

        fromRouteItem = target.add(0, menuFromId, 0, "Обзор \"Откуда\"");
        toRouteItem = target.add(0, menuToId, 0, "Обзор \"Куда\"");
        fromRouteItem.setVisible(false);
        toRouteItem.setVisible(false);

        stopoverItem = target.add(0, menuStopoverId, 0, "Остановка в пути");
        stopoverItem.setVisible(false);

        this.refreshView();

        City order = TaxiApplication.orderState.findOrderById(orderId);
        if (order != null) {
            String phone = order.clientPhone;
            // The call item is added only when clientPhone is non-empty, because that field is the
            // number dialled.
            if (phone != null && !phone.isEmpty())
                target.add(0, menuCallId, 1, "Позвонить клиенту");
        }
        // Passing the order on (cmd 74, its editors, "Передать" = cmd 75) takes the dispatcher mode
        // that creating an order in Regions takes.
        if (order != null && TaxiApplication.orderState.isGdgv && TaxiApplication.orderState.passDeclarations)
            target.add(0, menuEditId, 2, "Передать заказ");
        // The QR item is decided once, when the menu is created: it needs a non-zero qrCodeKind,
        // status 2 or 3 and rating 1 or 3. Later refreshes do not change it.
        if (TaxiApplication.orderState.qrCodeKind != 0 && order != null) {
            int status = order.status;
            if (status == 2 || status == 3) {
                int rating = order.rating;
                if (rating == 1 || rating == 3) {
                    qrPaymentItem = target.add(0, menuQrPaymentId, 1, "Оплата по QR коду");
                }
            }
        }

        refuseItem = target.add(0, menuRefuseId, 3, "Отказаться от заказа");
        refuseItem.setVisible(false);

        // When nothing is visible the menu is cleared. refreshView then runs again, because
        // refuseItem did not exist yet during the first call.
        if (!target.hasVisibleItems())
            menu.clear();
        this.refreshView();


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        City order = TaxiApplication.orderState.findOrderById(orderId);
        // Every branch falls through to the base handler after acting.
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(this, Dispatcher.class));
                break;

            case menuCallId:
                if (order != null && order.clientPhone != null) {
                    // With permission, the dial is requested through orderManager; otherwise a
                    // notice leads to a request with code 4, which onRequestPermissionsResult
                    // handles.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        TaxiApplication.orderManager.sendCancelReason(order.id);
                    } else {
                        Dialogs.showNotice(this, "Разрешение",
                                "Для звонка клиенту программе требуется разрешение на звонки.", new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(CurrentOrder.this,
                                                new String[]{Manifest.permission.CALL_PHONE}, 4);
                                    }
                                });
                    }
                }
                break;

            case menuRefreshId:
                TaxiApplication.orderManager.clearRequests();
                break;

            case menuEditId:
                // The cities (72) first, which the editors list; reply 72 asks for the order (74).
                TaxiApplication.orderManager.createOrder();
                break;

            case menuFromId:
            case menuToId:
                if (order != null) {
                    ShowAddress.openAddress(this, order, item.getItemId() == menuFromId);
                }
                break;

            case menuStopoverId:
                openStopover();
                break;

            case menuRefuseId:
                showRefuseDialog();
                break;

            case menuQrPaymentId:
                askPaymentChange(order.id);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer so that no refresh ticks run while the screen is not in the foreground.
        stopRefreshTimer();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 4 and 6 match the requestPermissions calls in this class. Code 6 does not look at
        // the results, because dialSelectedPhone checks the permission itself.
        switch (requestCode) {
            case 4: {
                City order = TaxiApplication.orderState.findOrderById(this.orderId);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && order != null) {
                    TaxiApplication.orderManager.sendCancelReason(order.id);
                }
                break;
            }

            case 6: {
                dialSelectedPhone();
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New-order notifications are on in the short view, or when newOrderSound is set.
        TaxiApplication.orderState.notifyOnOrders = shortView || TaxiApplication.orderState.newOrderSound;
        if (scrollView != null)
            scrollView.scrollTo(0, 0);

        TaxiApplication.orderState.resetToAllOrders();

        TaxiApplication.orderManager.setLoading(false);

        // The time rows are blanked until the first timer tick fills them through bindTimeView.
        timeView.setText("");
        nextTimeView.setText("");

        startRefreshTimer();
        refreshView();
    }

    /**
     * Does nothing when the requested mode is already shown. The short copy finishes itself
     * through the base back handling, bypassing goBack, so no other screen is launched. The full
     * view starts a new short instance for the same orderId, without animation.
     */
    protected void toggleShortView(boolean shortView) {
        if (this.shortView == shortView)
            return;

        if (this.shortView) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, CurrentOrder.class);
            intent.putExtra("isShortView", true);
            intent.putExtra("orderId", this.orderId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Needs a TripState and at least one tariff; otherwise nothing is shown. One tariff gets the
     * detailed breakdown, several get a breakdown per zone, and the result is shown as HTML.
     */
    public void showRouteDialog() {

        TripState state = TaxiApplication.tracker.getTripState();
        ArrayList<Tariff> tarifs = TaxiApplication.tracker.getTariffs();

        if (state == null || tarifs == null || tarifs.size() == 0) return;
        String html = tarifs.size() == 1
                ? buildTariffHtml(state, tarifs.get(0))
                : buildRouteHtml(state, tarifs);

        Dialogs.showHtml(this, "Таксометр", html);
    }

    // Tariff types: 0 - distance and time, 1 - distance, 2 - time, 3 - distance and time by zone totals
    private String buildTariffHtml(TripState state, Tariff tariff) {

        // Builds the header, the minimum cost, what the tariff includes by type, the taximeter
        // totals and the part paid above the minimum. Distance appears only for types 0, 1 and 3,
        // because type 2 charges by time alone.
        TripState.Zone zone = state.getFirstZone();

        StringBuilder builder = new StringBuilder();
        builder.append("Тариф: <br/>\"");
        builder.append(tariff.getTypeName());
        builder.append("\"");

        if (state.waitClientCost > 0) {
            builder.append("<br>Платное время ожидания: ");
            builder.append(state.waitClientCost);
            builder.append(" ").append(TaxiApplication.orderState.currencySymbol);
        }
        builder.append("<br>Минималка: ");
        builder.append(state.minimumCost);
        builder.append(" ").append(TaxiApplication.orderState.currencySymbol);


        switch (tariff.type) {
            case 1:
                builder.append("<br>Включает ");
                builder.append(TaxiApplication.formatKm(tariff.distanceLimit));

                builder.append("<br>Стоимость км: ");
                builder.append(String.format("%.2f", tariff.pricePerKm));
                builder.append(" ").append(TaxiApplication.orderState.currencySymbol);
                break;
            case 2:
                builder.append("<br>Включает ");
                builder.append(tariff.freeMinutes).append(" мин.");

                builder.append("<br>Стоимость мин: ");
                builder.append(String.format("%.2f", tariff.pricePerMinute));
                builder.append(" ").append(TaxiApplication.orderState.currencySymbol);
                break;
            case 0:
            case 3:
                builder.append("<br>Включает ");
                builder.append(TaxiApplication.formatKm(tariff.distanceLimit));
                builder.append(" или ").append(tariff.freeMinutes).append(" мин.");

                builder.append("<br>Стоимость км: ");
                builder.append(String.format("%.2f", tariff.pricePerKm));
                builder.append(" ").append(TaxiApplication.orderState.currencySymbol);

                builder.append("<br>Стоимость мин: ");
                builder.append(String.format("%.2f", tariff.pricePerMinute));
                builder.append(" ").append(TaxiApplication.orderState.currencySymbol);
                break;
        }

        builder.append("<br>");
        builder.append("<br>Таксометр");

        builder.append("<br>Стоимость: ");
        builder.append(state.totalCost);
        builder.append(" ").append(TaxiApplication.orderState.currencySymbol);

        builder.append("<br>Общее время: ");
        builder.append(TaxiApplication.formatTime(state.elapsedTime / 1000L));
        if (tariff.type == 0 ||
                tariff.type == 1 ||
                tariff.type == 3) {
            builder.append("<br>Общее расстояние: ");
            builder.append(TaxiApplication.formatKm(state.totalDistance));
        }

        long paidTime;
        double overKm;
        switch (tariff.type) {
            case 0:
                builder.append("<br>Оплата сверх минималки");

                paidTime = zone.totalTime;
                if (zone == state.getFirstZone())
                    paidTime -= tariff.freeMinutes * 60000;
                builder.append("<br>&nbsp;Время: ");
                builder.append(TaxiApplication.formatTime((paidTime > 0L ? paidTime : 0L) / 1000L));

                builder.append("<br>&nbsp;Расстояние: ");
                builder.append(TaxiApplication.formatKm(zone.accountedDistance));
                break;

            case 1:
                // The billable distance is the total minus distanceLimit: 12.5 km with a limit of
                // 5 gives 7.5; at or below the limit, 0 is shown.
                overKm = state.totalDistance - tariff.distanceLimit;
                builder.append("<br>Оплата сверх минималки: ");
                // Writing !(overKm > 0.0) also turns a NaN into 0.
                builder.append(TaxiApplication.formatKm(!(overKm > 0.0) ? 0.0 : overKm));
                break;

            case 2:
                // Elapsed time minus the free minutes, in milliseconds, clamped at 0 before
                // conversion to seconds.
                paidTime = state.elapsedTime - tariff.freeMinutes * 60000;
                builder.append("<br>Оплата сверх минималки: ");
                builder.append(TaxiApplication.formatTime((paidTime > 0L ? paidTime : 0L) / 1000L));
                break;

            case 3:
                builder.append("<br>Оплата сверх минималки");
                builder.append("<br>&nbsp;Время: ");
                // Type 3 shows the zone's accounted time and distance as they are, with no free
                // allowance subtracted.
                builder.append(TaxiApplication.formatTime(zone.totalTime / 1000L));
                builder.append("<br>&nbsp;Расстояние: ");
                builder.append(TaxiApplication.formatKm(zone.accountedDistance));
                break;
        }

        return builder.toString();
    }

    /**
     * The header uses the first tariff as the main one. Total distance is shown if any tariff has
     * a distance part. Each zone whose zoneIndex lies inside the list then gets its tariff name,
     * the main tariff's type name, and its own prices formatted for the main type.
     */
    private String buildRouteHtml(TripState state, ArrayList<Tariff> list) {

        Tariff mainTariff = list.get(0);

        StringBuilder builder = new StringBuilder();
        if (state.waitClientCost > 0) {
            builder.append("<br>Платное время ожидания: ");
            builder.append(state.waitClientCost);
            builder.append(" ").append(TaxiApplication.orderState.currencySymbol);
        }
        builder.append("<br>Минималка: ");
        builder.append(state.minimumCost);
        builder.append(" ").append(TaxiApplication.orderState.currencySymbol);


        switch (mainTariff.type) {
            case 1:
                builder.append("<br>Включает ");
                builder.append(TaxiApplication.formatKm(mainTariff.distanceLimit));
                break;

            case 2:
                builder.append("<br>Включает ");
                builder.append(mainTariff.freeMinutes).append(" мин");
                break;

            case 0:
            case 3:
                builder.append("<br>Включает ");
                builder.append(TaxiApplication.formatKm(mainTariff.distanceLimit));
                builder.append(" или ").append(mainTariff.freeMinutes).append(" мин");
                break;
        }

        builder.append("<br>Таксометр");

        builder.append("<br>Стоимость: ");
        builder.append(state.totalCost);
        builder.append(" ").append(TaxiApplication.orderState.currencySymbol);

        builder.append("<br>Общее время: ");
        builder.append(TaxiApplication.formatTime(state.elapsedTime / 1000L));

        boolean hasDistance = false;
        for (Tariff tariff : list) {
            if (tariff.type == 0 ||
                    tariff.type == 1 ||
                    tariff.type == 3) {
                hasDistance = true;
            }
        }
        if (hasDistance) {
            builder.append("<br>Общее расстояние: ");
            builder.append(TaxiApplication.formatKm(state.totalDistance));
        }

        builder.append("<br/><br/>");

        // One FareCalculator built from the state and the full list supplies each zone's total
        // through zoneCost.
        FareCalculator fare = new FareCalculator(state, list);
        for (TripState.Zone z : state.zones) {
            // Zones whose index falls outside the tariff list, for example -1, are skipped.
            if (z.zoneIndex < 0 || z.zoneIndex >= list.size()) {
                continue;
            }

            Tariff tariff = list.get(z.zoneIndex);
            builder.append(tariff.name).append("<br/>");

            builder.append("\"").append(mainTariff.getTypeName()).append("\"<br/>")
                    .append("Стоим.: ");

            switch (mainTariff.type) {
                case 1:
                    builder.append(TaxiApplication.formatMoney(tariff.pricePerKm))
                            .append("/км&nbsp;&nbsp;");
                    break;

                case 2:
                    builder.append(TaxiApplication.formatMoney(tariff.pricePerMinute))
                            .append("/мин");
                    break;

                case 0:
                case 3:
                    builder.append(TaxiApplication.formatMoney(tariff.pricePerKm))
                            .append("/км&nbsp;&nbsp;")
                            .append(TaxiApplication.formatMoney(tariff.pricePerMinute))
                            .append("/мин");
                    break;
            }

            double overKm;
            long time;
            // The billable part follows the zone's own tariff type. Only the first zone has its
            // free minutes or distanceLimit subtracted.
            switch (tariff.type) {
                case 0:
                    builder.append("<br>").append("Оплата сверх минималки ");

                    time = z.totalTime;
                    // For a first zone with 5 free minutes and 600000 ms, 300000 ms remain; every
                    // other zone is charged in full.
                    if (z == state.getFirstZone()) time -= tariff.freeMinutes * 60000;

                    builder.append("<br>")
                            .append(TaxiApplication.formatTime((time > 0L ? time : 0L) / 1000L))
                            .append("&nbsp;&nbsp;")
                            .append(TaxiApplication.formatKm(z.accountedDistance));
                    break;

                case 1:
                    overKm = z.totalDistance;
                    if (z == state.getFirstZone()) overKm -= tariff.distanceLimit;
                    builder.append("<br>")
                            .append("Оплата сверх минималки: ")
                            .append(TaxiApplication.formatKm(!(overKm > 0.0) ? 0.0 : overKm));
                    break;

                case 2:
                    time = z.totalTime;
                    if (z == state.getFirstZone()) time -= tariff.freeMinutes * 60000;
                    builder.append("<br>")
                            .append("Оплата сверх минималки: ")
                            .append(TaxiApplication.formatTime((time > 0L ? time : 0L) / 1000L));
                    break;

                case 3:
                    builder.append("<br>").append("Оплата сверх минималки");
                    builder.append("<br>")
                            .append(TaxiApplication.formatTime(z.totalTime / 1000L))
                            .append("&nbsp;&nbsp;")
                            .append(TaxiApplication.formatKm(z.accountedDistance));
                    break;
            }

            builder.append("<br>").append("Итого: ")
                    .append(TaxiApplication.formatMoney(fare.zoneCost(z)));
            builder.append("<br/><br/>");
        }

        return builder.toString();
    }

    /**
     * First run after 100 ms, then every 900 ms. The task runs on the Timer's thread, so it only
     * posts the work to the UI thread.
     */
    public void startRefreshTimer() {
        viewRefreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                postRefresh();
            }
        };

        viewRefreshTimer.schedule(task, 100L, 900L);
    }

    private void postRefresh() {
        // Posting through messageView runs the refresh on the UI thread. The current order's time
        // gets its title row; the next order's time has none.
        messageView.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
                City order = TaxiApplication.orderState.findOrderById(orderId);
                bindTimeView(timeView, timeTitleView, order);

                City nextOrder = TaxiApplication.orderState.getNextOrder(orderId);
                bindTimeView(nextTimeView, null,  nextOrder);
            }
        });
    }

    /**
     * Cancels the timer and clears the field; a second call finds null and only sets it to null
     * again.
     */
    public void stopRefreshTimer() {
        if (viewRefreshTimer != null) {
            viewRefreshTimer.cancel();
        }
        viewRefreshTimer = null;
    }

}
