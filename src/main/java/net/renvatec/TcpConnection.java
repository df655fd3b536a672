/*
 * Keeps one plain or TLS socket to a server and exchanges framed packets over it. Each frame is
 * the byte 0x68, a type byte, a little-endian 4-byte payload length, then the payload. connect
 * opens the socket and stores its streams. Each readFromSocket pass appends incoming bytes to
 * receiveBuffer until the 500 ms read timeout, then cuts out complete frames and hands each one to
 * the listener. sendPacket writes one frame, and a read or write failure ends in disconnect, which
 * clears the shared state and tells the listener.
 */
package net.renvatec;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.util.Dialogs;
import app.base.AppContext;

public class TcpConnection<T extends Packet> {

	/**
	 * Receives each decoded packet and each connect or disconnect; when null, those events are
	 * dropped.
	 */
	private ConnectionListener<T> listener;

	private Socket socket = null;
	private InputStream input;
	private OutputStream output;
	private boolean secure;

	/**
	 * Bytes received but not yet decoded, possibly ending in a partial frame between passes; null
	 * before data first arrives and after disconnect.
	 */
	private byte[] receiveBuffer;

	/**
	 * Used to create each decoded packet, so T needs an accessible no-argument constructor.
	 */
	private Class<T> packetClass;

	public TcpConnection(ConnectionListener<T> listener, Class<T> packetClass) {
		this.listener = listener;
		this.packetClass = packetClass;
	}


	/**
	 * Closes output, then input, then the socket; each failure is logged and swallowed, so one
	 * failed close does not stop the next.
	 */
	private void closeStreams(Socket s, InputStream is, OutputStream os) {
		try {
			if(os != null) {
				try {
					os.close();
				} catch (Exception ex) {
					Dialogs.log("outputStream.close error. " + ex.getMessage());
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					Dialogs.log("inputStream.close error. " + ex.getMessage());
				}
			}
			if(s != null) {
				s.close();
			}
		}
		catch( Exception ex) {
			Dialogs.log("CloseSocketAndStreams error. " + ex.getMessage());
		}
	}

	/**
	 * Decodes the first frame in receiveBuffer and removes it; returns null and leaves the buffer
	 * untouched while no full frame is present, and throws on a bad signature or unknown type.
	 */
	private T readPacket() throws Exception {
		if(receiveBuffer == null) {
			return null;
		}

		// The 6 header bytes are the signature, the type and the 4-byte length.
		if(receiveBuffer.length < 6) {
			return null;
		}

		PacketBuffer buf = new PacketBuffer(receiveBuffer);

		int sign = buf.readUnsignedByte();
		if(sign != 0x68){
			throw new Exception("Invalid signature: " + receiveBuffer[0]);
		}

		int packetDataType = buf.readUnsignedByte();
		int length = buf.readInt();
		// Example: a 10-byte payload needs 16 buffered bytes; with 12 the frame waits for a later
		// read.
		if( receiveBuffer.length < length+6){
			return null;
		}

		byte[] arr = buf.readBytes(length);

		// Delete the received packet from receiveBuffer
		receiveBuffer = Arrays.copyOfRange(receiveBuffer, 6 + length, receiveBuffer.length);

		T packet = packetClass.newInstance();

		packet.type = packetDataType;
		switch(packetDataType) {
			case 1: // binary data
				packet.data = arr;
				break;
			case 2: // CP-1251 text
				packet.text = new String(arr, "Cp1251");
				break;
			case 3: // UTF-8 text
				packet.text = new String(arr, "UTF-8");
				break;
			// A payload under 4 bytes makes the second copyOfRange throw, which readFromSocket
			// turns into a disconnect.
			case 6: // 4 bytes of data followed by UTF-8 text
				packet.data = Arrays.copyOfRange(arr, 0, 4);
				packet.text = new String(Arrays.copyOfRange(arr, 4, arr.length), "UTF-8");
				break;
			default:
				throw new Exception("Unknown packet date type: " + packetDataType);
		}

		return packet;
	}


	/**
	 * datalen records the buffer size before this pass, so a pass that brought no new bytes skips
	 * decoding, and end of stream disconnects only when nothing arrived in this pass.
	 */
	public void readFromSocket() {
		int datalen = 0;
		try {
			if(!isConnected()) {
				return;
			}

			datalen = receiveBuffer == null ? 0: receiveBuffer.length;

			byte[] buffer = new byte[16*1024];
			try {
				while(true) {
					int loaded = input.read(buffer);
					// -1: the server closed the connection; once what came before it is dispatched, it is dropped
					if (loaded < 0 && (receiveBuffer == null || datalen == receiveBuffer.length)) {
						disconnect();
						return;
					}
					// A -1 after new bytes in this pass ends the loop so those bytes are decoded
					// first; the next pass reads -1 with no new data and disconnects.
					if (loaded <= 0)
						break;

					// Merge loaded data with buffer
					if (receiveBuffer == null) {
						receiveBuffer = new byte[loaded];
						System.arraycopy(buffer, 0, receiveBuffer, 0, loaded);
					}
					else {
						byte[] buf = new byte[receiveBuffer.length + loaded];
						System.arraycopy(receiveBuffer, 0, buf, 0, receiveBuffer.length);
						System.arraycopy(buffer, 0, buf, receiveBuffer.length, loaded);
						receiveBuffer = buf;
					}

				}
			} catch (SocketTimeoutException ex) {
			}

			if (receiveBuffer == null)
				return;

			// Nothing new arrived, so a buffered partial frame cannot have completed.
			if (datalen == receiveBuffer.length)
				return;

			// Several frames may arrive in one pass; decoding continues until readPacket finds no
			// complete frame.
			while (true) {
				T packet = readPacket();

				if(packet == null)
					break;

				if (listener != null) {
					listener.onPacketReceived(packet);
				}
			}
		}
		catch(Exception ex) {
			// Protocol and I/O errors both end here, which sends an event and drops the connection
			// along with any buffered bytes.
			AppContext.sendEvent("EVENT_CONNECTION_ERROR", "message", "ReadFromSocket error: " + ex.getMessage());
			disconnect();
		}
	}


	/**
	 * Type 0 gives a plain socket, 1 and 3 TLS checked against the platform's default trust, 2 TLS
	 * that trusts only cert, and any other value throws. Fields are set only after every step
	 * succeeds, so a failure leaves isConnected false.
	 */
	public void connect(String srvAddr, String srvPort, int certVerificationType, Certificate cert) throws Exception {
		String address = srvAddr + ":" + srvPort;
		Dialogs.log("Connecting to server " + address);
		Socket s = null;
		InputStream is = null;
		OutputStream os = null;

		secure = certVerificationType != 0;

		try {
			if(certVerificationType == 0) {
				// Unsecure connection
				s = new Socket(srvAddr, Integer.parseInt(srvPort));
			}
			else {
				SSLContext sc = SSLContext.getInstance("TLS");
				if (certVerificationType == 1) {
					// The platform's trusted certificates check the server, as for type 3
					sc.init(null, null, null);
				}
				else if (certVerificationType == 2) {
					if (cert == null) {
						throw new Exception("Invalid parameter: certificate is null");
					}

					String keyStoreType = KeyStore.getDefaultType();
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					keyStore.load(null, null);
					// The key store holds only this certificate, so the server's chain must lead
					// to it.
					keyStore.setCertificateEntry("ca", cert);

					String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
					tmf.init(keyStore);

					sc.init(null, tmf.getTrustManagers(), null);
				}
				else if (certVerificationType == 3) {
					sc.init(null, null, null);
				}
				else {
					throw new Exception("Invalid parameter: unknown certificate type " + Integer.toString(certVerificationType));
				}

				s = sc.getSocketFactory().createSocket(srvAddr, Integer.parseInt(srvPort));
				// This 8-second timeout is replaced by the 500 ms one below.
				s.setSoTimeout(8000);
			}

			// On close, waits up to 5 seconds for unsent data to go out.
			s.setSoLinger(true, 5);
			s.setKeepAlive(true);
			// Disables Nagle's algorithm so small frames are sent at once.
			s.setTcpNoDelay(true);

			os = s.getOutputStream();
			is = s.getInputStream();
			// Each read in readFromSocket then blocks at most 500 ms, and the resulting timeout is
			// what ends its read loop.
			s.setSoTimeout(500);
		}
		catch(Exception ex) {
			closeStreams(s, is, os);
			throw ex;
		}
		socket = s;
		input = is;
		output = os;
		Dialogs.log("Server connected by socket. Address " + address);
		if (listener != null)
			listener.onConnectionChanged(true);
	}


	/**
	 * Returns early when not connected, so the listener hears false once per connection.
	 */
	public void disconnect() {
		if(socket == null)
			return;

		closeStreams(socket, input, output);
		socket = null;
		// Dropping the buffer keeps a partial frame from this connection from being joined to data
		// on a later one.
		receiveBuffer = null;
		input = null;
		output = null;

		if (listener != null)
			listener.onConnectionChanged(false);
	}


	public boolean isConnected() {
		return socket != null;
	}


	/**
	 * Генерирует заголовок пакета с переданными данными
	 */
	protected boolean sendPacket(byte[] data, byte dataType) {
		try {
			if(!isConnected()) {
				return false;
			}

			PacketBuffer buf = new PacketBuffer();
			// Example: a 3-byte payload of type 3 gives a 9-byte frame of 0x68, 3, 03 00 00 00,
			// then the payload.
			buf.writeUnsignedByte(0x68);
			buf.writeUnsignedByte(dataType);
			buf.writeInt(data.length);
			buf.writeBytes(data);

			output.write(buf.toByteArray());
			output.flush();
		}
		catch( Exception ex) {
			// A failed write drops the connection and reports false.
			disconnect();
			return false;
		}
		return true;
	}


	/**
	 * Sends type 3, which readPacket decodes as UTF-8 text.
	 */
	public boolean sendText(String str) {
		try {
			return sendPacket(str.getBytes("UTF-8"), (byte)3);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

}
