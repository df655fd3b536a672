/*
 * Parses an XML string into a DOM root element, then reads typed attributes and named direct
 * children from elements. Every attribute read goes through getAttribute, so "absent" means there
 * is no attribute node, and an empty value counts as present. The optional getters return the
 * caller's default only when the attribute is absent. The required getters throw a plain Exception
 * that names the missing attribute or element. A present value that is not numeric surfaces as
 * NumberFormatException from the parse call.
 */
package app.xml;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

    /**
     * A present but empty attribute yields "" rather than defaultValue.
     */
    public static String getStringAttribute(Element element, String name, String defaultValue) throws Exception {

        String value = XmlUtils.getAttribute(element, name, false);

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * The default applies only when the attribute is absent; a present value such as "yes" reaches
     * parseBoolean and throws NumberFormatException.
     */
    public static boolean getBooleanAttribute(Element element, String name, boolean defaultValue) throws Exception {

        String value = XmlUtils.getAttribute(element, name, false);

        if (value == null) {
            return  defaultValue;
        }

        return parseBoolean(value);
    }

    /**
     * Checks only direct children, in document order, and returns the first whose node name equals
     * elementName, or null; grandchildren are never matched.
     */
    public static Element getChild(Element element, String elementName) {

        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i <  nodeList.getLength(); i++) {

            if (TextUtils.equals(nodeList.item(i).getNodeName(), elementName)) {

                return (Element) nodeList.item(i);
            }
        }

        return null;
    }

    /**
     * For example, "12" gives 12L, a missing attribute gives defaultValue, and "12.5" throws
     * NumberFormatException.
     */
    public static long getLongAttribute(Element element, String name, long defaultValue) throws Exception {

        String value = XmlUtils.getAttribute(element, name, false);

        if (value != null) {
            return Long.parseLong(value);
        }

        return defaultValue;
    }


    /**
     * Values outside int range, such as "3000000000", throw NumberFormatException instead of
     * falling back to defaultValue.
     */
    public static int getIntAttribute(Element element, String name, int defaultValue) throws Exception {

        String value = XmlUtils.getAttribute(element, name, false);

        if (value != null) {
            return Integer.parseInt(value);
        }

        return defaultValue;
    }



    public static String getRequiredAttribute(Element element, String name) throws Exception {

        return XmlUtils.getAttribute(element, name, true);
    }

    /**
     * The shared lookup for every attribute getter; required decides whether a missing node throws
     * or returns null.
     */
    public static String getAttribute(Element element, String name, boolean required) throws Exception {

        Attr attr = element.getAttributeNode(name);

        if (attr == null) {

            if (required) {
                throw new Exception(String.format("Attribute %s not found", name));
            }

            return null;
        }

        return attr.getValue();
    }

    /**
     * Throws when the attribute is missing, and also when it is neither true/false nor an integer.
     */
    public static boolean getRequiredBooleanAttribute(Element element, String name) throws Exception {

        return parseBoolean(getRequiredAttribute(element, name));
    }

    /**
     * Same matching as getChild, but a missing child becomes an Exception that names it.
     */
    public static Element getRequiredChild(Element element, String elementName) throws Exception {

        Element node = getChild(element, elementName);

        if (node == null) {
            throw new Exception(String.format("Element %s not found", elementName));
        }

        return node;
    }

    /**
     * Never returns null; no matches gives an empty list, and matches keep document order.
     */
    public static List<Element> getChildren(Element element, String elementName) {

        List<Element> elements = new ArrayList<>();
        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i <  nodeList.getLength(); i++) {

            if (TextUtils.equals(nodeList.item(i).getNodeName(), elementName)) {

                elements.add((Element) nodeList.item(i));
            }
        }

        return elements;
    }

    /**
     * The value must be present and parseable as a double, or an exception propagates.
     */
    public static double getRequiredDoubleAttribute(Element element, String name) throws Exception {

        return Double.parseDouble(getRequiredAttribute(element, name));
    }

    public static long getRequiredLongAttribute(Element element, String name) throws Exception {

        return Long.parseLong(getRequiredAttribute(element, name));
    }

    public static int getRequiredIntAttribute(Element element, String name) throws Exception {

        return Integer.parseInt(getRequiredAttribute(element, name));
    }

    /** The names CardBindingActivity uses: parseRootElement, a required int and a required attribute. */
    public static Element parse(String xml) throws Exception {
        return parseRootElement(xml);
    }

    /**
     * Short alias; a missing attribute throws, with no default.
     */
    public static int getInt(Element element, String name) throws Exception {
        return getRequiredIntAttribute(element, name);
    }

    public static String getString(Element element, String name) throws Exception {
        return getRequiredAttribute(element, name);
    }

    /**
     * Returns the document's root element; any failure while configuring, building or parsing is
     * rethrown under one message.
     */
    public static Element parseRootElement(String xml) throws Exception {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Keep external entities out where the parser supports turning them off.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Both calls share one try, so if the first feature is rejected, the second is
                // never attempted.
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            // The parser receives characters from a StringReader, not bytes, so the text is
            // already decoded before parsing starts.
            InputSource is = new InputSource(new StringReader(xml));
            Document document = builder.parse(is);

            return document.getDocumentElement();
        }
        catch (Exception e) {
            // The original exception type and stack trace are dropped; only its message survives,
            // which may read "null" when the cause has none.
            throw new Exception("Root element not found: " + e.getMessage());
        }
    }

    /**
     * Accepts "true" or "false" in any case; otherwise the value must be a number, where 1 means true.
     */
    private static boolean parseBoolean(String value) {

        if ("true".equalsIgnoreCase(value)) {
            return true;
        }

        if ("false".equalsIgnoreCase(value)) {
            return false;
        }

        // Anything else must be an integer, e.g. "1" → true, "2" or "0" → false, and " true" with
        // a leading space throws NumberFormatException.
        return Integer.parseInt(value) == 1;
    }
}
