// Stand-in for the HTTPS JSON server of the app (api.JsonRequests, app.api.ApiConstants): TLS with
// its own self-signed certificate (stubs/data/https.p12; its public part is the app's asset
// g5TaxiServer.cer), JSON-RPC 2.0 POSTed to "/", one handler per method name, driver by
// "Authorization: Bearer <token>" (the account's credo) or by the params driverPhone +
// driverPassword. It shares the dispatch stand-in's DispatchState (balances, history, payments)
// and also serves plain GET pages (the bank's pay page). Methods: PaymentMethods, HiringMethods.
//   request  {"jsonrpc":"2.0","id":7,"method":"getSbpBanks","params":{...}}
//   answer   {"jsonrpc":"2.0","id":7,"result":{...}}  or  ..."error":{"code","message","data":{"fatal"}}
//
// Tests:  JsonServer h = JsonServer.start(16119, dispatch.state(), Path.of("stubs/data")); ... h.stop();
//         (the app's fixed https://app.dispatch.example:16119/ reaches it through stubs/hosts)
// Alone:  javac -d /tmp/x stubs/dispatch/*.java stubs/https/*.java
//         java -cp /tmp/x https.JsonServer [dispatch port [https port [dataDir]]]
//         (defaults 4747, 16119 and stubs/data: both stand-ins on one state)
package https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dispatch.DispatchServer;
import dispatch.DispatchState;
import dispatch.DispatchState.Account;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class JsonServer {
  private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

  /** One JSON-RPC method: the call -> the result (a Map; null = {}). */
  public interface Method {
    Object call(Call c) throws Fault;
  }

  /** A GET page under a path: the state and the rest of the path -> HTML, null = not found. */
  public interface Page {
    String html(DispatchState s, String rest);
  }

  /** A JSON-RPC error; fatal tells the app that retrying is pointless. */
  public static final class Fault extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;
    final boolean fatal;
    public Fault(int code, String message, boolean fatal) { super(message); this.code = code; this.fatal = fatal; }
  }

  /** One call: its params, the bearer token ("" without one) and the shared state (its monitor is held). */
  public static final class Call {
    public final DispatchState state;
    public final Map<String, Object> params;
    public final String token;

    Call(DispatchState state, Map<String, Object> params, String token) { this.state = state; this.params = params; this.token = token; }

    /** A string param ("" when absent). */
    public String str(String key) { Object v = params.get(key); return v == null ? "" : v.toString(); }

    /** The calling driver: by the bearer token, else by driverPhone (login or phone) and driverPassword. */
    public Account driver() throws Fault {
      for (Account a : state.accounts.values()) {
        if (!token.isEmpty() ? token.equals(a.credo)
            : (str("driverPhone").equals(a.login) || str("driverPhone").equals(a.phone)) && str("driverPassword").equals(a.password))
          return a;
      }
      throw new Fault(3, "Неверный логин или пароль", true);
    }
  }

  private final HttpsServer server;
  private final DispatchState state;
  private final Map<String, Method> methods = new HashMap<>();

  private JsonServer(HttpsServer server, DispatchState state) {
    this.server = server;
    this.state = state;
  }

  /** Listens on 127.0.0.1:port with the key of dataDir/https.p12 and serves state. */
  public static JsonServer start(int port, DispatchState state, Path dataDir) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(dataDir.resolve("https.p12"))) {
      keys.load(in, KEYSTORE_PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, KEYSTORE_PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer hs = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    hs.setHttpsConfigurator(new HttpsConfigurator(tls));
    JsonServer js = new JsonServer(hs, state);
    hs.createContext("/", js::rpc);
    PaymentMethods.register(js);
    HiringMethods.register(js);
    hs.start();
    return js;
  }

  public void method(String name, Method m) { methods.put(name, m); }

  public void page(String path, Page p) {
    server.createContext(path, ex -> {
      String html;
      synchronized (state) {
        html = p.html(state, ex.getRequestURI().getPath().substring(path.length()));
      }
      send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "Не найдено" : html);
    });
  }

  public void stop() { server.stop(0); }

  @SuppressWarnings("unchecked")
  private void rpc(HttpExchange ex) throws IOException {
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("jsonrpc", "2.0");
    try {
      if (!ex.getRequestMethod().equals("POST")) throw new Fault(-32600, "Ожидается POST с запросом JSON-RPC", true);
      Object parsed;
      try {
        parsed = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
        throw new Fault(-32700, "Неверный JSON: " + e.getMessage(), true);
      }
      if (!(parsed instanceof Map)) throw new Fault(-32600, "Ожидается объект JSON-RPC", true);
      Map<String, Object> request = (Map<String, Object>) parsed;
      reply.put("id", request.get("id"));
      Method m = methods.get(String.valueOf(request.get("method")));
      if (m == null) throw new Fault(-32601, "Неизвестный метод " + request.get("method"), true);
      Map<String, Object> params = request.get("params") instanceof Map ? (Map<String, Object>) request.get("params") : new HashMap<>();
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
      Object result;
      synchronized (state) {
        result = m.call(new Call(state, params, token));
      }
      reply.put("result", result == null ? new LinkedHashMap<>() : result);
    } catch (Fault f) {
      reply.put("error", Map.of("code", f.code, "message", f.getMessage(), "data", Map.of("fatal", f.fatal)));
    } catch (RuntimeException e) {
      reply.put("error", Map.of("code", -32603, "message", "Ошибка сервера: " + e, "data", Map.of("fatal", false)));
    }
    send(ex, 200, "application/json; charset=utf-8", Json.write(reply));
  }

  private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 4747, httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 16119;
    Path data = Path.of(args.length > 2 ? args[2] : "stubs/data");
    DispatchServer dispatch = DispatchServer.start(port, data);
    JsonServer https = start(httpsPort, dispatch.state(), data);
    System.out.println("dispatch stand-in on 127.0.0.1:" + dispatch.port() + ", HTTPS stand-in on 127.0.0.1:" + httpsPort
        + ", data from " + data.toAbsolutePath());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { https.stop(); dispatch.stop(); }));
    Thread.currentThread().join();
  }
}
