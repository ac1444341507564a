/*
 * Stand-in for the update server, which is outside the app: a small HTTPS static file host for the
 * two update host names, www.shell-updates.example and shell-updates.example. It serves the files
 * of one folder at their paths (200 with Content-Length) and 404 for anything else, on port 443 of
 * the address that the names resolve to through the JVM's hosts-file setting. Its key and
 * self-signed certificate for both names come from javax.net.ssl.keyStore, made by the build.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;

    public UpdateServer(Path folder) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByName("shell-updates.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override public void close() {
        server.stop(0);
    }

    /** Serves the folder given as the one argument until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new UpdateServer(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " as https://www.shell-updates.example and "
                + "https://shell-updates.example");
    }
}
