/*
 * Builds the list of tariff zones from one node. When field 135 holds XML, parseZones reads every
 * TariffZone element together with its polygon; otherwise parseLegacyZone builds a single unnamed
 * zone from plain fields. readBody creates a fresh list before either parser adds to it.
 */
package app.messages;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

import app.trip.GeoPoint;
import app.trip.Tariff;
import app.xml.XmlUtils;

public class TariffZoneResponse extends BaseNode {

    /**
     * Null until readBody runs; both parsers append to it, so it must be created first.
     */
    public ArrayList<Tariff> tariffZones;

    /**
     * парсим TariffZones:
     * <TariffZones><TariffZone Name=... MinuteCost=... [...]><Zone><Node lat=... lon=... /></Zone></TariffZone></TariffZones>
     * @param xml <TariffZones>
     */
    private void parseZones(String xml) throws Exception {
        Element root = XmlUtils.parseRootElement(xml);
        Element zones = XmlUtils.getRequiredChild(root, "TariffZones");
        // Every attribute read below uses a getRequired helper, so an omitted attribute on any
        // zone ends parsing through the method's throws clause.
        for (Element zone : XmlUtils.getChildren(zones, "TariffZone")) {
            Tariff minuteZone = new Tariff();
            minuteZone.name = XmlUtils.getRequiredAttribute(zone, "Name");
            minuteZone.freeMinutes = XmlUtils.getRequiredIntAttribute(zone, "MinimumMinutes");
            minuteZone.distanceLimit = XmlUtils.getRequiredDoubleAttribute(zone, "MinimumKilometers");
            minuteZone.pricePerMinute = XmlUtils.getRequiredDoubleAttribute(zone, "MinuteCost");
            minuteZone.pricePerKm = XmlUtils.getRequiredDoubleAttribute(zone, "KilometerCost");
            minuteZone.type = XmlUtils.getRequiredIntAttribute(zone, "TaximeterType");
            minuteZone.minimumFare = XmlUtils.getRequiredIntAttribute(zone, "SpeedLimitKmH");
            minuteZone.freeWaitSeconds = XmlUtils.getRequiredIntAttribute(zone, "DowntimeDelaySeconds");
            minuteZone.roundEnabled = XmlUtils.getRequiredBooleanAttribute(zone, "RoundEnabled");
            minuteZone.roundStep = XmlUtils.getRequiredIntAttribute(zone, "CarriageRoundStep");
            minuteZone.roundThreshold = XmlUtils.getRequiredIntAttribute(zone, "CarriageRoundTreshold");
            // полигон зоны
            Element zoneNode = XmlUtils.getRequiredChild(zone, "Zone");
            // Nodes are added in document order, so the polygon keeps the server's vertex order; a
            // Zone with no Node children leaves the polygon as Tariff created it.
            for (Element node : XmlUtils.getChildren(zoneNode, "Node")) {
                minuteZone.polygon.add(new GeoPoint(
                    XmlUtils.getRequiredDoubleAttribute(node, "lat"),
                    XmlUtils.getRequiredDoubleAttribute(node, "lon")
                ));
            }
            tariffZones.add(minuteZone);
        }
    }

    /**
     * если сервер не прислал TariffZones - читаем тариф из полей сообщения
     */
    @Deprecated
    private void parseLegacyZone(AttributeReader node) throws Exception {
        Tariff minuteZone = new Tariff();
        // Fields carry no name, so the zone gets an empty one.
        minuteZone.name = "";
        minuteZone.freeMinutes = node.requireInt(92);
        minuteZone.distanceLimit = node.requireDouble(93);
        minuteZone.pricePerMinute = node.requireDouble(94);
        minuteZone.pricePerKm = node.requireDouble(95);
        minuteZone.type = node.requireInt(96);
        minuteZone.minimumFare = node.requireInt(106);
        minuteZone.freeWaitSeconds = node.requireInt(107);
        // Type 0 becomes type 3 when flag 115 is false, and any other type is kept. Example: type
        // 0 with 115 true stays 0, while type 0 with 115 false becomes 3. Because of
        // short-circuiting, field 115 is read, and so required, only when the type is 0.
        if (minuteZone.type == 0 && !node.requireBoolean(115)) {
            minuteZone.type = 3;
        }
        minuteZone.roundEnabled = node.requireBoolean(119);
        minuteZone.roundStep = node.requireInt(120);
        minuteZone.roundThreshold = node.requireInt(121);
        tariffZones.add(minuteZone);
    }

    /**
     * An empty or missing field 135 selects the legacy path, so exactly one parser runs per
     * message.
     */
    @Override
    void readBody() throws Exception {
        AttributeReader node = readNode(0);
        // A new list on each call, so reading again replaces the earlier zones instead of adding
        // to them.
        this.tariffZones = new ArrayList<>();
        String tariffXml = node.getString(135, "");
        if (TextUtils.isEmpty(tariffXml)) {
            parseLegacyZone(node);
        }
        else {
            parseZones(tariffXml);
        }
    }

}
