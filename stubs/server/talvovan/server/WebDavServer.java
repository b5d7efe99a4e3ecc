package talvovan.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's rclone ("rclone serve webdav", package rclone) serving a temporary folder on 127.0.0.1 with basic
 * authentication: the WebDAV files server of the app's tests and of the start.
 */
public class WebDavServer {
    public final Path root;
    public final String url;
    public final String login;
    public final String password;
    private final Process process;

    private WebDavServer(Path root, int port, String login, String password, Process process) {
        this.root = root;
        this.url = "http://127.0.0.1:" + port + "/";
        this.login = login;
        this.password = password;
        this.process = process;
    }

    /** Starts rclone on a free port and waits until it accepts connections. */
    public static WebDavServer start(String login, String password) throws IOException, InterruptedException {
        Path root = Files.createTempDirectory("webdav");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("rclone", "serve", "webdav", root.toString(),
                "--addr", "127.0.0.1:" + port, "--user", login, "--pass", password,
                "--config", "/dev/null", "--dir-cache-time", "0s", "--poll-interval", "0");
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(root.toFile().getParentFile(), root.getFileName() + ".log"));
        Process process = pb.start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return new WebDavServer(root, port, login, password, process);
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new IOException("rclone serve webdav did not start (is Debian's rclone installed?)");
    }

    /** Ends rclone and removes its folder. */
    public void stop() throws InterruptedException, IOException {
        process.destroy();
        process.waitFor();
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        new File(root.toFile().getParentFile(), root.getFileName() + ".log").delete();
    }
}
