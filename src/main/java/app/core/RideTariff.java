/*
 * Describes a ride tariff by a type code and the zones it covers, with helpers that build display
 * text for both.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;

public class RideTariff {
	public long timestamp = 0;
	public int type = 0;
	public boolean inCity;
	public boolean outskirts;
	public boolean intercity;
	public String text = "";

	/**
	 * Types 1 and 2 have labels, and any other value gives an empty string.
	 */
	public String getTypeName() {
		if (type == 1) {
			return "Безлимит";
		} else if (type == 2) {
			return "Скидочный тариф";
		} else {
			return "";
		}
	}

	public String getZonesText() {
		return joinZones(inCity, outskirts, intercity);
	}

	/**
	 * Zones are listed in a fixed order and joined with ", ". For example, inCity and intercity
	 * give "город, межгород", and no zones give "".
	 */
	public static String joinZones(boolean inCity, boolean outskirts, boolean intercity) {
		ArrayList<String> list = new ArrayList<>();
		if (inCity) list.add("город");
		if (outskirts) list.add("пригород");
		if (intercity) list.add("межгород");
		return TextUtils.join(", ", list);
	}
}
