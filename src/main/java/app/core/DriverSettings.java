/*
 * Holds per-driver settings and converts them to and from a DriverCustomSettings XML element.
 * Parse and write errors are shown through Dialogs.showError instead of being thrown, and a fresh
 * default instance is returned.
 */
package app.core;

import android.text.TextUtils;

import app.xml.XmlUtils;
import app.xml.XmlWriter;
import app.util.Dialogs;

import java.io.IOException;

import org.w3c.dom.Element;

public class DriverSettings {
	public String sberOnlinePhone;

	public static DriverSettings parse(String xml) {
		try {
			// The field is not initialised here, so an empty input gives sberOnlinePhone as null,
			// while fromXml defaults a missing attribute to "".
			if (TextUtils.isEmpty(xml)) return new DriverSettings();
			return fromXml(XmlUtils.parseRootElement(xml));
		} catch (Exception ex) {
			Dialogs.showError(ex);
			return new DriverSettings();
		}
	}

	@Override
	public DriverSettings clone() {
		// Copies by round-tripping through XML. If writing fails, toXmlString returns "" and the
		// copy is a default instance.
		return parse(toXmlString());
	}

	public String toXmlString() {
		try {
			XmlWriter writer = new XmlWriter();
			writeXml(writer);
			writer.finish();
			return writer.getResult();
		} catch (Exception ex) {
			Dialogs.showError(ex);
			return "";
		}
	}

	public void writeXml(XmlWriter writer) throws IOException {
		writer.startTag("DriverCustomSettings");
		writer.writeAttribute("SberOnlinePhone", sberOnlinePhone);
		writer.endTag();
	}

	public static DriverSettings fromXml(Element element) throws Exception {
		DriverSettings values = new DriverSettings();
		values.sberOnlinePhone = XmlUtils.getStringAttribute(element, "SberOnlinePhone", "");
		return values;
	}
}
