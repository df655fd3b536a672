/*
 * Shows the order that TaxiApplication.orderState holds as current, keeps its views up to date,
 * and lets the driver act on it. refreshOrderView reads that order and passes it to helpers that
 * each set the text and visibility of their own views. It runs from onCreate and whenever visit
 * receives a node of type 9. While the screen is resumed, a Timer ticks every second on a
 * background thread, and postTimeUpdate moves each tick onto the UI thread to redraw only the
 * time. Whenever the current order is found to be null, the screen closes through onBackPressed.
 * The comment view's context menu copies its text or dials phone numbers parsed from it, and keeps
 * them in phoneNumbers for onContextItemSelected.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;

import app.download.DrawableCache;
import app.download.PhoneParser;
import app.download.ThemeColorCache;

import app.messages.BaseNode;

import com.braladex.taxi.R;

import app.util.Dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReviewOrder extends TaxiBaseActivity {

    TextView statusText;
    TextView addressText;
    TextView addressLabel;
    TextView fromText;
    TextView fromLabel;
    TextView timeText;
    TextView timeCaption;
    TextView clientName;
    TextView clientLabel;
    TextView commentText;
    TextView commentLabel;
    TextView detailsText;
    TextView commissionText;
    TextView bonusText;
    TextView bonusLabel;
    MaterialButton actionButton;
    ImageView urgentIcon;
    ImageView paymentIcon;
    ImageView bonusIcon;

    /**
     * Created in startRefreshTimer from onResume, and cancelled and nulled in stopRefreshTimer
     * from onPause, so there are ticks only while the screen is in the foreground.
     */
    Timer timeUpdateTimer;

    /**
     * Filled by onCreateContextMenu; the menu item with id i + 1 dials the number at index i.
     */
    ArrayList<String> phoneNumbers = new ArrayList<String>();
    /**
     * Set when a number is picked from the context menu, and reset to null each time that menu is
     * built.
     */
    String selectedPhone = null;

    /**
     * Returns silently when the CALL_PHONE permission is missing or no number is selected.
     * ACTION_CALL dials at once rather than opening the dialer, which is why the permission is
     * needed.
     */
    private void callSelectedPhone()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            return;

        if (TextUtils.isEmpty(selectedPhone))
            return;

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + selectedPhone));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    /**
     * Runs on the Timer thread, so the work is posted to timeText to run on the UI thread, where
     * views may be changed. The order is read again at run time, and the screen closes if it has
     * gone.
     */
    private void postTimeUpdate()
    {
        timeText.post(new Runnable() {
            @Override
            public void run() {
                City city = TaxiApplication.orderState.getCurrentOrder();
                if (city == null)
                {
                    onBackPressed();
                    return;
                }

                updateTimeVisibility(city);
            }
        });
    }

    /**
     * Dials the current order's clientPhone field as a tel: number, and is reached from visit on a
     * type 9 node's sibling type 36. The try block also catches the NullPointerException a missing
     * order would raise, and logs it instead of crashing.
     */
    private void callClient()
    {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                return;

            City city = TaxiApplication.orderState.getCurrentOrder();

            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + city.clientPhone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
        catch (Exception exp)
        {
            Dialogs.logException(exp);
        }
    }

    /**
     * Wraps the text in a SpannableString with no spans; baseColor has no effect on the result.
     */
    private SpannableString makeSpannable(String text, int baseColor)
    {
        return new SpannableString(text);
    }

    private void openInterval()
    {
        Interval.start(this, true);
    }

    /**
     * Resets orderState.pollCount before opening PlannedWorkEndActivity. FLAG_ACTIVITY_NO_HISTORY
     * keeps that activity off the back stack once the user leaves it.
     */
    private void openPlannedWorkEnd()
    {
        TaxiApplication.orderState.pollCount = 0;

        Intent intent = new Intent(this, PlannedWorkEndActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Starts this screen from any activity. The order it shows is whatever orderState holds as
     * current; nothing is passed in the intent.
     */
    public static void openReviewOrder(Activity activity)
    {
        Intent intent = new Intent(activity, ReviewOrder.class);
        activity.startActivity(intent);
    }

    MenuItem fromMenuItem;
    MenuItem toMenuItem;
    MenuItem callMenuItem;
    /**
     * Option menu item ids. Being constant variables, they also serve as case labels in
     * onOptionsItemSelected.
     */
    private final int menuFromId = 0;
    private final int menuToId = 1;
    private final int menuCallId = 2;

    /**
     * On null, hides the label and the text. Otherwise it only sets the text and leaves visibility
     * alone, so a view hidden earlier by a null stays hidden.
     */
    private void showAddress(City city)
    {
        if (city == null)
        {
            addressLabel.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            addressText.setText("");
            return;
        }

        addressText.setText(makeSpannable(city.getStartPointText(), city.rideClass));
    }

    private void updateActionButton(City city)
    {
        // The button shows only for serviceType 14 or 0, the same pair the click handler checks
        // again before acting.
        if (city != null && (city.serviceType == 14 || city.serviceType == 0)) {
            actionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the magnitude of toSecondsLeft with 7200 seconds (two hours), both past and future.
     * For example, -8000 gives 8000 > 7200, so the fixed request time is shown; 3000 shows a
     * colored countdown instead.
     */
    private void updateTimeLeft(City city)
    {
        if (city == null) return;

        if (Math.abs(TaxiApplication.orderState.toSecondsLeft(city.createTime)) > 3600 * 2)
        {
            timeCaption.setText("Время");
            timeText.setText(city.getRequestTime());
        }
        else {
            timeCaption.setText("Осталось");
            timeText.setText(TaxiApplication.formatColoredTime(TaxiApplication.orderState.toSecondsLeft(city.createTime)));
        }
    }


    /**
     * A null order only clears the text. A cancelled order hides both the value and the label.
     * Otherwise both are made visible again before being filled, undoing an earlier hide.
     */
    private void updateTimeVisibility(City city)
    {
        if (city == null)
        {
            timeText.setText("");
            return;
        }

        if (city.isCancelled)
        {
            timeText.setVisibility(View.GONE);
            timeCaption.setVisibility(View.GONE);
            return;
        }

        timeText.setVisibility(View.VISIBLE);
        timeCaption.setVisibility(View.VISIBLE);
        updateTimeLeft(city);
    }

    private void updateStatus(City city)
    {
        if (city == null)
        {
            statusText.setText("Неизвестно");
        }
        else
        {

            // serviceType 14 has its own label ahead of the isCancelled check, so a cancelled
            // type-14 order still shows that label.
            if (city.serviceType == 14) {
                statusText.setText("Необработанный");
            } else {
                statusText.setText(city.isCancelled ? "Новый заказ" : "Предварительный заказ");
            }
        }
    }

    /**
     * Each branch sets every view it owns to VISIBLE or GONE, replacing the INVISIBLE set in
     * onCreate. The bonus row depends on the price block: it can only appear when isPriceVisible
     * is true.
     */
    private void updateDetails(City city)
    {
        if (city == null) {
            fromLabel.setVisibility(View.GONE);
            fromText.setVisibility(View.GONE);

            clientLabel.setVisibility(View.GONE);
            clientName.setVisibility(View.GONE);
            bonusIcon.setVisibility(View.GONE);

            bonusLabel.setVisibility(View.GONE);
            bonusText.setVisibility(View.GONE);
        }
        else
        {
            if (city.isPriceVisible())
            {
                clientLabel.setVisibility(View.VISIBLE);
                clientName.setVisibility(View.VISIBLE);
                clientName.setText(city.getPriceLabel()+city.getStopsSummary());

                // The bonus row appears only for a positive discount. For example, 15 is
                // shown as "15 " followed by orderState.currencySymbol; zero or negative hides the
                // row and clears it.
                if (city.discount > 0) {
                    bonusIcon.setVisibility(View.VISIBLE);

                    bonusLabel.setVisibility(View.VISIBLE);
                    bonusText.setVisibility(View.VISIBLE);
                    bonusText.setText(Integer.toString(city.discount) + " " + TaxiApplication.orderState.currencySymbol);
                }
                else
                {
                    bonusIcon.setVisibility(View.GONE);

                    bonusLabel.setVisibility(View.GONE);
                    bonusText.setVisibility(View.GONE);
                    bonusText.setText("");
                }
            }
            else
            {
                clientLabel.setVisibility(View.GONE);
                clientName.setVisibility(View.GONE);
                clientName.setText("");
                bonusIcon.setVisibility(View.GONE);

                bonusLabel.setVisibility(View.GONE);
                bonusText.setVisibility(View.GONE);
                bonusText.setText("");
            }

            if (city.hasExtraStops())
            {
                fromLabel.setVisibility(View.VISIBLE);
                fromText.setVisibility(View.VISIBLE);
                fromText.setText(makeSpannable(city.getExtraPointsText(), city.sortKey));
            }
            else
            {
                fromLabel.setVisibility(View.GONE);
                fromText.setVisibility(View.GONE);
                fromText.setText("");
            }


            // The comment and its label show only when isValidForSubmit is true. refreshOrderView
            // sets them again after this call with the same rule.
            boolean valid = city.isValidForSubmit();

            commentText.setText(city.getFormattedTitle());
            commentText.setVisibility(!valid ? View.GONE : View.VISIBLE);
            // The label copies the text's visibility, so the two always appear or vanish together.
            commentLabel.setVisibility(commentText.getVisibility());
        }
    }

    /**
     * Called from onCreate after every view is found, and again on type 9 nodes. A null order
     * closes the screen before any view is touched.
     */
    private void refreshOrderView()
    {
        City city = TaxiApplication.orderState.getCurrentOrder();

        if (city == null)
        {
            onBackPressed();
            return;
        }

        // charges
        if (city.transferCount == 0)
        {
            // A transferCount of 0 hides the commission line. For example, 50 shows as the
            // commission label with 50 and orderState.currencySymbol.
            commissionText.setVisibility(View.GONE);
        }
        else {
            commissionText.setVisibility(View.VISIBLE);
            commissionText.setText(String.format("Комиссия %d %s", city.transferCount, TaxiApplication.orderState.currencySymbol));
        }

        // action button
        updateActionButton(city);

        // address
        showAddress(city);

        // status
        updateStatus(city);

        // from
        updateDetails(city);


        // time
        updateTimeVisibility(city);

        // comment
        commentText.setVisibility(!city.isValidForSubmit() ? View.GONE : View.VISIBLE);
        // The text is refreshed only while visible; a hidden comment keeps its earlier text.
        if (commentText.getVisibility() == View.VISIBLE)
            commentText.setText(city.getFormattedTitle());
        commentLabel.setVisibility(commentText.getVisibility());

        TaxiBaseActivity.showDistance(detailsText, city);

        // Any nonzero discount, positive or negative, shows urgentIcon.
        urgentIcon.setVisibility(city.discount != 0 ? View.VISIBLE : View.GONE);

        // An empty or null tariffCode hides the payment icon. Otherwise the icon is taken from the
        // order through getTariffDrawable.
        if (TextUtils.isEmpty(city.tariffCode)) {
            paymentIcon.setVisibility(View.GONE);
        } else {
            paymentIcon.setVisibility(View.VISIBLE);
            paymentIcon.setImageDrawable(city.getTariffDrawable(this));
        }
    }

    /**
     * Lets the base class handle the node first, then ignores every node while there is no current
     * order.
     */
    @Override
    public void visit(BaseNode node)
    {
        super.visit(node);

        City city = TaxiApplication.orderState.getCurrentOrder();
        if (city == null)
            return;

        switch (node.type)
        {
            case 9:
            {
                refreshOrderView();
            }
            break;
            case 36:
                callClient();
                break;
            case 11:
            {
                // A cancelled order leaves the screen open and sends nothing.
                if (city.isCancelled)
                    return;

                // For a type 11 node, sends status true, shows a toast, opens Regions and closes
                // this screen, in that order.
                TaxiApplication.orderManager.sendStatus(true);
                TaxiApplication.showToast("Предварительный заказ взят на исполнение");
                Regions.start(this);
                finish();
            }
            break;
        }
    }

    /**
     * All views must be found before refreshOrderView at the end, because it writes to every one
     * of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load view
        setContentView(R.layout.activity_review_order);

        // location
        statusText = (TextView) findViewById(R.id.statusText);
        addressLabel = (TextView)findViewById(R.id.addressLabel);
        addressText = (TextView) findViewById(R.id.addressText);
        fromLabel = (TextView) findViewById(R.id.fromLabel);
        fromText = (TextView) findViewById(R.id.fromText);

        clientLabel = (TextView)findViewById(R.id.clientLabel);
        clientName = (TextView)findViewById(R.id.client_name_value);

        commissionText = (TextView)findViewById(R.id.priceText);
        bonusLabel = (TextView)findViewById(R.id.bonusLabel);
        bonusText = (TextView)findViewById(R.id.bonusText);

        // These start INVISIBLE, taking up space, until updateDetails sets them to VISIBLE or
        // GONE.
        clientLabel.setVisibility(View.INVISIBLE);
        clientName.setVisibility(View.INVISIBLE);
        bonusLabel.setVisibility(View.INVISIBLE);
        bonusText.setVisibility(View.INVISIBLE);

        // comment
        commentLabel = (TextView) findViewById(R.id.commentLabel);
        commentText = (TextView) findViewById(R.id.commentText);
        // Makes a long press on the comment call onCreateContextMenu with this view.
        registerForContextMenu(commentText);

        // time
        timeCaption = (TextView) findViewById(R.id.timeText2);
        timeText = (TextView) findViewById(R.id.timeText);

        // button
        actionButton = (MaterialButton) findViewById(R.id.takeButton);

        // details
        detailsText = (TextView) findViewById(R.id.statusText2);

        urgentIcon = (ImageView)findViewById(R.id.urgentIcon);
        // Both icons are tinted once here with cached theme colors; later refreshes only change
        // their visibility.
        urgentIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.done, ThemeColorCache.getCachedThemeColor(R.attr.accent)));
        urgentIcon.setVisibility(View.GONE);

        paymentIcon = (ImageView)findViewById(R.id.paymentIcon);

        bonusIcon = (ImageView)findViewById(R.id.bonusIcon);
        bonusIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.bonus, ThemeColorCache.getCachedThemeColor(R.attr.bonus)));
        bonusIcon.setVisibility(View.GONE);

        actionButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the order again at click time, because it may have changed since
                        // the button was last shown. If it has gone, or its serviceType is no
                        // longer 0 or 14, the screen closes.
                        City city = TaxiApplication.orderState.getCurrentOrder();
                        if (city == null || !(city.serviceType == 0 || city.serviceType == 14))
                        {
                            onBackPressed();
                            return;
                        }

                        // A live order gets sendBid(city, 0, false). A cancelled one opens
                        // PlannedWorkEnd when isGdgv is set and driverStatus is 0, and Interval in
                        // every other case.
                        if (!city.isCancelled) {
                            TaxiApplication.orderManager.sendBid(city, 0, false);
                        }
                        else
                        {
                            if (TaxiApplication.orderState.isGdgv && TaxiApplication.orderState.driverStatus == 0)
                                openPlannedWorkEnd();
                            else
                                openInterval();
                        }
                    }
                }

        );

        refreshOrderView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        City city = TaxiApplication.orderState.getCurrentOrder();
        if (city == null)
        {
            return super.onCreateOptionsMenu(menu);
        }

        // hasTo needs both a destination and extra stops. hasPhone needs isSelected, serviceType 1
        // or 11, the callClientPreliminary setting and a non-empty clientPhone.
        boolean hasFrom = !city.getStartPoint().isInvalid();
        boolean hasTo = !city.getDestinationPoint().isInvalid() && city.hasExtraStops();
        boolean hasPhone = city.isSelected &&
                (city.serviceType == 1 || city.serviceType == 11) && TaxiApplication.orderState.callClientPreliminary && !TextUtils.isEmpty(city.clientPhone);

        // If none of the three applies, no items are added at all.
        if (!hasFrom && !hasTo && !hasPhone)
        {
            return super.onCreateOptionsMenu(menu);
        }

        Menu m = super.setupOptionsMenu(menu);

        // All three items are always added together, and those that don't apply are hidden, so
        // their ids always exist in the menu.
        fromMenuItem = m.add(0, menuFromId, 0, "Обзор \"Откуда\"");
        toMenuItem = m.add(0, menuToId, 0, "Обзор \"Куда\"");
        callMenuItem = m.add(0, menuCallId, 0, "Позвонить клиенту");

        fromMenuItem.setVisible(hasFrom);
        toMenuItem.setVisible(hasTo);
        callMenuItem.setVisible(hasPhone);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the comment view gets a menu, and only when it holds text.
        if (v.getId() != R.id.commentText)
            return;

        String text = commentText.getText().toString();
        if (TextUtils.isEmpty(text))
            return;

        menu.add(0, 0, 0, "Скопировать текст");

        // Item 0 copies the text; each parsed number gets id i + 1. For example, two numbers get
        // ids 1 and 2, which map back to indexes 0 and 1.
        phoneNumbers = PhoneParser.extractPhoneNumbers(text);

        for (int i = 0; i < phoneNumbers.size(); i++)
            menu.add(0, i + 1, 0, String.format("Позвонить %s", phoneNumbers.get(i)));

        selectedPhone = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the comment to the clipboard with an empty label, and only if the text is
        // non-empty at selection time.
        if (item.getItemId() == 0)
        {
            String orderText = commentText.getText().toString();
            if (!TextUtils.isEmpty(orderText)) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", orderText);
                clipboard.setPrimaryClip(clip);
            }
        }
        else {
            int index = item.getItemId() - 1;
            // Ids outside 1..size do not belong to this menu, so they go straight to the
            // superclass.
            if (index < 0 || index >= phoneNumbers.size())
                return super.onContextItemSelected(item);

            selectedPhone = phoneNumbers.get(index);

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE);

            // Without permission, the message's callback asks for CALL_PHONE with request code 6;
            // onRequestPermissionsResult dials once it is granted.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                callSelectedPhone();
            else
                Dialogs.showMessage(this, "Разрешение", "Для звонка клиенту программе требуется разрешение на звонки.", new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(ReviewOrder.this, new String[]{Manifest.permission.CALL_PHONE},
                                6);

                    }
                });
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        City city = TaxiApplication.orderState.getCurrentOrder();

        if (city == null)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            // Both items open ShowAddress.openAddress; the boolean is true for the "from" point
            // and false for the destination.
            case menuFromId:
            case menuToId:
                ShowAddress.openAddress(this, city, item.getItemId() == menuFromId);
                break;
            case menuCallId:
                if (TextUtils.isEmpty(city.clientPhone))
                    break;

                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE);
                // With permission, sends sendCancelReason for the order's id. Without it, asks for
                // CALL_PHONE with request code 4, and onRequestPermissionsResult sends the same
                // request once it is granted.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    TaxiApplication.orderManager.sendCancelReason(city.id);
                } else {
                    Dialogs.showMessage(this, "Разрешение", "Для звонка клиенту программе требуется разрешение на звонки.", new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(ReviewOrder.this, new String[]{Manifest.permission.CALL_PHONE},
                                    4);
                        }
                    });
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Code 6 dials the number picked from the comment, and callSelectedPhone checks the
        // permission itself. Only codes 4 and 6 are handled here; every other code is passed to
        // the superclass.
        if (requestCode == 6)
        {
            callSelectedPhone();
            return;
        }
        if (requestCode != 4)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        City city = TaxiApplication.orderState.getCurrentOrder();

        // Sends only if the first result is a grant and an order is still current when the answer
        // arrives; an interrupted request brings no results.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && city != null) {
            TaxiApplication.orderManager.sendCancelReason(city.id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        City city= TaxiApplication.orderState.getCurrentOrder();

        // onBackPressed does not end this method, so the timer still starts. Each tick then checks
        // for the missing order again in postTimeUpdate.
        if (city == null)
        {
            onBackPressed();
        }

        startRefreshTimer();
    }

    /**
     * The first tick comes after 100 ms, then one every 1000 ms. Each call makes a new Timer and
     * overwrites the field, so calls must pair with stopRefreshTimer, or an older Timer would keep
     * running without a reference.
     */
    public void startRefreshTimer() {
        this.timeUpdateTimer = new Timer();

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                postTimeUpdate();
            }
        };

        this.timeUpdateTimer.schedule(refreshTask, 100, 1000);
    }

    /**
     * cancel stops future ticks. Nulling the field makes a repeated stop do nothing.
     */
    public void stopRefreshTimer() {
        if (this.timeUpdateTimer != null)
            this.timeUpdateTimer.cancel();
        this.timeUpdateTimer = null;
    }
}
