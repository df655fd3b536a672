// Stand-in for the taxi dispatch server: a plain-TCP loopback server that speaks the driver app's
// binary protocol (protocol.md), keeps its state in a DispatchState loaded from stubs/data, and
// answers every request with exactly one reply computed by Handlers.
//
// Tests:  DispatchServer s = DispatchServer.start(0, Path.of("stubs/data"));  s.port(); s.state(); s.stop();
// Alone:  javac -d /tmp/x stubs/dispatch/*.java && java -cp /tmp/x dispatch.DispatchServer [port [dataDir]]
//         (defaults 4747 and stubs/data; logs one line per request and reply)
package dispatch;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DispatchServer {
  private static final int MAX_FRAME = 16 << 20;

  private final ServerSocket listener;
  private final DispatchState state;
  private final Handlers handlers;
  private final List<Socket> clients = new CopyOnWriteArrayList<>();
  private final boolean log;
  private volatile boolean stopped;

  private DispatchServer(ServerSocket listener, DispatchState state, boolean log) {
    this.listener = listener;
    this.state = state;
    this.handlers = new Handlers(state);
    this.log = log;
  }

  /** Loads dataDir and listens on 127.0.0.1:port (0 = any free port). */
  public static DispatchServer start(int port, Path dataDir) throws IOException {
    return start(port, dataDir, false);
  }

  static DispatchServer start(int port, Path dataDir, boolean log) throws IOException {
    DispatchState state = DataLoader.load(dataDir);
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    DispatchServer server = new DispatchServer(ss, state, log);
    Thread t = new Thread(server::acceptLoop, "dispatch-accept");
    t.setDaemon(true);
    t.start();
    return server;
  }

  public int port() { return listener.getLocalPort(); }

  public DispatchState state() { return state; }

  /** Closes the listener and every open connection. */
  public void stop() {
    stopped = true;
    try { listener.close(); } catch (IOException ignored) { }
    for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
  }

  private void acceptLoop() {
    while (!stopped) {
      try {
        Socket c = listener.accept();
        clients.add(c);
        int no = state.connectionOpened();
        Thread t = new Thread(() -> serve(c, no), "dispatch-conn-" + no);
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!stopped) say("accept failed: " + e);
      }
    }
  }

  /** One connection: read a request frame, answer it, repeat until the peer closes. */
  private void serve(Socket c, int no) {
    Handlers.Session session = new Handlers.Session(no);
    try (c) {
      c.setTcpNoDelay(true);
      InputStream in = c.getInputStream();
      OutputStream out = c.getOutputStream();
      say("#" + no + " connected");
      for (byte[] frame; (frame = readFrame(in)) != null; ) {
        byte[] reply;
        Wire.Request r = null;
        try {
          r = Wire.decode(frame);
        } catch (RuntimeException e) {
          say("#" + no + " undecodable request: " + e);
        }
        synchronized (state) {
          if (r == null) {
            reply = Wire.error(Wire.headerId(frame), Wire.headerCmd(frame), Handlers.ERR_FAILED, "Неверный формат запроса");
          } else {
            r.time = System.currentTimeMillis();
            r.connection = no;
            reply = handlers.handle(session, r);
            r.login = session.login;
            state.record(r);
          }
        }
        say("#" + no + " <- " + (r == null ? "?" : r) + " -> status " + (reply[10] & 0xFF) + ", " + reply.length + " bytes");
        out.write(reply);
        out.flush();
      }
      say("#" + no + " closed by peer");
    } catch (IOException e) {
      if (!stopped) say("#" + no + " dropped: " + e.getMessage());
    } finally {
      clients.remove(c);
    }
  }

  /** Next request frame (header included), or null at a clean end of stream. */
  private static byte[] readFrame(InputStream in) throws IOException {
    int marker = in.read();
    if (marker < 0) return null;
    if (marker != Wire.REQUEST_MARKER) throw new IOException("bad frame marker 0x" + Integer.toHexString(marker));
    byte[] lenBytes = new byte[4];
    new DataInputStream(in).readFully(lenBytes);
    int len = (lenBytes[0] & 0xFF) | (lenBytes[1] & 0xFF) << 8 | (lenBytes[2] & 0xFF) << 16 | (lenBytes[3] & 0xFF) << 24;
    if (len < 18 || len > MAX_FRAME) throw new IOException("bad frame length " + len);
    byte[] frame = new byte[len];
    frame[0] = (byte) marker;
    System.arraycopy(lenBytes, 0, frame, 1, 4);
    try {
      new DataInputStream(in).readFully(frame, 5, len - 5);
    } catch (EOFException e) {
      throw new IOException("connection closed inside a frame");
    }
    return frame;
  }

  private void say(String s) {
    if (log) System.out.println("dispatch " + s);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 4747;
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
    DispatchServer s = start(port, data, true);
    System.out.println("dispatch stand-in listening on 127.0.0.1:" + s.port() + " with data from " + data.toAbsolutePath()
        + " (" + s.state().accounts.size() + " accounts)");
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    Thread.currentThread().join();
  }
}
