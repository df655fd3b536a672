/*
 * Parses cities from XML into id and name pairs. Elements whose ID is absent or 0 are left out.
 */
package app.core;

import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CityItem {
    public int id;
    public String name;
    public CityItem()
    {
        id = 0;
        name = "";
    }

    public static List<CityItem> parseCities(String xmlCities) {
        ArrayList<CityItem> cities = new ArrayList<CityItem>();
        try {
            Element root = XmlUtils.parseRootElement(xmlCities);
            // getElementsByTagName matches City elements at any depth below the root, not only
            // direct children.
            NodeList list = root.getElementsByTagName("City");
            for (int i = 0; i < list.getLength(); i++) {
                CityItem city = new CityItem((Element)list.item(i));
                // A missing ID defaults to 0, so entries without an ID are skipped.
                if (city.id != 0) cities.add(city);
            }
            return cities;
        } catch (Exception e) {
            // Any exception throws away the cities already read and returns an empty list.
            AppLog.error(new CityItem(), "Ошибка при разборе списка городов");
            return new ArrayList<CityItem>();
        }
    }

    public CityItem(Element element) throws Exception {
        id = XmlUtils.getIntAttribute(element, "ID", 0);
        name = XmlUtils.getStringAttribute(element, "Name", "");
    }
}
