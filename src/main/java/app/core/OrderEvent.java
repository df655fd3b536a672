/*
 * Data for one order event that OrderNotifier reads to pick a sound and build the title and text
 * it shows.
 */
package app.core;

public class OrderEvent {
	public int orderId;
	public int eventType;
	public String text;
	public String title;
	public int status;
	public boolean alert;
	public String details;
}
