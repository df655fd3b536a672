/*
 * One decoded frame, holding its type code and its binary and/or text payload.
 */
package net.renvatec;

public class Packet {
	public byte[] data;
	public String text;
	public int type;
}
