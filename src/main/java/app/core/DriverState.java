/*
 * Keeps the driver app's session state in public fields, fills them from server messages, and
 * derives status text, labels and order lookups from them. visit routes each message by its
 * numeric type. Most types copy values into fields, and the settings reply (1) and login reply (2)
 * set many flags at once. The order-state reply (9) goes through applyOrderState, which applies
 * chat changes, counters, stand counts, the visible order list, the driver's own orders, notices,
 * tracker refresh and queue announcements, in that order, with later steps reading what earlier
 * ones wrote. The class calls the static services on TaxiApplication and reads
 * TaxiApplication.orderState for version checks and the preliminary-order maximum. Phone and
 * server clocks are related through serverTimeDelta, and reset returns the per-session fields to
 * their defaults.
 */
package app.core;

import android.text.TextUtils;

import app.util.AddressFormat;
import app.util.Dialogs;
import app.messages.BalanceHistoryResponse;
import app.messages.BaseNode;
import app.messages.TripInfoResponse;
import app.messages.CarrierListResponse;
import app.messages.NodeVisitor;
import app.messages.ObjectNode;
import app.messages.OrderStateResponse;
import app.messages.TariffInfoResponse;
import app.messages.SegmentListResponse;
import app.messages.SessionResponse;
import app.messages.BalanceResponse;
import app.messages.StringFieldResponse;
import app.messages.StringListResponse;
import app.messages.StreetListResponse;
import app.messages.TemplateResponse;
import app.messages.TextResponse;
import app.net.OrderFilter;
import com.braladex.taxi.R;
import kotlin.Pair;
import app.xml.XmlUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Driver state kept up to date from server messages
 */
public class DriverState implements NodeVisitor
{
	public String serverName = null;
	public String serverBuild = null;
	/** The minimum app version the server asks for (reply 25). */
	public String tariffName = null;
	public boolean offlineMode = false;
	public int stateCode = 0;
	public boolean askPlannedWorkEnd = false;
	public String dispatcherPhone = null;
	public boolean showDriversCount = true;
	public boolean driverCanSetCost = false;
	public int showCost = 0;
	public int showToAddress = 0;
	public int showComment = 0;

	public static final String[] bashWordForms = new String[]{"Баш", "Баша", "Башей"};
	public static final String[] orderWordForms = new String[]{"заказ", "заказа", "заказов"};

	public Vector<RouteData> serviceGroups = null;
    public Vector<OrderEvent> notices = null;
	public int driverStatus = 0; //0 - not working, 1 - working, 2 - on break
	public int tariffStatus = 0; //Standard, VIP, premium, unlimited
	public int standId = 0;
	/**
	 * Integer.MIN_VALUE marks a balance not yet received, and buildStatusText leaves the balance
	 * out while it holds that value. bonusAmount starts at the same value, which is negative, so
	 * buildStatusText skips it too.
	 */
	public int balance = Integer.MIN_VALUE;		//Account balance
	public int bonusAmount = Integer.MIN_VALUE;
	public int minAmount = Integer.MIN_VALUE;
	public String driverCode = null;
	public int orderStage = 0, orderPhase = 0;
	public int messageCount = 0, interurbanCount = 0, preorderCount = 0, allOrderCount = 0, myPreorderCount = 0, nearOrderCount = 0, unprocessedCount = 0, sectorId = 0;
	/**
	 * applyOrderState overwrites this with every order-state message, including -1. A -1 is stored
	 * silently, so a later positive position counts as a change and is spoken.
	 */
	public int queuePosition = -1; //Position in the queue
	public String blockReason;
	public ArrayList<City> orderList = new ArrayList < City > ();
	public boolean needsRefresh = false;
	public ArrayList < City > driverOrders = new ArrayList < City > (); //Orders of the driver
	public PhotoReport photoReport = null;
	public City lastOrder = null;
	public int lastOrderId = -1;
	public int lastOrderHash = -1;
	/**
	 * setCurrentOrder fills this pair when the current order is cleared. The second field holds
	 * the order's status, not a hash. reset sets the id back to -1, which no real order id
	 * matches.
	 */
	public int lastOrderIdSaved = -1;
	public int lastOrderHashSaved = -1;
	public City cachedOrder = null;

	public int newestMessageId;
	public boolean isSynced = false;
	/**
	 * Holds the client_wait_time value from the settings reply, or 0 when absent.
	 */
	public int applySettingsResponse = 0;
	int queuedCount = 0;
	public int queuePos = 0;
	public int loginFlags = 0;
	public boolean refreshPending = false;
	public boolean loginCompleted = false;
	public boolean isStarted = false;
	private boolean paused = false;
	/**
	 * Filled only through addNotice, which keeps at most one notice per orderId; reset empties it.
	 */
	public ArrayList<OrderEvent> pendingNotices = new ArrayList<OrderEvent>();
	public boolean settingsLoaded = false;
	public Vector<OrderEvent> alerts = null;
    public long serverTimeDelta = 0; //PhoneTime - ServerTime
	public int proposeTimeout = 30;
	public RideTariff unlimitParams;

	public int[] intervalMinutes = null;
	public int[] assignIntervals = null;
	public int[] selectedIds = new int[0];
    public CityEntry acquiringOrder;
    public List<CityItem> tariffGroups;
    public String[] declTemplates = null;
	public boolean isGdgv = false;
	public boolean passDeclarations = false;
	public boolean canRefuseExecuting = false;
	public boolean canRefuseDecl;
	public List<RefuseReason> refuseReasons = new ArrayList<RefuseReason>();
    public int cashRegisterType = 0;
	public boolean showSubareaDrivers = false;
	public boolean enableDriverMonitoring = false;
    public int qrCodeKind = 0;
    public boolean showInterurbanOrders = true;
    public boolean newOrderSound = true;
    public boolean closePageOnExit;
	public int serverUnreadCount;
	public int lastRemovedMessageId;
	public int initialMessageId;

	/**
	 * One refusal choice, parsed from an R element by parseRefuseReasons; cancelDecl is true when
	 * the CancelDecl attribute is non-zero.
	 */
	public class RefuseReason
	{
		public String caption;
		public boolean cancelDecl;

		RefuseReason(String caption, boolean cancelDecl)
		{
			this.caption = caption;
			this.cancelDecl = cancelDecl;
		}
	}

    public ArrayList<String> menuItems = new ArrayList<String>();

	//Commission on transfers
	public int transferCommissionPercent = 0;
	public int transferCommissionValue = 0;
	public String tariffDescriptions = null;

	public String termOfUse = null;
	public String helpText = null;
	public String forbiddenApps = null;
	public ArrayList<String> extraMessages = new ArrayList<String>();
	public String[] corpInfoSections = null;
	// For the screens from another version: referrals (bonus per trip or order, for so many days),
	// the timetable, and the address the driver wants to go to ("streetId;house;name", "" = none).
	public boolean relationsEnabled = false, timeTableEnabled = false;
	public int clientBonusAmount = 0, clientBonusDays = 0, driverBonusAmount = 0, driverBonusDays = 0;
	public String wantedAddress = "";

	public int ratingPriceOf10 = 0;

	public String currencySymbol = "₽";
	public ArrayList<CityOption> mainCities = null;

	public CityOption activeTariff = null;
	public boolean creditEnabled = false;

	public boolean callClientPreliminary = false;
	public boolean allowEditSberPhone = false;
	public boolean forecastEnabled = false;

	public String unlimitList = "";
	public String unlimitDiscountList = "";
	public ArrayList<Tariff> paymentOptions = new ArrayList<Tariff>();
	public Tariff selectedPayment = null;

	public ArrayList<Pair<Integer, String>> additionalServices = new ArrayList<Pair<Integer, String>>();
	/**
	 * The settings reply replaces this default with green_distance_metres, or with 0 when that key
	 * is absent.
	 */
	public double greenDistanceMetres = 1000;
	public ArrayList<AddressGroup> orderExtras = null;
	public String lastOrderText = null;
	public int acquiringKind = 0;
	public String companyRequisites = "";
	public long minTopUpAmount = 50;
	public boolean payToDriverCard = false;

    public OrderFilter orderFilter = OrderFilter.Empty;
    public RouteData selectedGroup = null;
	public int currentOrderId = 0;
	public int offerCount = 0;
    /**
     * Zero until the first order-state batch with preliminary orders arrives. While it is zero,
     * applyOrderState skips notifyAllOrders. reset does not clear it.
     */
    public int maxPrelimOrderId = 0;
	public int discountPercent = 0;
    public int pollCount = 0;

	public int lastSyncId = 0;
	public int orderOffset = 0;

	public TaxiOrder editedOrder = new TaxiOrder();

	public boolean roadsideEnabled = false;
	public boolean showEndTimeInTitle = false;
	public boolean showSubareaInTitle = true;
	public long shiftDuration = 0;
	public long breakTimeLimit = 0;
	public String restStatusReason = "";
	public boolean chatAllowed = false;
	public boolean settingsApplied = false;
	/**
	 * Chat messages keyed by id. mergeMessages adds entries and applyChatUpdate removes them.
	 * Either one sets messagesChanged only when the map actually changes.
	 */
	public HashMap<Integer, ChatMessage> messagesById = new HashMap<Integer, ChatMessage>();
	public boolean messagesChanged = false;
	public List<String> chatPatterns = new ArrayList<String>();
	public ArrayList<Pair<String,String>> extraFields = new ArrayList<Pair<String,String>>();
	public Pair<String,String> selectedField = null;
    public boolean notifyOnOrders = true;
    public DriverSettings driverSettings = new DriverSettings();
	public String customSettingsText = null;
	public Date serverDate = null;
	public int pageCount = 0;

    public ArrayList<Pair<String,String>> getExtraFields()
    {
        // A new list is returned, so callers can add or remove entries without touching
        // extraFields; the Pair objects themselves are shared.
        return new ArrayList<Pair<String, String>>(extraFields);
    }

    public ArrayList<StatusNames> pendingRequests = null;
	public int pageIndex = 1;

	/**
	 * Returns the groups whose routeId appears in the server connection's region order first,
	 * ranked by their position in that list, followed by the rest in their stored order. For
	 * example, an order of [7, 3] and groups 3, 5, 7 give 7, 3, 5. A null serviceGroups yields an
	 * empty list.
	 */
	public List<RouteData> getSortedGroups()
	{
		List<RouteData> result = new ArrayList<RouteData>();

		if(serviceGroups == null)
			return result;

		final List<RouteData> otherGroups = new ArrayList<RouteData>();
		final List<RouteData> sortedGroups = new ArrayList<RouteData>();
		final List<?> sortOrder = TaxiApplication.serverConnection.getRegionsOrder();
		for(RouteData segment : serviceGroups)
		{
			if(sortOrder.contains(segment.routeId))
				sortedGroups.add(segment);
			else
				otherGroups.add(segment);
		}

		Collections.sort(sortedGroups, new Comparator<RouteData>() {
			@Override
			public int compare(RouteData segment1, RouteData segment2) {
				// Only ids found in sortOrder reach this comparator, so both indexes are zero or
				// more and their difference ranks by list position.
				return sortOrder.indexOf(segment1.routeId) - sortOrder.indexOf(segment2.routeId);
			}
		});

		result.addAll(sortedGroups);
		result.addAll(otherGroups);
		return result;
	}

	/** The driver's settings were sent: the ones held are stale until reply 1 brings them back. */
	public void onSettingsSaved()
	{
		settingsLoaded = false;
	}
	public int maxRetries = 6;
	public boolean isBlocked = false;
	public boolean isOnline = false;

	/**
	 * When serverUnreadCount is negative, the count is the number of ids seen since login. For
	 * example, baseline 100 and newestMessageId 103 give 3. Otherwise the server's count is returned
	 * unchanged.
	 */
	public int getUnreadMessageCount()
	{
		if(serverUnreadCount < 0)
			return newestMessageId - initialMessageId;

		return serverUnreadCount;
	}

	/**
	 * Costs are held in hundredths. The pattern prints one or two decimals with a dot separator
	 * whatever the phone locale: 1250 gives "12.5", 1234 gives "12.34" and 0 gives "0.0".
	 */
	public String formatCost(int cost)
	{
		DecimalFormat format = new DecimalFormat("0.0#", new DecimalFormatSymbols(Locale.US));
		return format.format(cost / 100.0);
	}

	/**
	 * Scans every key. It returns 0 for an empty map, and getMinMessageId does the same.
	 */
	public int getMaxMessageId()
	{
		if(messagesById.size() == 0)
			return 0;

		int max = Integer.MIN_VALUE;
		for(int id : messagesById.keySet())
			if(id > max)
				max = id;

		return max;
	}

	public int getMinMessageId()
	{
		if(messagesById.size() == 0)
			return 0;

		int min = Integer.MAX_VALUE;
		for(int id : messagesById.keySet())
			if(id < min)
				min = id;

		return min;
	}

	/**
	 * A new formatter is built on each call, giving for example "05.03.2024 14:07" in
	 * day.month.year hour:minute form.
	 */
	public static String formatDateTime(long time)
	{
		final Date date = new Date(time);
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
		return dateFormatter.format(date);
	}

	public void setPaused(boolean flag)
	{
		paused = flag;

		// Paused while a notice awaits an answer on screen: the reminder sounds until it is answered.
		if(flag)
			TaxiApplication.routeManager.start();
		else
			TaxiApplication.routeManager.stop();
	}

	/**
	 * Chooses the format by size in seconds. Under 86400 it uses hours and minutes (7200 gives the
	 * hour form), under 259200 days and hours (90000), and beyond that days only (300000). It
	 * returns "" when unlimitParams is null.
	 */
	public String getRestTimeText()
	{
		if(unlimitParams == null)
			return "";

		if(unlimitParams.timestamp < 3600*24)
			return TaxiApplication.formatHoursMinutes(unlimitParams.timestamp);

		if(unlimitParams.timestamp < 3600*24*3)
			return TaxiApplication.formatDaysHours(unlimitParams.timestamp);

		return TaxiApplication.formatDays(unlimitParams.timestamp);
	}

    /**
     * serverTime is in milliseconds. A new delta that differs from the stored one by less than
     * 2000 ms is ignored and nothing is logged. For example, a stored 0 with a new 1500 stays 0,
     * while a new 2500 replaces it and writes a debug line.
     */
    public void syncServerTime(long serverTime)
    {
        long phoneTime = System.currentTimeMillis();
        long newDelta = phoneTime - serverTime;

        if(Math.abs(newDelta - serverTimeDelta) < 2000) // < 2 sec
            return;

        serverTimeDelta = newDelta;
        String message = String.format("ServerTime: %s; PhoneTime: %s; Delta(msec): %d",
				formatDateTime(serverTime), formatDateTime(phoneTime), serverTimeDelta);
        AppLog.debug(this, message);
    }

	/**
	 * Removes only the first entry with a matching id. A null list or an unknown id leaves
	 * everything unchanged.
	 */
	public void removeOrderFromList(int id, ArrayList<City> orders)
	{
		if(orders == null)
			return;
		for(int i = 0; i < orders.size(); i++)
			if(orders.get(i).id == id)
			{
				orders.remove(i);
				break;
			}
	}

	/**
	 * Clears per-session fields only. Settings from reply 1 such as proposeTimeout and
	 * currencySymbol, serverTimeDelta, serverBuild, the chat map and maxPrelimOrderId keep their
	 * values.
	 */
	public void reset()
	{
		dispatcherPhone = null;
		showDriversCount = true;
		driverCanSetCost = false;
		showCost = 0;
		showToAddress = 0;
		showComment = 0;

		serviceGroups = null;
		notices = null;
		tariffStatus = 0;
		driverStatus = 0;
		standId = 0;
		orderStage = 0;
		orderPhase = 0;
		interurbanCount = 0;
		preorderCount = 0;
		allOrderCount = 0;
		messageCount = 0;
		driverOrders.clear();
		photoReport = null;
		applySettingsResponse = 0;
		queuedCount = 0;
		queuePos = 0;
		loginFlags = 0;
		refreshPending = false;
		loginCompleted = false;
		isStarted = false;
		selectedGroup = null;
		currentOrderId = 0;
		alerts = null;
		lastOrder = null;
		paused = false;
		pendingNotices.clear();
		orderList.clear();
		orderFilter = OrderFilter.Empty;
		selectedGroup = null;
		// With needsRefresh set, the first order-state batch after reset merges orders without
		// playing the new-order sound, because updateOrderList checks it before applyOrderState
		// clears it.
		needsRefresh = true;
		lastOrderIdSaved = -1;
		extraMessages.clear();
		transferCommissionPercent = 0;
		transferCommissionValue = 0;
		helpText = null;
		acquiringOrder = null;
		acquiringKind = 0;
		payToDriverCard = false;
        showEndTimeInTitle = false;
        showSubareaInTitle = true;
        shiftDuration = 0;
        breakTimeLimit = 0;
        restStatusReason = "";
		unlimitList = "";
	}

	/**
	 * Ids in the current list order; an empty array when orderList is null.
	 */
	public int[] getOrderIds()
	{
		int count = orderList != null ? orderList.size() : 0;

		int[] result = new int[count];
		for(int i = 0; i < result.length; ++i)
			result[i] = orderList.get(i).id;

		return result;
	}

	/**
	 * Setting needsRefresh makes the next updateOrderList call add orders silently.
	 * applyOrderState clears the flag again after merging.
	 */
	public void resetPhases()
	{
		needsRefresh = true;
		orderStage = 0;
		orderPhase = 0;
	}

    /**
     * getDefaultFilter gives AllOrders and the group is cleared. orderList is emptied only if the
     * filter was something else.
     */
    public void resetToAllOrders()
    {
        setOrderFilter(getDefaultFilter(), null);
    }

    /**
     * Steps run in a fixed order. Chat comes first, then counters and balance. Next come the stand
     * change, stand counts and the order list. Preliminary-order sound and maximum follow, then
     * the driver's own orders, notices, the status send, the tracker refresh and the queue
     * announcement. rebuildDriverOrders and refreshOrderStatus rely on the orders applied just
     * before them.
     */
    private void applyOrderState(BaseNode state)
	{
		OrderStateResponse data = (OrderStateResponse)state;

		// Chat state is applied first so the chat map and unread count are current before the rest of the
		// state is read.
		applyChatUpdate(data.newestMessageId, data.removedMessageIds, data.unreadMessageCount);

		orderStage = data.orderState;
		orderPhase = data.orderSubState;

        long servertime = data.serverTime;
        if(servertime != 0) {
            syncServerTime(servertime);
        }

		messageCount = data.messageCount;
		interurbanCount = data.interurbanCount;
		preorderCount = data.preorderCount;
		allOrderCount = data.allOrderCount;
        nearOrderCount = data.nearOrderCount;
        myPreorderCount = data.myPreorderCount;
		unprocessedCount = data.unprocessedCount;
        sectorId = data.tariffFlags;

        shiftDuration = data.leftDriverPageTime;
        breakTimeLimit = data.maxEndBreakTime;
        restStatusReason = data.restStatusReason;

		balance = data.balance;
        bonusAmount = data.bonusAmount;

		blockReason = data.blockReason;
		driverCode = data.driverCode;

		driverStatus = data.driverStatus;
        tariffStatus = data.tariffStatus;

        unlimitParams = data.unlimitParams;
        acquiringOrder = data.acquiringOrder;

		// A stand change calls resetPhases, so any orders merged later in this same call are added
		// without sound.
		if(standId != data.standId)
		{
			resetPhases();
			standId = data.standId;
		}

		applyStandCounts(data.standCounts);

		// filterOrdinal must be a valid index into OrderFilter.values(); any other value throws
		// before the order list is touched.
		OrderFilter filter = OrderFilter.values()[data.filterOrdinal];
		int newGroupId = data.groupId;

		boolean groupChanged = true;
		// A groupId of 0 or less, or one not in serviceGroups, gives a null group.
		RouteData group = newGroupId > 0 ? findGroupById(newGroupId) : null;
		// The list is cleared and this batch's orders are not merged when the server's filter
		// differs from the local one, or when both are RegionOrders but the server's group differs
		// from selectedGroup. For example, a local RegionOrders with group A and a server
		// RegionOrders with group B clear the list. groupChanged then stays true, so
		// sendStatus(false) runs later in this method.
		if(filter != orderFilter || (filter == OrderFilter.RegionOrders && filter == orderFilter && selectedGroup != group))
		{
			orderList.clear();
		}
		else
		{
			groupChanged = false;
			updateOrderList(data.orders, data.removedOrderIds);
			// Cleared only after updateOrderList has run, so a batch that starts with needsRefresh
			// set is still merged silently.
			needsRefresh = false;
		}

        // Notification runs before maxPrelimOrderId is raised by this batch. While maxPrelimOrderId is
        // still 0, the first batch is never announced.
        if(TaxiApplication.orderState.maxPrelimOrderId > 0)
            notifyAllOrders(data.prelimOrders, orderFilter);

        // maxPrelimOrderId keeps the largest preliminary order id seen so far.
        for(OrderStateResponse.PrelimOrder prelim : data.prelimOrders)
        {
            // Both the check and this update use TaxiApplication.orderState rather than this
            // instance's own fields.
            DriverState orderState = TaxiApplication.orderState;
            if (orderState.maxPrelimOrderId < prelim.id)
                orderState.maxPrelimOrderId = prelim.id;
        }

		// Built from the whole batch in both branches above, so the driver's own orders are
		// refreshed even when the visible list was just cleared.
		rebuildDriverOrders(data.orders);
		addNotices(data.events);

		if(groupChanged)
			TaxiApplication.orderManager.sendStatus(false);

		// Runs after rebuildDriverOrders so it sees the new first active and first free orders.
		refreshOrderStatus();

		photoReport = data.photoReport;

        int newQueuePosition = data.queuePosition;
        if(newQueuePosition != -1 && newQueuePosition != queuePosition)
		{
            // A drop to 0 is spoken only if the previous position was positive. Any other new
            // positive value speaks the position. For example, 3 then 0 speaks the not-in-queue
            // phrase, 0 then 2 speaks 2, and a new -1 speaks nothing.
            if(newQueuePosition == 0 && queuePosition > 0)
			{
				TaxiApplication.soundPlayer.speak("Вы не в очереди");
			}
            else if(newQueuePosition > 0)
			{
                TaxiApplication.soundPlayer.speak(String.format("Ваша позиция в очереди : %d", newQueuePosition));
			}
		}

        queuePosition = newQueuePosition;
	}

	/**
	 * For every stop in every group, copies the driver and order counts from the first incoming
	 * stop with the same id. Stops with no match keep their old counts. Nothing happens before
	 * serviceGroups has arrived.
	 */
	private void applyStandCounts(Vector<RouteStop> items)
	{
		if(serviceGroups == null)
			return;

		for(RouteData group : serviceGroups)
			for(RouteStop ourItem : group.stops)
				for(RouteStop theirItem : items)
				{
					if(theirItem.id != ourItem.id)
						continue;

					ourItem.driverCount = theirItem.driverCount;
					ourItem.orderCount = theirItem.orderCount;
					break;
				}
	}

	/**
	 * Changing only the group under the same filter keeps orderList. Until the server's
	 * order-state reports the same filter, and for RegionOrders the same group, applyOrderState
	 * keeps clearing the list instead of merging.
	 */
	public void setOrderFilter(OrderFilter filter, RouteData group)
	{
        resetPhases();
        if(orderList != null && filter != orderFilter)
        {
            orderList.clear();
        }
        orderFilter = filter;
        selectedGroup = group;
	}

	/**
	 * Reads each S element's Id and Name attributes, defaulting to 0 and "". Null or empty text
	 * gives an empty list. A parse error is printed and the entries collected before it are
	 * returned.
	 */
	private ArrayList<Pair<Integer,String>> parseServices(String text)
	{
		ArrayList<Pair<Integer,String>> passengerTypes = new ArrayList<Pair<Integer, String>>();
		if(TextUtils.isEmpty(text))
			return passengerTypes;

		try
		{
			Element root = XmlUtils.parseRootElement(text);
			NodeList passengers = root.getElementsByTagName("S");
			for(int i = 0; i < passengers.getLength(); ++i)
			{
				Element option = (Element)passengers.item(i);
				Integer id = XmlUtils.getIntAttribute(option, "Id", 0);

				String name = XmlUtils.getStringAttribute(option, "Name", "");
				passengerTypes.add(new Pair<Integer, String>(id, name));
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return passengerTypes;
	}

	/**
	 * Same pattern as parseServices, over R elements with Caption and CancelDecl attributes. Null
	 * or empty text gives an empty list, and a parse error returns what was read so far.
	 */
	private ArrayList<RefuseReason> parseRefuseReasons(String text)
	{
		ArrayList<RefuseReason> passengerTypes = new ArrayList<RefuseReason>();
		if(TextUtils.isEmpty(text))
			return passengerTypes;

		try
		{
			Element root = XmlUtils.parseRootElement(text);
			NodeList passengers = root.getElementsByTagName("R");
			for(int i = 0; i < passengers.getLength(); ++i)
			{
				Element option = (Element)passengers.item(i);
				String name = XmlUtils.getStringAttribute(option, "Caption", "");
				boolean cancelDecl = XmlUtils.getIntAttribute(option, "CancelDecl", 0) != 0;
				passengerTypes.add(new RefuseReason(name, cancelDecl));
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return passengerTypes;
	}

	/**
	 * An id already in the map is skipped, so the copy stored first is kept and a repeated id does
	 * not set messagesChanged.
	 */
	private void mergeMessages(List<ChatMessage> messages)
	{
		for(ChatMessage message : messages)
		{
			if(messagesById.containsKey(message.id))
				continue;

			messagesById.put(message.id, message);

			// newestMessageId also grows from merged messages, which raises getUnreadMessageCount.
			if(message.id > newestMessageId)
				newestMessageId = message.id;

			messagesChanged = true;

		}
	}

	private void rebuildDriverOrders(Vector<City> orders)
	{
		// Taken before the clear so the first free order can be compared with the one that follows
		// the rebuild.
		City currentOrder = getFirstFreeOrder();

		driverOrders.clear();
		ArrayList<City> reserved = new ArrayList<City>();
		// Only the driver's own orders with a non-zero status in the listed set are kept, in batch
		// order. Status 11 entries go after all the others, and any other status is dropped.
		for(City order : orders)
		{
			if(!order.isMine || order.status == 0)
				continue;

			switch(order.status)
			{
			    case 1:
			    case 2:
			    case 3:
			    case 24:
			    case 25:
			    case 26:
			    case 15:
			        driverOrders.add(order);
                    break;

				case 11:
					reserved.add(order);
					break;
			}
		}

		driverOrders.addAll(reserved);

		City orderAfterUpdate = getFirstFreeOrder();

		// The tracker is updated only when the first free order is the same id before and after
		// but its revision changed.
		if(currentOrder != null && orderAfterUpdate != null && currentOrder.id == orderAfterUpdate.id && currentOrder.revision != orderAfterUpdate.revision)
			TaxiApplication.tracker.update();
	}

	/**
	 * events must not be null. Duplicates by orderId are filtered in addNotice.
	 */
	private void addNotices(Vector<OrderEvent> events)
	{
		if(events.isEmpty())
			return;

        for(OrderEvent event : events)
            addNotice(event);
    }

	private void updateOrderList(Vector<City> newOrders, int[] removed)
	{
		List<City> added = new ArrayList<City>();
		for(City order : newOrders)
		{
			// && binds tighter than ||, so the next test keeps statuses 0, 14 and 21 from anyone
			// plus status 1 only when the order is not the driver's own. Statuses 13, 18, 20 and
			// 23 are skipped here, and any other status is neither added nor replaced.
			if(order.status == 13 || order.status == 18 || order.status == 20 || order.status == 23)
				continue;
			if(order.status == 0 || order.status == 14 || order.status == 21 || !order.isMine && order.status == 1)
			{
				int index = indexOfOrder(order.id);
				if(index >= 0)
				{
					City existing = orderList.get(index);
					// An existing id is replaced in place and is not counted as added, so updates
					// to known orders make no sound.
					orderList.set(index, order);
				}
				else
				{
					orderList.add(order);
					added.add(order);
				}
			}
		}

		// Removal runs after the upsert, so an id that is both in the batch and in the removed
		// list ends up absent.
		for(int i = 0; i < removed.length; i++)
		{
			int index = indexOfOrder(removed[i]);
			if(index >= 0)
				orderList.remove(index);
		}

		// Both preorder filters sort with the comparator flag set to true; every other filter uses
		// false.
		if(orderFilter == OrderFilter.MyPreorders || orderFilter == OrderFilter.Preorders)
			Collections.sort(orderList, new OrderTimeComparator(true));
		else
			Collections.sort(orderList, new OrderTimeComparator(false));

		// Sound needs at least one new id, needsRefresh clear and notifyOnOrders on.
		if(added.size() > 0 && !needsRefresh && notifyOnOrders)
			notifyPreorders(added);
	}

	public City getFirstOrder()
	{
		return driverOrders.size() == 0 ? null : driverOrders.get(0);
	}

	/**
	 * If the first active order is the one the tracker reports, the tracker is stopped and
	 * updated. Otherwise, when there is no free order the tracker is updated, and when there is
	 * one it is shown only while the tracker is not active.
	 */
	private void refreshOrderStatus()
	{
		City current =  getFirstActiveOrder();
		if(current != null && current.id == TaxiApplication.tracker.getActiveId())
		{
			TaxiApplication.tracker.stop();
			TaxiApplication.tracker.update();
		}
		else
		{
			current =getFirstFreeOrder();
			if(current == null)
				TaxiApplication.tracker.update();
			else
			{
				if(!TaxiApplication.tracker.isActive())
					TaxiApplication.orderManager.showOrder(current);
			}
		}
	}

	/**
	 * Adds ". " before the text unless the buffer is empty or already ends in a dot. For example,
	 * "Свободен" plus "2.5" gives "Свободен. 2.5", and null or empty text adds nothing.
	 */
	private void appendSentence(StringBuffer buffer, String text)
	{
		if(TextUtils.isEmpty(text))
			return;

		if(buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '.')
			buffer.append(". ");

		buffer.append(text);
	}

	/**
	 * "+ " means connected, "? " connecting, and "X " covers every other state.
	 */
	public String getStatusPrefix()
	{
		if(TaxiApplication.orderManager.isConnected())
			return "+ ";
		return TaxiApplication.orderManager.isConnecting() ? "? " : "X ";
	}

	/**
	 * Returns the order right after the given id. It returns null with fewer than two orders, when
	 * the id is absent, or when the id is the last entry.
	 */
	public City getNextOrder(int orderId)
	{
		if(driverOrders.size() < 2)
			return null;

		for(int i = 0; i < driverOrders.size() - 1; ++i)
			if(driverOrders.get(i).id == orderId)
				return driverOrders.get(i + 1);

		return null;
	}

	/**
	 * One sound per batch, chosen by whether a preorder filter is active, then each added order's
	 * non-empty announcement is spoken in list order.
	 */
	private void notifyPreorders(List<City> added)
	{
		if(orderFilter == OrderFilter.MyPreorders || orderFilter == OrderFilter.Preorders)
		{
			TaxiApplication.soundPlayer.play(R.raw.Preorder);
		}
		else
		{
			TaxiApplication.soundPlayer.play(R.raw.NewOrder);
		}

		for(City preorder : added)
		{
		    if(!TextUtils.isEmpty(preorder.announcement))
				TaxiApplication.soundPlayer.speak(preorder.announcement);
		}
	}

    /**
     * Plays only when the dark theme is on, the filter is AllOrders, notifyOnOrders is set and the
     * batch has entries. One sound is followed by each non-empty declText.
     */
    private void notifyAllOrders(Vector<OrderStateResponse.PrelimOrder> added, OrderFilter filter)
    {
        if (!TaxiApplication.isDarkThemeEnabled())
            return;
        if(filter != OrderFilter.AllOrders)
            return;
        if(!notifyOnOrders)
            return;
        if(added.size() == 0)
            return;

        TaxiApplication.soundPlayer.play(R.raw.Preorder);

        for(OrderStateResponse.PrelimOrder preorder : added)
        {
            if(!TextUtils.isEmpty(preorder.declText))
                TaxiApplication.soundPlayer.speak(preorder.declText);
        }
    }

    /**
     * Uses the argument, not the selectedGroup field it shadows, which must be non-null. It sums
     * driverCount, while countAllItems below sums orderCount.
     */
    public int countFreeItems(RouteData selectedGroup)
	{
		int free = 0;
		for(RouteStop item : selectedGroup.stops)
			free += item.driverCount;
		return free;
	}

	public int countAllItems(RouteData selectedGroup)
	{
		int free = 0;
		for(RouteStop item : selectedGroup.stops)
			free += item.orderCount;
		return free;
	}

	public OrderFilter getDefaultFilter()
	{
		return OrderFilter.AllOrders;
	}


	/**
	 * Falls back to 1 when no tariff is set or its id is 0.
	 */
	public int getActiveTariffId()
	{
		return activeTariff != null && activeTariff.id != 0 ? activeTariff.id : 1;
	}

	/**
	 * With isGdgv, the label depends on whether editedOrder is new. Without it, the roadside label
	 * is returned.
	 */
	public String getCreateOrderLabel()
	{
		if(isGdgv)
			return editedOrder.isNew() ? "Создание заказа" : "Передача заказа";
		else
			return "Создание заказа с бордюра";
	}

	/**
	 * Returns the first group with that routeId, or null when none match or groups have not
	 * arrived.
	 */
	public RouteData findGroupById(int groupId)
	{
		if(serviceGroups == null)
			return null;

		for(RouteData item : serviceGroups)
			if(item.routeId == groupId)
				return item;

		return null;
	}


	/**
	 * null entries are logged and skipped rather than ending the search.
	 */
	public int indexOfOrder(int orderId)
	{
		if(orderList == null)
			return -1;
		for(int i = 0; i < orderList.size(); i++)
		{
			City city = orderList.get(i);
			if(city == null)
			{
				AppLog.warning(this, "Пустой заказ в Orders");
				continue;
			}
			if(orderList.get(i).id == orderId)
				return i;
		}
		return -1;
	}

	/**
	 * Searches every stop of every group and returns the address of the first stop with that id.
	 * An id of 0 or less, absent groups or no match return defaultValue; getStandLabel relies on
	 * this for standId 0.
	 */
	public String getItemName(int itemId, String defaultValue)
	{
		if(serviceGroups == null || itemId <= 0)
			return defaultValue;

		Enumeration<RouteData> groups = serviceGroups.elements();
		while(groups.hasMoreElements())
		{
			Enumeration<RouteStop> items = groups.nextElement().stops.elements();
			while(items.hasMoreElements())
			{
				RouteStop item = items.nextElement();
				if(item.id == itemId)
					return item.address;
			}
		}

		return defaultValue;
	}

    /**
     * For example, balance 150, currencySymbol "₽", showSubareaInTitle on, status 1 with no
     * orders, bonusAmount 250 and showEndTimeInTitle on with shiftDuration 5400000 give "150 ₽
     * Свободен. 2.5. Смена 01:30".
     */
    public String buildStatusText()
    {
        StringBuffer text = new StringBuffer();

        if(balance != Integer.MIN_VALUE)
            text.append(balance + " " + currencySymbol);

        if(showSubareaInTitle)
        {
            text.append(" ");
            text.append(getDriverStatusText());
        }

		if(isGdgv)
		{
            String tariffText = getTariffStatusText();
            if(!tariffText.isEmpty())
                text.append(", ").append(tariffText);
		}

        if(bonusAmount >= 0)
            appendSentence(text, formatCost(bonusAmount));

        if(showEndTimeInTitle && shiftDuration > 0)
        {
            // shiftDuration is in milliseconds. 5400000 gives 1 hour, and 90 total minutes minus
            // 60 leaves 30.
            long hours = shiftDuration / 60 / 60 / 1000;
            long minutes = shiftDuration / 60 / 1000 - hours * 60;
            appendSentence(text, "Смена " + String.format("%02d:%02d", hours, minutes));
        }

        return text.toString();
    }

	/**
	 * Values 1 to 4 have labels, and anything else gives "", which buildStatusText then leaves
	 * out.
	 */
	public String getTariffStatusText()
	{
		switch(tariffStatus)
		{
			case 1: return "Стандарт";
			case 2: return "VIP";
			case 3: return "Премиум";
			case 4: return "Безлимит";

            default: return "";
		}
	}

	/**
	 * Status 1 splits on whether driverOrders is empty, and status 2 on isGdgv.
	 */
	public String getDriverStatusText()
	{
		switch(driverStatus)
		{
			case 0: return "Не работаю";
			case 1: return driverOrders.size() == 0 ? "Свободен" : "На заказе";
			case 2: return isGdgv ? "На перерыве" : "Временно не работаю";
			default: return "Неизвестен";
		}
	}

	public City getCurrentOrder()
	{
		return findOrderInAll(currentOrderId);
	}

	/**
	 * Searches only the driver's own orders; findOrderInAll also checks the cache, lastOrder and
	 * the visible list.
	 */
	public City findOrderById(int orderId)
	{
		for(City order : driverOrders)
			if(order.id == orderId)
				return order;

		return null;
	}

	public boolean isBlockReasonEmpty()
	{
		return TextUtils.isEmpty(blockReason);
	}

    public boolean hasOrders()
    {
        return driverOrders.size() > 0;
    }

	/**
	 * Depends on driverOrders order, where status 11 entries come last, so they are picked only
	 * when no earlier entry qualifies. getFirstActiveOrder below follows the same order.
	 */
	public City getFirstFreeOrder()
	{
		for(City city : driverOrders)
			if(city.isFree())
				return city;

		return null;
	}

	public City getFirstActiveOrder()
	{
		for(City city : driverOrders)
			if(city.isActive)
				return city;

		return null;
	}

	@Override
	public void begin()
	{
		AppLog.info(this, "Установлено соединение с сервером");
	}

	@Override
	public void end()
	{
		AppLog.warning(this, "Потеряно соединение с сервером");
	}

	/**
	 * No message is claimed by this visitor through matches.
	 */
	@Override
	public boolean matches(BaseNode node)
	{
		return false;
	}

	/**
	 * Each case casts the message to the class tied to its type, so a type arriving with a
	 * different class throws ClassCastException. Unknown types are ignored.
	 */
	@Override
	public void visit(BaseNode node)
	{
		switch(node.type)
		{
			case 1:
			{
				AppLog.debug(this, "settings");
				settingsLoaded = true;
				BalanceResponse settings = (BalanceResponse)node;
				dispatcherPhone = settings.message;
				showDriversCount = settings.getBoolean("show_drivers_count", true);
				driverCanSetCost = settings.getBoolean("driver_can_set_cost", false);
				applySettingsResponse = settings.getInt("client_wait_time", 0);
				long serverTime = settings.getLong("server_time", 0L);
				if(serverTime != 0)
					syncServerTime(serverTime);
				proposeTimeout = settings.getInt("show_propose_decl_timeout", 30);
				greenDistanceMetres = settings.getInt("green_distance_metres", 0);
				intervalMinutes = settings.getIntArray("intervals", new int[]{5, 10, 15, 20, 25, 30});
				// Falls back to the intervalMinutes array read just above, not to the built-in
				// defaults directly.
				assignIntervals = settings.getIntArray("intervals_assign", intervalMinutes);
				declTemplates = settings.getStringArray("decl_description_templates", new String[0]);
				showSubareaDrivers = settings.getBoolean("display_subarea_drivers", false);
				TaxiApplication.serverConnection.setServiceLifeTime(settings.getInt("service_life_time", 0));
				TaxiApplication.serverConnection.setBatteryCharge(settings.getInt("battery_charge", 0));
				TaxiApplication.serverConnection.setHideManualDriverNetSettings(settings.getBoolean("hide_manual_driver_net_settings", false));
				showCost = settings.getInt("show_cost", 0);
				// The defaults are chained to showCost. For example, a showCost of 2 with neither
				// key present gives showToAddress 2 and showComment 1, while a showCost of 0 gives
				// 0 for both.
				showToAddress = settings.getInt("show_to_address", showCost);
				showComment = settings.getInt("show_comment", showCost == 0 ? 0 : 1);
				creditEnabled = settings.getBoolean("is_credit_enabled", false);
				tariffDescriptions = settings.getString("tariff_descs", null);
				callClientPreliminary = settings.getInt("allow_call_client_preliminary", 0) != 0;
				allowEditSberPhone = settings.getBoolean("allow_edit_sberonline_phone", false);
				currencySymbol = settings.getString("currency", currencySymbol);
				mainCities = CityOption.parseCityOptions(settings.getString("main_cities", null));
				// Newer server builds send the unlimited lists here. The login case reads
				// driver_unlimit_list only below the same build, so each list is read in exactly
				// one place. A missing key can leave these fields null.
				if(TaxiApplication.orderState.isVersionAtLeast("7.0.0.2993"))
				{
					unlimitList = settings.getString("driver_unlimit_list", null);
					unlimitDiscountList = settings.getString("driver_unlimit_payment_discount_list", null);
				}
				additionalServices = parseServices(settings.getString("additional_services", null));
				driverSettings = DriverSettings.parse(settings.getString("driver_custom_settings", ""));
				canRefuseExecuting = settings.getInt("can_refuse_executing_order", 0) != 0;
				refuseReasons = parseRefuseReasons(settings.getString("refuse_order_reasons", null));
				cashRegisterType = settings.getInt("cash_register_type", 0);
				break;
			}

			case 2:
			{
				AppLog.debug("Data", "On login response");
				ObjectNode session = (ObjectNode)node;
				loginCompleted = true;
				driverStatus = session.driverStatus;
				tariffStatus = session.tariffStatus;
				standId = session.standId;
				queuePos = session.queueSize;
				loginFlags = session.flags;
				// A fresh tariff object is created on each login, replacing any earlier one.
				CityOption tariff = new CityOption();
				activeTariff = tariff;
				tariff.id = session.tariffId;
				tariff.name = session.tariffName;
				showInterurbanOrders = session.getBoolean("isShowInterurbanOrders", true);
				acquiringKind = session.getInt("acquiringkind", 0);
				// When acquiringkind is absent or 0, a true acquiringenabled flag maps to kind 1.
				// qrCodeKind below works the same way with enable_qr_code.
				if(acquiringKind == 0 && session.getBoolean("acquiringenabled", false))
					acquiringKind = 1;
				payToDriverCard = session.getBoolean("paytodrivercardenabled", false);
				companyRequisites = session.getString("driverAppCompanyRequisites", "");
				isGdgv = session.getBoolean("is_gdgv", false);
				passDeclarations = session.getBoolean("passDeclarations", false);
				transferCommissionPercent = session.getInt("transferCommissionPercent", 0);
				transferCommissionValue = session.getInt("transferCommissionValue", 0);
				termOfUse = session.getString("termOfUse", null);
				helpText = session.getString("helpText", null);
				forbiddenApps = session.getString("forbidden_apps", null);
				forecastEnabled = session.getBoolean("is_forecast_system_enabled", false);
				chatAllowed = session.getBoolean("chatAllowed", false);
				// The login message sets both the chat baseline and the highest known message id
				// to the same value. With serverUnreadCount at -1, getUnreadMessageCount then returns 0 until
				// newer ids arrive.
				initialMessageId = newestMessageId = session.getInt("lastChatMessageId", 0);
				settingsApplied = true;
				// A negative value makes getUnreadMessageCount count ids past the login baseline instead
				// of using a server-given count.
				serverUnreadCount = -1;
				// An empty string splits into one empty element, which the loop below drops, so no
				// patterns are stored.
				String[] patterns = session.getString("chatMessagePatterns", "").split(";");
				roadsideEnabled = session.getBoolean("roadsideDeclsEnabled", false);
				showEndTimeInTitle = session.getBoolean("showpageendtimeintitle", false);
				showSubareaInTitle = session.getBoolean("showsubareaintitle", true);
				corpInfoSections = session.getStringArray("corp_info_section_names", null);
				relationsEnabled = session.getBoolean("relationsEnabled", false);
				timeTableEnabled = session.getBoolean("timeTableEnabled", false);
				clientBonusAmount = session.getInt("clientBonusAmount", 0);
				clientBonusDays = session.getInt("clientBonusDays", 0);
				driverBonusAmount = session.getInt("driverBonusAmount", 0);
				driverBonusDays = session.getInt("driverBonusDays", 0);
				wantedAddress = session.getString("wantedAddress", "");
				ratingPriceOf10 = session.getInt("ratingPriceOf10", 0);
				canRefuseDecl = session.getBoolean("can_refuse_decl", false);
				closePageOnExit = session.getInt("close_page_on_exit", 0) != 0;
				// This overwrites the tariffStatus taken from the login fields above, using
				// tariff_status or 0.
				tariffStatus = session.getInt("tariff_status", 0);
				breakTimeLimit = session.getLong("max_end_break_time", 0L);
				restStatusReason = session.getString("rest_status_reason", "");
				// Older servers send the unlimited list with the login response
				if(!TaxiApplication.orderState.isVersionAtLeast("7.0.0.2993"))
					unlimitList = session.getString("driver_unlimit_list", null);
				enableDriverMonitoring = session.getBoolean("enable_driver_monitoring", false);
				newOrderSound = session.getInt("newOrderSoundWhenCurrent", 1) != 0;
				qrCodeKind = session.getInt("qr_code_kind", 0);
				if(qrCodeKind == 0 && session.getBoolean("enable_qr_code", false))
					qrCodeKind = 1;
				chatPatterns.clear();
				for(int i = 0; i < patterns.length; ++i)
				{
					if(!"".equals(patterns[i]))
						chatPatterns.add(patterns[i]);
				}
				// Called after every field is set, so the manager sees the full login state.
				TaxiApplication.orderManager.applyLoginSettings();
				TaxiApplication.orderManager.refreshViews();
				TaxiApplication.orderManager.refreshMenu();
				break;
			}

			case 3:
				queuedCount = ((TariffInfoResponse)node).tariffGroup;
				break;

			case 4:
			{
				TripInfoResponse status = (TripInfoResponse)node;
				driverStatus = status.tripCode;
				tariffStatus = status.tripFlags;
				breakTimeLimit = status.tripTime;
				break;
			}

			case 5:
				serviceGroups = ((SegmentListResponse)node).segments;
				break;

			case 9:
				applyOrderState(node);
				break;

			case 12:
				notices = ((TemplateResponse)node).templates;
				break;

			case 25:
				refreshPending = true;
				break;

			case 41:
			{
				SessionResponse tariff = (SessionResponse)node;
				// activeTariff is set by the login reply, so this message must come after it. The
				// tariffs are requested again when the id differs.
				if(activeTariff.id != tariff.resultCode)
					TaxiApplication.orderManager.requestTariffs();
				break;
			}

			case 45:
				menuItems = ((StringListResponse)node).strings;
				break;

			case 48:
				orderExtras = ((BalanceHistoryResponse)node).history;
				break;

			// Streets are saved, then trimmed to the given ids, and only after both succeed is the
			// update time recorded for the active tariff. An error shows a dialog, and the
			// database is closed in every case.
			case 55:
			{
				StreetListResponse templates = (StreetListResponse)node;
				AddressDatabase storage = null;
				try
				{
					storage = new AddressDatabase(TaxiApplication.getAppContext());
					storage.saveStreets(templates.streetCount, templates.streets);
					storage.retainStreets(templates.streetCount, templates.streetIds);
					TaxiApplication.serverConnection.setLastStreetUpdateTime(activeTariff.id, templates.streetTime);
				}
				catch(Exception exc)
				{
					Dialogs.showError(exc.getMessage());
				}
				finally
				{
					if(storage != null)
						storage.close();
				}
				break;
			}

			// All four types replace extraMessages with the received items.
			case 44:
			case 57:
			case 58:
			case 62:
				extraMessages = ((CarrierListResponse)node).items;
				break;

			case 54:
				wantedAddress = ((TextResponse)node).text;
				break;

			case 72:
				tariffGroups = CityItem.parseCities(((StringFieldResponse)node).value);
				break;

			case 74:
			{
				StringFieldResponse field = (StringFieldResponse)node;
				editedOrder = new TaxiOrder(field.value);
				break;
			}

			// Both types go through mergeMessages, so ids already held are not replaced.
			case 78:
			case 79:
				mergeMessages(ChatMessage.parseMessages(((StringFieldResponse)node).value));
				break;

			default:
				break;
		}
	}

	public boolean supportsDriverIncome()
	{
		return TaxiApplication.orderState.isVersionAtLeast("7.0.0.3806");
	}

    /**
     * A notice for an orderId already pending is dropped, so the first one wins. For eventType 1,
     * offerCount takes the notice's status before it is appended.
     */
    public void addNotice(OrderEvent notice)
    {
		for(OrderEvent item : pendingNotices)
			if(item.orderId == notice.orderId)
				return;

		if(notice.eventType == 1)
			offerCount = notice.status;

		pendingNotices.add(pendingNotices.size(), notice);
    }

    /**
     * Looks in cachedOrder, the driver's orders, lastOrder and then the visible list, returning
     * the first match. While orderList is null it returns null without checking the others.
     */
    public City findOrderInAll(int orderId)
    {
        if(orderList == null)
            return null;

		if(cachedOrder != null && cachedOrder.id == orderId)
			return cachedOrder;

		for(City city : driverOrders)
		{
			if(city.id == orderId)
				return city;
		}

        if(lastOrder != null && lastOrder.id == orderId)
            return lastOrder;

        for(int i = 0; i < orderList.size(); ++i)
        {
            City city = orderList.get(i);
			if(city == null)
				continue;

			if(city.id == orderId)
                return city;
        }

        return null;
    }

	public String getStandLabel()
    {
        StringBuffer text = new StringBuffer();
        if(showSubareaInTitle)
            text.append(getItemName(standId, "Стоянка не выбрана"));
        else
            text.append(getDriverStatusText());
        return text.toString();
    }

	public boolean isPaused()
	{
		return paused;
	}

    /**
     * After the shown order is cleared, setting the same id with the same status again leaves
     * lastOrder null. For example, order 42 with status 5 is set and then cleared, saving (42, 5).
     * Setting 42 with status 5 again is refused, while 42 with status 6 is accepted.
     */
    public void setCurrentOrder(City currentOrder)
    {
        if(currentOrder != null && currentOrder.id == lastOrderIdSaved && currentOrder.status == lastOrderHashSaved)
        {
            this.lastOrder = null;
            return;
        }

        if(currentOrder == null && lastOrder != null)
        {
            lastOrderIdSaved = lastOrder.id;
            lastOrderHashSaved = lastOrder.status;
        }

        this.lastOrder = currentOrder;
    }

    /**
     * Refills the existing list object, so holders of extraFields see the new contents; fields
     * must be non-null.
     */
    public void setExtraFields(ArrayList<Pair<String,String>> fields)
    {
        extraFields.clear();
        extraFields.addAll(fields);
    }

    /**
     * getLocalTime is the current time on the server's clock. For example, a delta of 5000 and a
     * phone time of 1000000 give 995000, so an order time of 1030000 leaves 35 seconds minus 2,
     * which is 33. Division truncates toward zero.
     */
    public long toSecondsLeft(long serverOrderTime)
    {
        long phoneTime = getLocalTime();
        return (serverOrderTime - phoneTime)/1000 - 2;
    }

    public long getLocalTime()
    {
        return System.currentTimeMillis() - serverTimeDelta;
    }

    public void setFirstOrder(City firstOrder)
    {
        if(driverOrders.size() > 0)
            driverOrders.set(0, firstOrder);
        else
            driverOrders.add(firstOrder);
    }

    /**
     * Takes the newest id, the removed ids and an optional unread count from an order-state message.
     */
    public void applyChatUpdate(int newestMessageId, int[] removedMessageIds, int unreadCount)
    {
		// The old count must be read before newestMessageId and serverUnreadCount are overwritten. The
		// start sound plays only when the count grows.
		int oldUnreadCount = getUnreadMessageCount();
		this.newestMessageId = newestMessageId;
		serverUnreadCount = unreadCount;
		// Removed ids are dropped from messagesById, and messagesChanged is set only if something
		// was actually removed. lastRemovedMessageId ends up as the last id in the array, whether
		// or not it was present.
		for(int removedId : removedMessageIds)
		{
			if(messagesById.containsKey(removedId))
			{
				messagesChanged = true;
				messagesById.remove(removedId);
			}

			lastRemovedMessageId = removedId;
		}

		// Sound needs chat allowed, sound enabled and a higher count than before. For example,
		// with serverUnreadCount -1 and baseline 100, newest 102 gives 2; a new newest of 104 with
		// -1 gives 4, so the sound plays. A non-negative server count is compared directly.
		if(chatAllowed && getUnreadMessageCount() > oldUnreadCount)
			if(TaxiApplication.isSoundEnabled())
			{
				TaxiApplication app = TaxiApplication.getInstance();
				app.playNoticeSound();
			}
	}

    public boolean isVersionAtLeast(String driverVersion)
    {
        return AddressFormat.compareVersions(serverBuild, driverVersion) >= 0;
    }

    /**
     * intervalMinutes must already be set by the settings reply. Each label is the number followed
     * by the form that AddressFormat.pluralize picks from the three given.
     */
    public String[] getIntervalLabels() {
        int count = intervalMinutes.length;
        String[] result = new String[count];
        for (int i = 0; i < count; ++i)
            result[i] = new String(Integer.toString(intervalMinutes[i]) + " " + AddressFormat.pluralize(intervalMinutes[i], "минута", "минуты", "минут"));

        return result;
    }
}
