// Replacement for the registration server that the app posts to (register.php), for runs and tests
// on this machine. It keeps, in memory, which token holds which link id.
// Start it: java stubs/server/visitlink/RegistrationServer.java <port>   (listens on 127.0.0.1)
package visitlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegistrationServer {

    private final Map<String, String> idsByToken = new HashMap<>();
    private final Map<String, String> tokensById = new HashMap<>();
    private final HttpServer server;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives urlid to token, freeing the id it held before, unless another token holds urlid. */
    public synchronized String register(String token, String urlid) {
        if (urlid.isEmpty()) {
            return "No link was given";
        }
        String holder = tokensById.get(urlid);
        if (holder != null && !holder.equals(token)) {
            return "The link " + urlid + " is taken, please choose another one";
        }
        tokensById.remove(idsByToken.put(token, urlid));
        tokensById.put(urlid, token);
        return "Your link is now '" + urlid + "'";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String token = form.getOrDefault("token", "");
        int status = token.isEmpty() ? 400 : 200;
        String answer = token.isEmpty() ? "No token was given" : register(token, form.getOrDefault("urlid", ""));

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer registrationServer = new RegistrationServer(Integer.parseInt(args[0]));
        System.out.println("Registration server on http://127.0.0.1:" + registrationServer.getPort() + "/");
    }
}
