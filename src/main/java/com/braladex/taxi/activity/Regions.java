/*
 * Main menu of order sections and regions, shown as a single-column list or a multi-column grid
 * according to a column preference. Tapping an entry sets the order filter in
 * TaxiApplication.orderState, marks an update as pending and asks the order manager for orders;
 * when the matching type-9 state response arrives, onDataChanged opens the Orders screen. For drivers
 * with isGdgv and driver status 0, it requests work parameters on resume and every 30 seconds,
 * parses the type-106 reply and shows a panel for planned work and unlimit tariffs.
 */
package com.braladex.taxi.activity;

import app.core.DriverState;
import app.core.RouteData;
import app.core.TaxiApplication;
import app.core.AppLog;
import app.core.StatusNames;
import app.core.Tariff;
import app.core.TaxiOrder;

import app.net.BaseListActivity;
import app.net.OrderFilter;
import app.net.OrderPriorityActivity;

import app.messages.BaseNode;
import app.messages.OrderStateResponse;
import app.messages.TextNode;

import app.xml.XmlUtils;

import app.download.DrawableCache;
import app.download.ThemeColorCache;

import com.braladex.taxi.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

public class Regions extends BaseListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Intent saved in onCreate and consumed by handleNotification on the first type-9 message.
     */
    private Intent launchIntent;
    private OrderListAdapter listAdapter;
    private GridView regionGrid;
    private ListView regionList;
    private View tariffPanel;
    private MaterialButton plannedWorkButton, driverUnlimitButton;
    Timer refreshTimer;
    /**
     * Set by startOrders and cleared on resume and when the first matching type-9 response is
     * handled. An order update therefore opens the Orders screen only after a tap asked for it.
     */
    private boolean updatePending = false;
    /**
     * Column count that the current adapter and layout were built for; setupLayout compares the
     * preference against it.
     */
    private int listColumns = 1;

    /**
     * Gates the tariff panel and is true only after a type-106 reply parsed without error.
     */
    private boolean tariffLoaded = false;
    /**
     * 1 and -1 are the values used when nothing has been loaded, and also when the XML lacks these
     * attributes.
     */
    private int entryTariffStatus = 1;
    private int vipMinHour = -1;

    private void setupLayout() {

        // A preference value that cannot be parsed falls back to one column.
        String layoutString = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_columns), "1");
        int columns = 1;
        try {
            columns = Integer.parseInt(layoutString);
        } catch (Exception e) {
        }

        // Skips rebuilding when nothing changed, so the views, listeners and tariff buttons from
        // the earlier setContentView stay in place across resumes.
        if (listAdapter != null && listColumns == columns) {
            return;
        }

        listColumns = columns;
        listAdapter = new OrderListAdapter(this, columns);
        listAdapter.rebuild();

        // Only the view matching the adapter's compact flag is assigned here. The other field may
        // be null or left over from an older layout, so every later use checks compact first.
        if (listAdapter.compact) {
            setContentView(R.layout.regions_list);
            regionList = (ListView) findViewById(R.id.region_list);
            regionList.setAdapter(listAdapter);
            regionList.setOnItemClickListener(this);
            regionList.setOnItemLongClickListener(this);

        } else {
            setContentView(R.layout.regions_grid);
            regionGrid = (GridView) findViewById(R.id.region_grid);
            regionGrid.setAdapter(listAdapter);
            regionGrid.setNumColumns(columns);
            regionGrid.setOnItemClickListener(this);
            regionGrid.setOnItemLongClickListener(this);
        }

        tariffPanel = findViewById(R.id.tariff_panel);
        tariffPanel.setVisibility(View.GONE);
        plannedWorkButton = (MaterialButton) findViewById(R.id.planned_work_button);
        plannedWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaxiApplication.orderState.pollCount = 0;
                Intent intent = new Intent(Regions.this, PlannedWorkEndActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        driverUnlimitButton = (MaterialButton) findViewById(R.id.driver_unlimit_button);
        driverUnlimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Regions.this, DriverUnlimitAndStartWork.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        bindViews();
    }

    private boolean parseTariffXml(String xml) {
        Element root;
        try {
            root = XmlUtils.parseRootElement(xml);
            if (root == null) return false;
            entryTariffStatus = XmlUtils.getIntAttribute(root, "EntryTariffStatus", 1);
            vipMinHour = XmlUtils.getIntAttribute(root, "VIPMinHour", -1);
            // The option list is cleared before the Unlimit children are added, so each reply
            // replaces the previous options instead of adding to them.
            TaxiApplication.orderState.paymentOptions.clear();
            Element unlimitsElement = XmlUtils.getChild(root, "Unlimits");
            if (unlimitsElement != null) {
                for (Element element : XmlUtils.getChildren(unlimitsElement, "Unlimit")) {
                    // Every Unlimit element needs a Num attribute. A missing or bad one throws,
                    // and the whole parse returns false.
                    int num = XmlUtils.getRequiredIntAttribute(element, "Num");
                    Tariff tariff = Tariff.fromXml(element, num);
                    TaxiApplication.orderState.paymentOptions.add(tariff);
                }
            }

        } catch (Exception e) {
            AppLog.error(this, "Ошибка при разборе xml с параметрами планируемого времени работы");
            return false;
        }
        return true;
    }

    private boolean isItemAvailable(OrderListAdapter.OrderSection orderType) {
        // With no block reason every entry opens. Otherwise only the driver's own preorders and
        // current orders do, and region items, which map to the Region section, are refused.
        if (TaxiApplication.orderState.isBlockReasonEmpty()) {
            return true;
        }
        switch (orderType) {
            case MyPreorder:
            case Current:
                return true;
            default:
                return false;
        }
    }

    // A launch from a proposed-order notification opens the nearby orders once
    private void handleNotification() {
        if (launchIntent == null) return;
        int proposedOrder = launchIntent.getIntExtra("NotificationProposedOrderId", -1);
        // Clearing the intent before acting means a later type-9 message never reopens the nearby
        // orders for the same launch.
        launchIntent = null;
        if (proposedOrder > 0) {
            startOrders(OrderFilter.NearOrders, 0);
        }
    }

    private void resetTariffState() {
        // Returns to the not-loaded state, which hides the tariff panel until a new type-106 reply
        // arrives.
        tariffLoaded = false;
        entryTariffStatus = 1;
        vipMinHour = -1;
        TaxiApplication.orderState.paymentOptions.clear();
    }

    private void periodicCheck() {
        // Runs on the Timer's thread, not the UI thread; it only sends a request and touches no
        // views.
        DriverState driverState = TaxiApplication.orderState;
        if (driverState.isGdgv && driverState.driverStatus == 0) {
            TaxiApplication.orderManager.requestWorkParams();
        }
    }

    public static void start(Context context) {
        TaxiApplication.orderState.resetToAllOrders();
        Intent intent = new Intent(context, Regions.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance is brought to the front and the
        // activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void openCurrentOrder() {
        Class<?> ordersScreen = TaxiApplication.getCurrentOrdersClass();
        // Opens whatever class TaxiApplication.getCurrentOrdersClass returns, reusing the instance if
        // it is already on top of the stack.
        Intent intent = new Intent(this, ordersScreen);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void updateTariffPanel(boolean isDownloaded) {
        DriverState driverState = TaxiApplication.orderState;
        // When isDownloaded is false, only the panel's visibility is updated and the texts and
        // icons from the last parsed reply are kept; when true, they are rewritten as well.
        if (driverState.isGdgv && driverState.driverStatus == 0 && tariffLoaded) {
            tariffPanel.setVisibility(View.VISIBLE);
            if (!isDownloaded) return;
            // A status above 1 puts the entry status name into the button text by replacing STATUS
            // in the string resource. Statuses 2 to 4 also get their own tinted icon, while any
            // other value keeps the previous icon.
            if (entryTariffStatus > 1) {
                String text = getString(R.string.planned_work_status).replace("STATUS", StatusNames.getName(entryTariffStatus));
                plannedWorkButton.setText(Html.fromHtml(text));
                switch (entryTariffStatus) {
                    case 2:
                        plannedWorkButton.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_entry_status_2, ThemeColorCache.getCachedThemeColor(R.color.entry_status_2)));
                        break;
                    case 3:
                        plannedWorkButton.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_entry_status_3, ThemeColorCache.getCachedThemeColor(R.color.entry_status_3)));
                        break;
                    case 4:
                        plannedWorkButton.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_entry_status_4, ThemeColorCache.getCachedThemeColor(R.color.entry_status_4)));
                        break;
                }
                driverUnlimitButton.setVisibility(View.GONE);
            } else {

                // With no VIP hour, meaning -1 or any negative value, the plain text is shown with
                // no icon.
                if (vipMinHour < 0) {
                    plannedWorkButton.setText(R.string.planned_work);
                    plannedWorkButton.setIcon(null);
                } else {
                    plannedWorkButton.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_entry_status_2, ThemeColorCache.getCachedThemeColor(R.color.entry_status_2)));
                    plannedWorkButton.setText(getString(R.string.planned_work_vip));
                }

                driverUnlimitButton.setText(Html.fromHtml(getString(R.string.driver_unlimit)));
                // The unlimit button appears only when the last reply listed at least one Unlimit
                // option.
                driverUnlimitButton.setVisibility(TaxiApplication.orderState.paymentOptions.size() > 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            tariffPanel.setVisibility(View.GONE);
        }
    }

    private void refreshViews() {
        // Rebuilds the adapter data, then forces the visible rows of whichever view is in use to
        // redraw.
        listAdapter.rebuild();
        if (listAdapter.compact) {
            regionList.invalidateViews();
        } else {
            regionGrid.invalidateViews();
        }
    }

    @Override
    public void fillOptionsMenu(Menu menu) {
        super.fillOptionsMenu(menu);
        DriverState driverState = TaxiApplication.orderState;
        if (driverState.isGdgv && driverState.passDeclarations) {
            // Menu id 12 matches the create-order case in onOptionsItemSelected, id 10 the subarea
            // statistics case and id 13 the region priority.
            menu.add(0, 12, 3, "Создать заказ");
        }
        if (TaxiApplication.orderState.showSubareaDrivers) {
            menu.add(0, 10, 0, "Водители в стоянках");
        }
        menu.add(0, 13, 4, "Приоритет районов");
    }

    @Override
    public void onDataChanged(BaseNode response) {
        super.onDataChanged(response);
        switch (response.type) {
            case 9:
                // The views and panel visibility refresh on every order state update. Orders opens
                // only when the response's filterOrdinal equals the current filter's ordinal and a
                // tap started the update. For example, tapping Near sets the filter to NearOrders
                // and sets updatePending; the reply whose filterOrdinal is NearOrders.ordinal()
                // opens Orders once and clears the flag, so later updates leave this screen in
                // place.
                refreshViews();
                updateTariffPanel(false);
                handleNotification();
                OrderStateResponse orderStateResponse = (OrderStateResponse) response;
                if (TaxiApplication.orderState.orderFilter.ordinal() != orderStateResponse.filterOrdinal) return;
                if (!updatePending) return;
                updatePending = false;
                switch (TaxiApplication.orderState.orderFilter) {
                    // My preorders open only when there is at least one. All orders open whenever
                    // a list exists, even an empty one. The remaining filters always open.
                    case MyPreorders:
                        if (TaxiApplication.orderState.orderList != null && TaxiApplication.orderState.orderList.size() > 0) {
                            startActivity(new Intent(this, Orders.class));
                        }
                        break;
                    case AllOrders:
                        if (TaxiApplication.orderState.orderList != null) {
                            startActivity(new Intent(this, Orders.class));
                        }
                        break;
                    case NearOrders:
                    case Preorders:
                    case InterurbanOrders:
                    case RegionOrders:
                    case DriverFreeOrders:
                    case NotInitOrders:
                        startActivity(new Intent(this, Orders.class));
                        break;
                }
                break;
            case 5:
                refreshViews();
                break;
            case 1:
                // Drops the loaded tariff data and asks again, but only for drivers who would see
                // the panel.
                DriverState driverState = TaxiApplication.orderState;
                if (driverState.isGdgv && driverState.driverStatus == 0) {
                    resetTariffState();
                    updateTariffPanel(false);
                    TaxiApplication.orderManager.requestWorkParams();
                }
                break;
            case 72:
                // A fresh TaxiOrder is placed in editedOrder before OrderPhoneEdit is launched.
                TaxiApplication.orderState.editedOrder = new TaxiOrder();
                OrderPhoneEdit.launch(this, false);
                break;
            case 106:
                // A failed parse sets tariffLoaded to false, which hides the panel.
                tariffLoaded = parseTariffXml(((TextNode) response).text);
                updateTariffPanel(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to PermissionListActivity and closes this screen instead of returning to the
        // previous one.
        PermissionListActivity.start(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are resolved through whichever view is in use, chosen by the adapter's compact
        // flag.
        AbsListView listView = listAdapter.compact ? regionList : regionGrid;
        Object item = listView.getItemAtPosition(position);
        boolean isRegion = item instanceof RouteData;
        // Items are either RouteData regions or OrderSection values; any other type would fail the
        // cast.
        OrderListAdapter.OrderSection groupType = isRegion ? OrderListAdapter.OrderSection.Region : (OrderListAdapter.OrderSection) item;
        if (!isItemAvailable(groupType)) {
            TaxiApplication.showMessage(TaxiApplication.orderState.blockReason);
            return;
        }
        if (isRegion) {
            RouteData subArea = ((RouteData) item);
            startOrders(OrderFilter.RegionOrders, subArea.routeId);
        } else {
            // Section entries clear selectedGroup, which a long press on a region sets.
            TaxiApplication.orderState.selectedGroup = null;
            switch ((OrderListAdapter.OrderSection) item) {
                case Current:
                    // With exactly one driver order the navigator class opens directly; with none
                    // or several, the settings class opens.
                    if (TaxiApplication.orderState.driverOrders.size() == 1) {
                        startActivity(new Intent(this, TaxiApplication.getCurrentOrderClass()));
                    } else {
                        openCurrentOrder();
                    }
                    break;
                case Free:
                    startOrders(OrderFilter.DriverFreeOrders, 0);
                    break;
                case All:
                    startOrders(OrderFilter.AllOrders, 0);
                    break;
                case Near:
                    startOrders(OrderFilter.NearOrders, 0);
                    break;
                case Preorder:
                    startOrders(OrderFilter.Preorders, 0);
                    break;
                case Interurban:
                    startOrders(OrderFilter.InterurbanOrders, 0);
                    break;
                case MyPreorder:
                    startOrders(OrderFilter.MyPreorders, 0);
                    break;
                case NotInit:
                    startOrders(OrderFilter.NotInitOrders, 0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AbsListView listView = listAdapter.compact ? regionList : regionGrid;
        Object item = listView.getItemAtPosition(position);
        // Only regions with at least one stop open Subregions. Returning true consumes the long
        // press in every case, so no click follows it.
        if (item instanceof RouteData) {
            TaxiApplication.orderState.selectedGroup = ((RouteData) item);
            int childNum = TaxiApplication.orderState.selectedGroup.stops.size();
            if (childNum > 0) {
                startActivity(new Intent(Regions.this, Subregions.class));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                startActivity(new Intent(this, DriversAtSubareasStatistics.class));
                break;
            case 12:
                TaxiApplication.orderManager.createOrder();
                break;
            case 13:
                openActivity(OrderPriorityActivity.class);
                break;
        }
        // The superclass still receives every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The timer is cancelled and dropped on pause so no periodic request runs while the screen
        // is hidden; onResume creates a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the pending flag and resetting the filter keeps an order update from before the
        // pause from opening Orders.
        updatePending = false;
        TaxiApplication.orderState.resetToAllOrders();
        setupLayout();
        // Tariff state is reset on every resume, so the panel stays hidden until a fresh type-106
        // reply is parsed.
        resetTariffState();
        updateTariffPanel(false);
        refreshViews();
        DriverState driverState = TaxiApplication.orderState;
        if (driverState.isGdgv) {
            if (driverState.driverStatus == 0) {
                TaxiApplication.orderManager.requestWorkParams();
            }
            // Re-request the work parameters every 30 seconds while visible
            refreshTimer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    periodicCheck();
                }
            };
            // The first run has zero delay, then it repeats every 30000 ms until onPause cancels
            // the timer.
            refreshTimer.schedule(task, 0, 30000);
        }
        if (TaxiApplication.initialized) {
            // Clearing the flag first limits the orders update and the modeIndex reset to a single
            // resume after the flag is set.
            TaxiApplication.initialized = false;
            TaxiApplication.orderManager.sendStatus(false);
            TaxiApplication.modeIndex = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void startOrders(OrderFilter orderType, int regionId) {
        // The flag must be set before the request so the type-9 reply that follows can open
        // Orders.
        updatePending = true;
        AppLog.debug(this, String.format("StartUpdate orderType=%s, regionId=%d", orderType.name(), regionId));
        DriverState driverState = TaxiApplication.orderState;
        // Non-region entries pass 0 as the region id.
        driverState.setOrderFilter(orderType, driverState.findGroupById(regionId));
        TaxiApplication.orderManager.sendStatus(false);
    }
}
