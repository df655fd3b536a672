/*
 * A TcpConnection fixed to create plain Packet instances for its listener.
 */
package net.renvatec;

public class PacketConnection extends TcpConnection<Packet> {

	public PacketConnection(ConnectionListener<Packet> listener) {
		super(listener, Packet.class);
	}

}
