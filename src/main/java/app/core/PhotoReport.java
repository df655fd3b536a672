/*
 * Parses a photo report from a DriverPhotoReport XML element into its attributes and a list of
 * photos. Each photo keeps a reference back to its report. Null input or any parse error gives
 * null rather than a partial report.
 */
package app.core;

import app.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoReport {
	public int id;
	public String name;
	public String description;
	public String comment;
	public int reportState;
	public ArrayList<Photo> photos = new ArrayList<Photo>();

	public static PhotoReport parse(String xml) {
		if (xml == null) {
			return null;
		}
		PhotoReport result = new PhotoReport();
		try {
			Element root = XmlUtils.parseRootElement(xml);
			// Any other root tag is rejected, and the resulting exception ends in the catch below.
			if (!"DriverPhotoReport".equals(root.getTagName())) {
				throw new Exception(String.format("Неверное имя {0}. Ожидается DriverPhotoReport", root.getTagName()));
			}
			result.id = XmlUtils.getRequiredIntAttribute(root, "Id");
			result.name = XmlUtils.getRequiredAttribute(root, "Name");
			result.description = XmlUtils.getRequiredAttribute(root, "Desc");
			result.comment = XmlUtils.getRequiredAttribute(root, "Comment");
			result.reportState = XmlUtils.getRequiredIntAttribute(root, "ReportState");

			// A report without a Photos element is valid and keeps an empty photo list. When there
			// are several Photos elements, only the first is read.
			NodeList listNodes = root.getElementsByTagName("Photos");
			if (listNodes.getLength() == 0) {
				return result;
			}
			Element listElement = (Element) listNodes.item(0);
			// getElementsByTagName also finds Photo elements nested deeper inside the list
			// element.
			NodeList photoNodes = listElement.getElementsByTagName("Photo");
			for (int i = 0; i < photoNodes.getLength(); i++) {
				Element nodeElement = (Element) photoNodes.item(i);
				Photo photo = new Photo(result);
				photo.name = XmlUtils.getRequiredAttribute(nodeElement, "Name");
				photo.description = XmlUtils.getRequiredAttribute(nodeElement, "Desc");
				result.photos.add(photo);
			}

		} catch (Exception e) {
			AppLog.error(result, "Ошибка при разборе фотоотчета");
			// Fields already filled are discarded, and the caller gets null.
			return null;
		}
		return result;
	}

	public static class Photo {
		public PhotoReport report;
		public String name;
		public String description;

		public Photo(PhotoReport report) {
			this.report = report;
		}
	}
}
