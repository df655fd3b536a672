/*
 * Parses city options from XML. It returns null for empty input or any failure, and a list,
 * possibly empty, otherwise.
 */
package app.core;

import android.text.TextUtils;

import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CityOption {
	public int id;
	public String name;

	public static ArrayList<CityOption> parseCityOptions(String s) {
		if (TextUtils.isEmpty(s)) return null;
		try {
			Element root = XmlUtils.parseRootElement(s);
			List<Element> items = XmlUtils.getChildren(root, "City");
			ArrayList<CityOption> options = new ArrayList<CityOption>();
			for (Element ce : items) {
				CityOption co = new CityOption();
				// Both Id and Name are required, so one bad City element makes the whole call
				// return null.
				co.id = XmlUtils.getRequiredIntAttribute(ce, "Id");
				co.name = XmlUtils.getRequiredAttribute(ce, "Name");
				options.add(co);
			}
			return options;
		} catch (Exception e) {
			return null;
		}
	}
}
