package app.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import app.ui.AppConfig;
import app.ui.AppLog;

/** Opens the session socket: tries the servers in order (or the local override of AppConfig) and keeps the first that answers. */
public class ServerConnector {

    public static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    public static final int READ_TIMEOUT_MS = 45 * 1000;

    /** The connection that was made. */
    public static class Connection {
        public Socket socket;
        public InputReader reader;
        public OutputWriter writer;
        public String host;
        public int port;
    }

    public Connection result = null;

    public boolean connect(Map<String, Integer> servers) {
        result = null;
        Map<String, Integer> targets = AppConfig.sessionServers(servers);
        for (Map.Entry<String, Integer> server : targets.entrySet()) {
            String host = server.getKey();
            int port = server.getValue() == null ? 0 : server.getValue();
            if (host == null || host.length() == 0 || port <= 0) {
                continue;
            }
            Socket socket = new Socket();
            try {
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(READ_TIMEOUT_MS);
                Connection c = new Connection();
                c.socket = socket;
                c.reader = new InputReader(socket, new BufferedInputStream(socket.getInputStream()), READ_TIMEOUT_MS);
                c.writer = new OutputWriter(new BufferedOutputStream(socket.getOutputStream()));
                c.host = host;
                c.port = port;
                result = c;
                NetClient.server = host + ":" + port;
                AppLog.logInfo(NetClient.LOG_TAG, String.format("connected to %s:%d", host, port));
                return true;
            } catch (IOException e) {
                AppLog.logWarning(NetClient.LOG_TAG, String.format("connect %s:%d failed: %s", host, port, e.getMessage()));
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }
}
