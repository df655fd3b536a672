/*
 * Chooses a server for reconnecting. With one configured server, connectNext hands it straight to
 * the listener; otherwise it takes one from a cache of servers that answered a recent probe. When
 * the cache is empty or older than timeoutMillis, it instead probes every server on its own
 * thread. During a busy round, the first server to connect goes straight to the listener and later
 * ones fill the cache. busy clears on that first success or when the last probe thread ends.
 * setServers must run before connectNext, which reads servers.size().
 */
package app.messages;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import app.util.Dialogs;
import app.util.Endpoint;

/**
 * смена сервера при проблемах связи
 */
public class ServerFailover {

    ArrayList<String> servers;
    ArrayList<String> available = new ArrayList<String>();
    ArrayList<Thread> probeThreads = new ArrayList<Thread>();
    /**
     * True while a probe round waits for its first success; connectNext returns at once meanwhile.
     */
    boolean busy = false;
    /**
     * Start time of the last probe round; the cache counts as stale timeoutMillis after it.
     */
    long lastSwitch = 0;
    long timeoutMillis = 120000;

    public ServerFailover(ServerListener serverListener) {
        this.listener = serverListener;
    }

    private ServerListener listener;

    public interface ServerListener {
        public void onServer(String host);
    }

    /**
     * Runs with the lock held, because connectNext calls it. It clears the cache, restarts the
     * staleness clock, interrupts threads from any earlier round and starts one thread per server.
     */
    private void probeServers() {
        if (servers == null) {
            return;
        }
        available.clear();
        lastSwitch = System.currentTimeMillis();
        for (Thread thread : probeThreads) {
            try {
                thread.interrupt();
            } catch (Exception e) {
                Dialogs.logError(e);
            }
        }
        probeThreads.clear();
        for (final String server : servers) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 4747 is passed to Endpoint.parse as the default port, and each probe
                        // waits at most 7000 ms to connect.
                        Endpoint endpoint = Endpoint.parse(server, 4747);
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), 7000);
                        // Success is reported before close, so a later close error does not undo
                        // it; any failure simply skips this server.
                        onProbeSuccess(server);
                        socket.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        // Runs whether or not the probe connected, so a round with no answering
                        // server still ends.
                        onProbeFinished(Thread.currentThread());
                    } catch (Exception e) {
                        Dialogs.logError(e);
                    }
                }
            });
            probeThreads.add(thread);
            thread.start();
        }
    }

    /**
     * The first success in a busy round ends the round and goes to the listener; later successes
     * are cached for the next connectNext. The listener is called outside the lock.
     */
    private void onProbeSuccess(String server) {
        try {
            boolean notify = false;
            synchronized (this) {
                if (busy) {
                    busy = false;
                    notify = true;
                }
                else {
                    available.add(server);
                }
            }
            if (notify) {
                listener.onServer(server);
            }
        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    /**
     * Once the last thread of a round finishes without a success, busy clears so a later
     * connectNext can start a new round.
     */
    private void onProbeFinished(Thread thread) {
        synchronized (this) {
            probeThreads.remove(thread);
            if (probeThreads.size() == 0) {
                busy = false;
            }
        }
    }

    /**
     * Drops the cached servers along with the old list.
     */
    public void setServers(ArrayList<String> list) {
        synchronized (this) {
            this.servers = list;
            available.clear();
        }
    }

    /**
     * Example: with three servers, a cache of [b, c] and a round started 30 s ago, three calls
     * give b, then c, and then start a new probe round.
     */
    public void connectNext() {
        String host = null;
        synchronized (this) {
            if (busy) {
                return;
            }
            if (servers.size() == 1) {
                host = servers.get(0);
            }
            else if (System.currentTimeMillis() - lastSwitch >= timeoutMillis || available.size() == 0) {
                // An empty list starts no probe, so nothing would clear busy.
                busy = servers.size() > 0;
                probeServers();
            }
            else {
                host = available.get(0);
                // Taken entries are removed, so each cached server is offered once per round.
                available.remove(0);
            }
        }
        if (host != null) {
            listener.onServer(host);
        }
    }

}
