/*
 * Builds chat messages from server XML: each ChatMessage element's attributes fill the public
 * fields, and its time is shifted by the order state's server time delta.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.xml.XmlUtils;

public class ChatMessage
{
	public int id = -1;
	public String sender = "";
	public String text = "";
	public long time = 0;
	public boolean mine = false;

	public ChatMessage()
	{
	}
	
	public ChatMessage(Element element, long timeOffset) throws Exception
	{
		id = XmlUtils.getIntAttribute(element, "Id", -1);
		sender = XmlUtils.getStringAttribute(element, "Sender", "");
		text = XmlUtils.getStringAttribute(element, "Text", "");
		// Stored time is the server Time plus timeOffset; e.g. Time 1000 with an offset of 250
		// stores 1250.
		time = XmlUtils.getLongAttribute(element, "Time", 0) + timeOffset;
		mine = XmlUtils.getBooleanAttribute(element, "Mine", false);
	}
	
	public static List<ChatMessage> parseMessages(String data)
	{
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		try
		{
			long timeOffset = TaxiApplication.orderState.serverTimeDelta;
			Element root = XmlUtils.parseRootElement(data);
			NodeList list = root.getElementsByTagName("ChatMessage");
			for (int i = 0; i < list.getLength(); ++i)
			{
				Element element = (Element)list.item(i);
				messages.add(new ChatMessage(element, timeOffset));
			}
			return messages;
		}
		catch (Exception exception)
		{
			// Any failure, even on the last element, discards the messages parsed so far and
			// returns an empty list.
			AppLog.error(new ChatMessage(), "Ошибка при разборе " +
					"xml с сообщением чата: " + exception.getMessage());
			return new ArrayList<ChatMessage>();
		}
	}
	
}
