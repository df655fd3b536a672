package app.util;

/**
 * A server address written as "host" or "host:port".
 */
public class Endpoint {

    public final String host;
    public final int port;

    private Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** A missing or unreadable port gives defaultPort. */
    public static Endpoint parse(String address, int defaultPort) {
        String text = address.trim();
        int colon = text.lastIndexOf(':');
        if (colon < 0)
            return new Endpoint(text, defaultPort);
        try {
            return new Endpoint(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
            return new Endpoint(text.substring(0, colon), defaultPort);
        }
    }
}
