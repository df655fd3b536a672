/*
 * Holds an order being edited and converts it to and from a Declaration XML element. The XML
 * constructor fills the fields from the root's attributes and its required FromAddress and
 * ToAddress children; a parse error or an id of 0 returns it to the blank state that reset sets
 * up. writeXml emits a single Declaration element with both addresses nested inside it, then
 * finishes the writer.
 */
package app.core;

import java.io.IOException;

import org.w3c.dom.Element;

import app.xml.XmlUtils;
import app.xml.XmlWriter;

public class TaxiOrder
{
	public int id;
	public String phone;
	public Address fromAddress;
	public Address toAddress;
	public int fromCity;
	public int toCity;
	public String comment;
	public String entrance;

	public TaxiOrder()
	{
		reset();
	}

	/**
	 * Gives every field a non-null value: empty strings, zero ids and new Address objects.
	 */
	private void reset()
	{
		this.id = 0;
		this.phone = "";
		this.fromCity = 0;
		this.toCity = 0;
		this.fromAddress = new Address();
		this.toAddress = new Address();
		this.entrance = "";
		this.comment = "";
	}

	public void writeXml(XmlWriter writer) throws IOException
	{
		writer.startTag("Declaration");
		writer.writeIntAttribute("ID", this.id);
		writer.writeAttribute("Phone", this.phone);
		writer.writeIntAttribute("FromCity", this.fromCity);
		writer.writeIntAttribute("ToCity", this.toCity);
		writer.writeAttribute("Entrance", this.entrance);
		writer.writeAttribute("Comment", this.comment);
		// Roadside is 0 when the order state's isGdgv flag is set, and 1 otherwise.
		writer.writeIntAttribute("Roadside", TaxiApplication.orderState.isGdgv ? 0 : 1);
		this.fromAddress.writeXml(writer, "FromAddress");
		this.toAddress.writeXml(writer, "ToAddress");
		writer.endTag();
		writer.finish();
	}

	public boolean isNew()
	{
		// Ids of zero or below mark a new order; reset sets the id to 0.
		return this.id <= 0;
	}

	public TaxiOrder(String orderXml)
	{
		try
		{
			Element rootElement = XmlUtils.parseRootElement(orderXml);
			this.id = XmlUtils.getIntAttribute(rootElement, "ID", 0);
			this.phone = XmlUtils.getStringAttribute(rootElement, "Phone", "");
			this.fromAddress = new Address(XmlUtils.getRequiredChild(rootElement, "FromAddress"));
			this.toAddress = new Address(XmlUtils.getRequiredChild(rootElement, "ToAddress"));
			this.fromCity = XmlUtils.getIntAttribute(rootElement, "FromCity", 0);
			this.toCity = XmlUtils.getIntAttribute(rootElement, "ToCity", 0);
			this.comment = XmlUtils.getStringAttribute(rootElement, "Comment", "");
			this.entrance = XmlUtils.getStringAttribute(rootElement, "Entrance", "");
			// An id of 0 discards everything parsed, addresses included.
			if (this.id == 0)
				reset();
		}
		catch (Exception exception)
		{
			AppLog.error(this, "Ошибка при разборе xml с редактируемым заказом");
			reset();
		}
	}

}
