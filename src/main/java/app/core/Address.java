/*
 * Parses street addresses from XML, formats them for display and writes them back to XML.
 * parseAddresses builds each item through the Element constructor, which resets the fields on any
 * error, so a bad item comes out empty and the list drops it. writeXml uses the same Street, House
 * and LHouse attribute names that the Element constructor reads, so written addresses can be
 * parsed back.
 */
package app.core;

import android.text.TextUtils;

import app.xml.XmlUtils;
import app.xml.XmlWriter;
import app.util.AddressFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Address {
    public String street;
    public int house;
    public String houseLetter;

    public Address () {
        reset();
    }

    /**
     * Only a failure of the whole document, such as an unparsable root, gives an empty list.
     * Errors in single items are absorbed by the Element constructor.
     */
    public static List<Address> parseAddresses(String xml) {
        try {
            ArrayList<Address> list = new ArrayList<Address>();
            Element root = XmlUtils.parseRootElement(xml);
            List<Element> items = XmlUtils.getChildren(root, "Address");
            for (int i = 0; i < items.size(); i++) {
                Address address = new Address(items.get(i));
                if (!address.isEmpty()) {
                    list.add(address);
                }
            }
            return list;
        } catch (Exception ex) {
            AppLog.error(new Address(), "Ошибка при разбора списка адресов");
            return new ArrayList<Address>();
        }
    }

    /**
     * The house number and letter are added only when house is positive, so house 0 yields the
     * street alone. With street "Lenina", house 5 and letter "a", a letter type other than 1 gives
     * "Lenina 5a" and type 1 gives "Lenina 5/a".
     */
    public String getFullAddress() {
        String newAddress = street;
        if (house > 0) {
            newAddress += " " + String.valueOf(house);
            if (AddressFormat.getLetterType(houseLetter) != 1) {
                newAddress += houseLetter;
            } else {
                newAddress += "/" + houseLetter;
            }
        }
        return newAddress;
    }

    public void writeXml(XmlWriter writer, String tagName) throws IOException {
        writer.startTag(tagName);
        writer.writeAttribute("Street", street);
        writer.writeIntAttribute("House", house);
        writer.writeAttribute("LHouse", houseLetter);
        writer.endTag();
    }

    public void reset() {
        street = "";
        house = 0;
        houseLetter = "";
    }

    /**
     * True only when both the street is empty and the house is below 1. A street alone or a house
     * number alone counts as non-empty.
     */
    public boolean isEmpty() {
        return  TextUtils.isEmpty(street) && house < 1;
    }

    /**
     * All three attributes are required. If any is missing or invalid, reset() clears every field,
     * so nothing is left partly filled from the element.
     */
    public Address(Element element) {
        try {
            street = XmlUtils.getRequiredAttribute(element, "Street");
            house = XmlUtils.getRequiredIntAttribute(element, "House");
            houseLetter = XmlUtils.getRequiredAttribute(element, "LHouse");
        } catch (Exception ex) {
            AppLog.error(this, "Ошибка при разборе XML адреса");
            reset();
        }
    }
}
