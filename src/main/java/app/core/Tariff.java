/*
 * Holds one tariff's settings and moves them between XML attributes and fields. fromXml requires
 * Cost and Name and gives the other attributes defaults. writeXml always writes Name, Cost and
 * Duration, and writes the activation and zone settings only when they are non-zero, non-empty or
 * true.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;

import org.w3c.dom.Element;

import app.xml.XmlUtils;
import app.xml.XmlWriter;

public class Tariff
{
	public int num;
	public int type;
	public int cost;
	public String name;
	public int duration;
	public int payment;
	public int activationType;
	public int activationHourStart;
	public int activationHourEnd;
	public String activationDaysOfWeek;
	public String activationTimeStr;
	public boolean enabled;
	public boolean simple;
	public boolean suburban;
	public boolean interurban;
	public int applicability;

	public static Tariff fromXml(Element root, int defaultNum) throws Exception
	{
		Tariff tariff = new Tariff();
		// defaultNum is passed as the default for the Num attribute.
		tariff.num = XmlUtils.getIntAttribute(root, "Num", defaultNum);
		tariff.type = XmlUtils.getIntAttribute(root, "Type", 1);
		// Cost and Name go through the required-attribute readers, while the others get defaults:
		// Type 1, Applicability 3, and zero, empty or false for the rest.
		tariff.cost = XmlUtils.getRequiredIntAttribute(root, "Cost");
		tariff.name = XmlUtils.getRequiredAttribute(root, "Name");
		tariff.duration = XmlUtils.getIntAttribute(root, "Duration", 0);
		tariff.payment = XmlUtils.getIntAttribute(root, "Payment", 0);
		tariff.activationType = XmlUtils.getIntAttribute(root, "ActivationType", 0);
		tariff.activationHourStart = XmlUtils.getIntAttribute(root, "ActivationHourStart", 0);
		tariff.activationHourEnd = XmlUtils.getIntAttribute(root, "ActivationHourEnd", 0);
		tariff.activationDaysOfWeek = XmlUtils.getStringAttribute(root, "ActivationDaysOfWeek", "");
		tariff.activationTimeStr = XmlUtils.getStringAttribute(root, "ActivationTimeStr", "");
		tariff.simple = XmlUtils.getBooleanAttribute(root, "Simple", false);
		tariff.suburban = XmlUtils.getBooleanAttribute(root, "Suburban", false);
		// The interurban flag is read from and written to the attribute named Interurb.
		tariff.interurban = XmlUtils.getBooleanAttribute(root, "Interurb", false);
		tariff.applicability = XmlUtils.getIntAttribute(root, "Applicability", 3);
		return tariff;
	}

	public String getZones()
	{
		return RideTariff.joinZones(simple, suburban, interurban);
	}

	/**
	 * Writes attributes only, with no start or end tag, so the caller must have an element open;
	 * num, type, payment, activationTimeStr, applicability and enabled are not written.
	 */
	public void writeXml(XmlWriter writer) throws IOException
	{
		writer.writeAttribute("Name", name);
		writer.writeIntAttribute("Cost", cost);
		writer.writeIntAttribute("Duration", duration);
		// Default values are left out: activationType 0 writes nothing, while 2 writes
		// ActivationType with value 2.
		if (activationType != 0) writer.writeIntAttribute("ActivationType", activationType);
		if (activationHourStart != 0) writer.writeIntAttribute("ActivationHourStart", activationHourStart);
		if (activationHourEnd != 0) writer.writeIntAttribute("ActivationHourEnd", activationHourEnd);
		if (!TextUtils.isEmpty(activationDaysOfWeek)) writer.writeAttribute("ActivationDaysOfWeek", activationDaysOfWeek);
		if (simple) writer.writeBooleanAttribute("Simple", true);
		if (suburban) writer.writeBooleanAttribute("Suburban", true);
		if (interurban) writer.writeBooleanAttribute("Interurb", true);
	}

}
