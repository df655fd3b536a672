/*
 * Callbacks a connection uses to report decoded packets and changes in its connection state.
 */
package net.renvatec;

public interface ConnectionListener<T extends Packet> {

	void onPacketReceived(T packet);

	void onConnectionChanged(boolean isConnected);
}
