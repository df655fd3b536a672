/*
 * Builds a notification channel from an id, a display name and an importance level.
 */
package app.core;

import android.app.NotificationChannel;

public final class ChannelFactory {
	public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
