/*
 * Wraps a TCP socket for a framed protocol. readAvailable appends the bytes that are ready to a
 * pending buffer, and takePacket cuts one whole frame from the front of that buffer. Each frame
 * starts with the byte 'i' followed by a length that counts the whole frame, header included. send
 * writes raw bytes. connect must run before reads or sends, and disconnect resets all state,
 * including any partial frame.
 */
package app.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.core.AppLog;
import net.renvatec.PacketBuffer;

public class SocketConnection {

    private Socket socket = null;
    private OutputStream output;
    private InputStream input;
    private byte[] pending;

    /**
     * Returns null while fewer than 5 bytes, enough for the sign byte and the length, or fewer
     * than length bytes are buffered, leaving pending for the next read. Example: 12 pending bytes
     * with length 8 return the first 8 and keep the last 4.
     */
    private byte[] takePacket() throws Exception {
        if (pending == null || pending.length < 5) {
            return null;
        }
        byte[] packet = null;
        PacketBuffer buffer = new PacketBuffer(pending);
        int sign = buffer.readUnsignedByte();
        // A wrong first byte throws before pending is changed, so later calls meet the same bytes
        // until disconnect clears them.
        if (sign != 'i') {
            throw new Exception("Invalid signature: " + sign);
        }
        int length = buffer.readInt();
        if (pending.length >= length) {
            if (pending.length == length) {
                packet = pending;
                pending = null;
            }
            else {
                packet = new byte[length];
                System.arraycopy(pending, 0, packet, 0, length);
                byte[] temp = pending;
                pending = new byte[temp.length - length];
                System.arraycopy(temp, length, pending, 0, pending.length);
            }
        }
        return packet;
    }

    /**
     * подключение к серверу
     * @param host адрес сервера
     * @param port порт подключения
     * @throws IOException
     */
    public void connect(String host, int port) throws IOException {
        String address = host + ":" + port;
        AppLog.debug(this, "Connecting to server " + address);
        this.socket = new Socket();
        // Waits at most 10 seconds for the connection.
        this.socket.connect(new InetSocketAddress(host, port), 10000);
        // With linger on, close blocks up to 5 seconds while unsent data is delivered.
        this.socket.setSoLinger(true, 5);
        this.socket.setKeepAlive(true);
        // Disables Nagle's algorithm so small frames go out without delay.
        this.socket.setTcpNoDelay(true);
        this.output = this.socket.getOutputStream();
        this.input = this.socket.getInputStream();
        AppLog.debug(this, "Server connected by socket. Address " + address);
    }

    /**
     * отключение от сервера
     */
    public void disconnect() {
        // Closes the socket first, then the streams. Errors are only logged, and the finally block
        // still nulls every field, so isConnected returns false afterwards and any partial frame
        // is dropped.
        try {
            if (this.socket != null && this.socket.isConnected()) {
                this.socket.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
            AppLog.errorWithException(this, "Disconnect error.", e);
        } finally {
            this.socket = null;
            this.pending = null;
            this.input = null;
            this.output = null;
        }
    }

    /**
     * Reports whether connect finished and both streams are open, not whether the peer is still
     * reachable.
     */
    public boolean isConnected() {
        try {
            return (socket != null && output != null && input != null);
        } catch (Exception e) {
            AppLog.errorWithException(this, "IsConnected error.", e);
            return false;
        }
    }

    /**
     * байт-буфер из входящего пакета
     */
    public byte[] readAvailable() throws Exception {
        if (!isConnected()) {
            return null;
        }

        int available = input.available();
        if (available <= 0) {
            // A frame that came in one read with the one before it is still waiting in pending.
            return takePacket();
        }

        byte[] buffer = new byte[available];
        // read may return fewer bytes than available, so only bytesRead bytes are kept below.
        int bytesRead = input.read(buffer);

        if (pending == null) {
            if (bytesRead == available) {
                pending = buffer;
            }
            else {
                pending = new byte[bytesRead];
                System.arraycopy(buffer, 0, pending, 0, bytesRead);
            }
        }
        else {
            // New bytes go after the leftover ones, so a frame split across reads is rebuilt in
            // order.
            byte[] combined = new byte[pending.length + bytesRead];
            System.arraycopy(pending, 0, combined, 0, pending.length);
            System.arraycopy(buffer, 0, combined, pending.length, bytesRead);
            pending = combined;
        }
        // Only one frame is returned per call; any further complete frames wait in pending.
        return takePacket();
    }

    /**
     * отправка пакета
     * @param data байт-буфер пакета
     * @throws IOException
     */
    public boolean send(byte[] data) throws IOException {
        if (!isConnected()) {
            return false;
        }
        // Writes the bytes as given, adding no framing.
        output.write(data);
        output.flush();
        return true;
    }

}
