/*
 * Holds ensureSupport, which does nothing in its current body.
 */
package app.core;

public final class ChannelSetup {
	public static void ensureSupport() {
	}
}
