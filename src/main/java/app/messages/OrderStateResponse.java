/*
 * Decodes an order-state message into many public fields. readBody first reads scalars from the
 * root node, and readHeader reads more from that same node. Three child lists then follow in a
 * fixed order, stand counts, events and orders, each consumed by its own readNode calls. An
 * optional XML string taken from the root fills the acquiring, common, unlimit and
 * preliminary-order data last. Absent values are marked by defaults such as -1, null, an empty
 * string or Integer.MIN_VALUE.
 */
package app.messages;

import android.text.TextUtils;

import java.util.Vector;

import org.w3c.dom.Element;

import app.core.City;
import app.core.CityEntry;
import app.core.DriverState;
import app.core.OrderEvent;
import app.core.PhotoReport;
import app.core.RideTariff;
import app.core.RouteStop;
import app.core.TaxiApplication;
import app.xml.XmlUtils;
import geo.GeoPoint;

public class OrderStateResponse extends BaseNode {

    public int orderState = 0;
    public int orderSubState = 0;
    public int interurbanCount = 0;
    public int unprocessedCount = 0;
    public int tariffFlags = 0;
    public int preorderCount = 0;
    public int messageCount = 0;
    public int allOrderCount = 0;
    public int tariffStatus = 0;
    public int driverStatus = 0;
    public int standId = 0;
    public int extraFlagD = 0;
    public Vector<RouteStop> standCounts = new Vector<>();
    public Vector<OrderEvent> events = new Vector<>();
    public int nearOrderCount = 0;
    public int serviceCount = 0;
    public int myPreorderCount = 0;
    public int filterOrdinal = 0;
    public int groupId = 0;
    public Vector<City> orders = new Vector<>();
    /**
     * Stays null when field 55 is absent, unlike the empty-array defaults used in other responses.
     */
    public int[] removedOrderIds = null;
    public int balance = 0;
    public int waitLimit = 0;
    public String driverCode = null;
    public long serverTime = 0;
    public int newestMessageId = 0;
    /**
     * -1 marks an absent field 149, so 0 remains a real count.
     */
    public int unreadMessageCount = -1;
    public int[] removedMessageIds = null;
    public RideTariff unlimitParams;
    public long leftDriverPageTime = 0;
    public long maxEndBreakTime = 0;
    public String restStatusReason = "";
    public CityEntry acquiringOrder;
    public String blockReason;
    public int bonusAmount = -1;
    public PhotoReport photoReport;
    public Vector<PrelimOrder> prelimOrders = new Vector<PrelimOrder>();
    /**
     * -1 when field 147 is absent.
     */
    public int queuePosition = -1;

    /**
     * Inner, non-static class, so each instance belongs to an enclosing response; readOrderXml
     * creates them while filling prelimOrders.
     */
    public class PrelimOrder {
        public int id = 0;
        public String declText = "";
    }

    /**
     * Integer.MIN_VALUE marks balance, waitLimit and bonusAmount as absent, so 0 stays a valid
     * value for each.
     */
    private void readHeader(AttributeReader root) {
        this.driverStatus = root.getInt(3, 0);
        this.standId = root.getInt(6, 0);
        this.balance = root.getInt(7, Integer.MIN_VALUE);
        this.waitLimit = root.getInt(57, Integer.MIN_VALUE);
        this.driverCode = root.getString(70, null);
        this.bonusAmount = root.getInt(58, Integer.MIN_VALUE);
        this.tariffStatus = root.getInt(158, 0);
    }

    /**
     * Reads a node with one type-6 child per event and fills events. orderId, title, alert and
     * text are required.
     */
    private void readEvents() throws Exception {
        AttributeReader list = readNode(0);
        // childCount is decremented in place, so the count is spent after the loop. Each pass
        // reads exactly one child, which must come right after the previous one.
        while (list.childCount-- > 0) {
            AttributeReader item = readNode(6);
            OrderEvent orderEvent = new OrderEvent();
            orderEvent.orderId = item.requireInt(1);
            orderEvent.title = item.requireString(20);
            orderEvent.alert = item.requireBoolean(21);
            orderEvent.text = item.requireString(22);
            // Event type, status and details are optional and fall back to 0, 0 and an empty
            // string.
            orderEvent.eventType = item.getInt(77, 0);
            orderEvent.status = item.getInt(23, 0);
            orderEvent.details = item.getString(10, "");
            this.events.addElement(orderEvent);
        }
    }

    /**
     * Reads a node with one type-4 child per entry and fills orders.
     */
    private void readOrders() throws Exception {
        AttributeReader list = readNode(0);
        while (list.childCount-- > 0) {
            // Each order is a type-4 node read in sequence after the list node.
            AttributeReader item = readNode(4);
            City city = new City();
            city.id = item.requireInt(1);
            city.serviceType = item.requireInt(6);
            city.title = item.requireString(10);
            city.isMine = item.requireBoolean(11);
            city.status = item.requireInt(3);
            // -1 marks an absent price, so 0 stays a valid price.
            city.priceIn = item.getInt(34, -1);
            city.group = item.getInt(152, 0);
            city.comment = item.getString(44, "");
            city.tag = item.getString(4, "");
            city.weight = item.getInt(153, 0);
            city.level = item.getInt(154, 0);
            city.rawColor = item.getString(155, "");
            // The colour from field 156 is used only when field 155 is non-empty. Example: 155 set
            // to any text and 156 missing gives colorHex "#CDCDCD"; 155 empty leaves colorHex
            // untouched.
            if (!TextUtils.isEmpty(city.rawColor)) {
                city.colorHex = "#" + item.getString(156, "CDCDCD");
            }
            city.isActive = item.requireBoolean(114);
            city.paymentIconUrl = item.getString(122, "");
            city.bidAmount = item.getInt(128, -1);
            // From version 7.0.0.2724 on, the route arrives as one string in field 141 plus two
            // flags. Otherwise it arrives as two required and three optional address fields and a
            // parallel array of positions.
            if (TaxiApplication.orderState.isVersionAtLeast("7.0.0.2724")) {
                city.points.parseRoute(item.requireString(141));
                city.shared = item.getBoolean(142, false);
                city.tariffHidden = item.getBoolean(143, false);
            }
            else {
                city.points.addAddress(item.requireString(8));
                city.points.addAddress(item.requireString(9));
                city.points.addAddress(item.getString(45, ""));
                city.points.addAddress(item.getString(46, ""));
                city.points.addAddress(item.getString(47, ""));
                String[] strings = item.getStringArray(41, new String[0]);
                // Positions pair with points by index and stop at the shorter of the two. Example:
                // 3 position strings against 5 points set positions on points 0 to 2 only.
                for (int n = 0; n < strings.length && n < city.points.size(); n++) {
                    city.points.get(n).position = GeoPoint.parse(strings[n]);
                }
            }
            city.minCode = item.getInt(6, -1);
            city.maxCode = item.getInt(49, -1);
            city.pickupTime = item.getLong(50, 0);
            // reqTime is the formatted text of pickupTime, so it must be computed after pickupTime
            // is read.
            city.reqTime = DriverState.formatDateTime(city.pickupTime);
            city.endTime = item.getLong(87, 0);
            city.createTime = item.getLong(110, 0);
            city.updateOrderTime = item.getLong(56, 0);
            city.paid = item.getBoolean(88, false);
            city.rating = item.getInt(91, -1);
            city.sortKey = item.getInt(159, -1);
            city.stage = item.getInt(138, 0);
            city.stageIndex = item.getInt(139, -1);
            city.urgent = item.getBoolean(146, false);
            city.extra = item.getString(148, "");
            city.score = item.getInt(151, 0);
            city.clientPhone = item.getString(2, "");
            city.stopoversEnabled = item.getBoolean(144, false);
            city.addStopEnabled = item.getBoolean(145, false);
            city.cashless = item.getBoolean(147, false);
            orders.add(city);
        }
    }

    /**
     * Reads a node with one type-3 child per stand and fills standCounts. All three fields are
     * required.
     */
    private void readStandCounts() throws Exception {
        AttributeReader list = readNode(0);
        // Same countdown pattern: one type-3 child per stand, each following the last.
        while (list.childCount-- > 0) {
            AttributeReader item = readNode(3);
            RouteStop routeStop = new RouteStop();
            routeStop.id = item.requireInt(1);
            routeStop.orderCount = item.requireInt(18);
            routeStop.driverCount = item.requireInt(19);
            standCounts.addElement(routeStop);
        }
    }

    /**
     * Fills the optional sections from the XML string held in field 135; null or empty input
     * leaves all of them at their defaults. Each section is looked up on its own, so a missing
     * element skips only that block. Errors from parsing or from the getRequired helpers are not
     * caught here and leave readBody through its throws clause, after all binary fields have been
     * read.
     */
    private void readOrderXml(String orderXml) throws Exception {
        if (TextUtils.isEmpty(orderXml)) {
            return;
        }
        Element root = XmlUtils.parseRootElement(orderXml);
        Element section = XmlUtils.getChild(root, "AcquiringOrder");
        // acquiringOrder stays null when this section is absent.
        if (section != null) {
            this.acquiringOrder = new CityEntry();
            this.acquiringOrder.id = XmlUtils.getRequiredIntAttribute(section, "State");
            this.acquiringOrder.name = XmlUtils.getStringAttribute(section, "PayUrl", null);
            this.acquiringOrder.code = XmlUtils.getStringAttribute(section, "BankOrderId", null);
        }
        section = XmlUtils.getChild(root, "CommonParams");
        if (section != null) {
            this.leftDriverPageTime = XmlUtils.getLongAttribute(section, "leftDriverPageTime", 0);
            this.maxEndBreakTime = XmlUtils.getLongAttribute(section, "maxEndBreakTime", 0);
            this.restStatusReason = XmlUtils.getStringAttribute(section, "restStatusReason", "");
        }
        section = XmlUtils.getChild(root, "UnlimitParams");
        // unlimitParams likewise stays null without this section. The attribute defaults, such as
        // type 1, apply only to attributes missing inside a present section.
        if (section != null) {
            this.unlimitParams = new RideTariff();
            this.unlimitParams.type = XmlUtils.getIntAttribute(section, "driverUnlimitPaymentType", 1);
            this.unlimitParams.timestamp = XmlUtils.getLongAttribute(section, "driverUnlimitLeftSec", 0);
            this.unlimitParams.text = XmlUtils.getStringAttribute(section, "driverUnlimitName", "");
            this.unlimitParams.inCity = XmlUtils.getBooleanAttribute(section, "Simple", false);
            this.unlimitParams.outskirts = XmlUtils.getBooleanAttribute(section, "Suburban", false);
            this.unlimitParams.intercity = XmlUtils.getBooleanAttribute(section, "Interurb", false);
        }
        section = XmlUtils.getChild(root, "NewPrelimOrders");
        if (section != null) {
            // заполение prelimOrders
            for (Element order : XmlUtils.getChildren(section, "O")) {
                PrelimOrder prelimOrder = new PrelimOrder();
                prelimOrder.id = XmlUtils.getRequiredIntAttribute(order, "Id");
                prelimOrder.declText = XmlUtils.getRequiredAttribute(order, "UtterNewDeclText");
                prelimOrders.add(prelimOrder);
            }
        }
    }

    /**
     * Order matters: root scalars come first, then the three child lists in the order the stream
     * carries them, so readStandCounts, readEvents and readOrders cannot be swapped. readOrderXml
     * runs last because it only needs a string already taken from the root.
     */
    @Override
    void readBody() throws Exception {
        AttributeReader item = readNode(0);
        this.orderState = item.requireInt(12);
        this.orderSubState = item.requireInt(13);
        this.serverTime = item.getLong(76, 0);
        this.messageCount = item.requireInt(17);
        this.interurbanCount = item.requireInt(15);
        this.preorderCount = item.requireInt(16);
        this.allOrderCount = item.requireInt(19);
        this.nearOrderCount = item.requireInt(53);
        this.myPreorderCount = item.requireInt(54);
        this.unprocessedCount = item.getInt(60, 0);
        this.tariffFlags = item.getInt(73, 0);
        this.filterOrdinal = item.requireInt(52);
        this.groupId = item.requireInt(28);
        this.removedOrderIds = item.getIntArray(55, null);
        this.photoReport = PhotoReport.parse(item.getString(132, null));
        this.newestMessageId = item.requireInt(124);
        // Overwrites the -1 initial value with -1 again when field 149 is absent.
        this.unreadMessageCount = item.getInt(149, -1);
        this.removedMessageIds = item.getIntArray(125, null);
        this.blockReason = item.getString(137, "");
        this.queuePosition = item.getInt(147, -1);
        // readHeader reads further fields of this same root reader, not a new node, so it consumes
        // nothing from the stream.
        readHeader(item);
        readStandCounts();
        readEvents();
        readOrders();
        readOrderXml(item.getString(135, null));
    }

}
