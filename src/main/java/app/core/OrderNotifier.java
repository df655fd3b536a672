/*
 * Turns order-state responses into sounds, toasts and system notifications. visit accepts only
 * nodes of type 9. For each one it handles the response's events first, then its orders, and
 * checks proposed orders only when no assigned-type order was found. Every message goes through
 * notifyUser to showOrderNotification, which posts under a fixed id, so a new notification
 * replaces the previous one. lastOrderId is static and shared by all instances, while handledIds
 * belongs to each instance.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.messages.BaseNode;
import app.messages.NodeVisitor;
import app.messages.OrderStateResponse;
import com.braladex.taxi.R;

import com.braladex.taxi.activity.LoginInet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Vector;

public class OrderNotifier implements NodeVisitor {

	/**
	 * Id of the last order reported by notifyOrderState. It is reset to 0 when a response holds
	 * none of those statuses.
	 */
	private static int lastOrderId;

	private boolean muted = false;
	public ArrayList<Integer> handledIds = new ArrayList<Integer>();

	// Notifies once per order id about orders assigned or offered to the driver.
	public static boolean notifyOrderState(AbstractList<City> items, boolean force) {
		// Returns true at the first order with status 12, 22, 16 or 17, even when that order was
		// already reported. So a repeated response with order 5 at status 12 plays no sound, yet
		// still suppresses the proposed-order check.
		for (City order : items) {
			if (order.status == 12
				|| order.status == 22
				|| order.status == 16
				|| order.status == 17) {
				if (order.id != lastOrderId) {
					lastOrderId = order.id;
					if ((order.status == 12) || (order.status == 22)) {
						TaxiApplication.getInstance().playEventSound(order);
						notifyUser("На вас назначен заказ", order.getRouteSummary(), force, -1);
					} else if (order.status == 16) {
						TaxiApplication.getInstance().playEventSound(order);
						notifyUser("Вам педложен интересный заказ", order.getRouteSummary(), force, -1);
					} else if (order.status == 17) {
						TaxiApplication.getInstance().playEventSound(order);
						notifyUser("Вам назначен попутный заказ", order.getRouteSummary(), force, -1);
					}
				}
				return true;
			}
		}
		// Resetting here means that, after a response without a matching order, the same order
		// showing up again is announced again.
		lastOrderId = 0;
		return false;
	}

	/**
	 * Unlike notifyOrderState this keeps no memory, so the first order with status 13, 18, 20 or
	 * 23 is announced on every call. Its id goes into the notification intent.
	 */
	public static boolean notifyProposedOrders(AbstractList<City> items, boolean force) {
		for (City order : items) {
			if (order.status == 13
				|| order.status == 18
				|| order.status == 20
				|| order.status == 23) {
				TaxiApplication.getInstance().playEventSound(order);
				String body = order.getRouteSummary();
				if (order.comment != null && !order.comment.isEmpty()) {
					body += "\r\n\r\n" + order.getFormattedTitle();
				}
				notifyUser("Вам предложен заказ", body, force, order.id);
				return true;
			}
		}
		return false;
	}

	/**
	 * When force is true, a toast with the caption and text separated by a blank line is shown.
	 * The system notification is posted in every case.
	 */
	private static void notifyUser(String caption, String text, boolean force, int nextOrderId) {
		if (force) {
			showToast(caption + "\r\n\r\n" + text);
		}
		showNotification(caption + ": " + text, nextOrderId);
	}

	private void handleEvent(OrderEvent e) {
		// Comparing the Integer with an int unboxes it, so ids are compared by value. An order id
		// is acted on only once for the life of this instance, whatever its event type.
		for (Integer id : handledIds) {
			if (id == e.orderId) {
				return;
			}
		}
		handledIds.add(e.orderId);
		// Event type 6 uses the alert sound, and all other types use the orderEvent sound.
		if (e.eventType == 6) {
			TaxiApplication.getInstance().playAlertSound();
		} else {
			TaxiApplication.soundPlayer.play(R.raw.orderEvent);
		}
		notifyUser(e.title, e.text, true, -1);
	}

	private void handleEvents(Vector<OrderEvent> items) {
		if (items.isEmpty()) {
			return;
		}
		for (OrderEvent event : items) {
			handleEvent(event);
		}
	}

	public static void showOrderNotification(Context context, String body, int nextOrderId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 24 the method returns without posting when the user has turned off
		// notifications for the app.
		if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 26) {
			createOrderChannel(context);
		}

		Intent intent = new Intent(context, LoginInet.class);
		intent.putExtra("NotificationProposedOrderId", nextOrderId);
		intent.putExtra("NotificationForwardTo", "Regions");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by those of the latest notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.largeIcon);
		// The channel id passed to the builder must match the id in createOrderChannel, or the
		// notification has no channel on API 26 and later.
		Notification notification = new NotificationCompat.Builder(context, "com.braladex.taxi")
				.setContentTitle(context.getString(R.string.appName))
				.setContentText(body)
				.setSmallIcon(R.drawable.smallIcon)
				.setColor(0xFFEF6C00)
				.setLargeIcon(largeBitmap)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		// The constant id 11 makes each post replace the one before it.
		manager.notify(11, notification);
	}

	public static void showNotification(String body, int nextOrderId) {
		// nextOrderId is -1 when the notification is not for a proposed order.
		showOrderNotification(TaxiApplication.getAppContext(), body, nextOrderId);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void createOrderChannel(Context context) {
		ChannelSetup.ensureSupport();
		NotificationChannel channel = ChannelFactory.createChannel("com.braladex.taxi",
			context.getString(R.string.appName),
			NotificationManager.IMPORTANCE_DEFAULT);
		channel.setShowBadge(false);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// Creating a channel whose id already exists does not create a duplicate, so calling
			// this before every notification is harmless.
			manager.createNotificationChannel(channel);
		}
	}

	private static void showToast(String text)
	{
		TaxiApplication.showMessage(text);
	}

	public void setMuted(boolean value) {
		muted = value;
	}

	@Override
	public void begin() {

	}

	@Override
	public void end() {

	}

	@Override
	public boolean matches(BaseNode node) {
		return false;
	}

	@Override
	public void visit(BaseNode node) {
		// While muted, events are not recorded in handledIds either, so they can still be
		// announced after unmuting.
		if (muted) {
			return;
		}

		// order state response
		if (node.type == 9) {
			OrderStateResponse response = (OrderStateResponse) node;
			handleEvents(response.events);
			if (!notifyOrderState(response.orders, true)) {
				notifyProposedOrders(response.orders, true);
			}
		}
	}
}
