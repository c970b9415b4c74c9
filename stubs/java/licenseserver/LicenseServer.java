// Stand-in for the app's licence/RPC server, written for this project (the real server can't be
// had). It runs on the JDK's own HTTP server and answers POST /rpc/index.php with the JSON shape
// com.dorlalin.util.rpc.HttpTransport parses: {"error": name-or-null, "result": object-or-null}.
//   activate          -> always refused: {"error":"KEY_ERROR","result":null}
//   get_last_version  -> {"error":null,"result":{"versionCode":<code>,"versionName":"<name>"}},
//                        the version it was started with
//   any other method  -> {"error":"METHOD_ERROR","result":null}
// Start: java stubs/java/licenseserver/LicenseServer.java [port [versionCode [versionName]]]
// and point the app at it with -Dtapemachine.server=http://127.0.0.1:<port> (see Config.serverUri).
// Tests start it in-process with LicenseServer.start(0, code, name) on a free loopback port.
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A single instance is the handler for every request to its context and holds the version it
 * reports.
 */
public final class LicenseServer implements HttpHandler {
    private final HttpServer server;
    private final int versionCode;
    private final String versionName;

    /**
     * Binds to loopback only; a backlog of 0 leaves the JDK default. The server is started here,
     * so start() always returns one already listening.
     */
    private LicenseServer(int port, int versionCode, String versionName) throws IOException {
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rpc/index.php", this);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static LicenseServer start(int port, int versionCode, String versionName) throws IOException {
        return new LicenseServer(port, versionCode, versionName);
    }

    /** Base Uri to put in the tapemachine.server property, e.g. http://127.0.0.1:8080 */
    public String baseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Stays null when the form has no method= pair, which leads to the METHOD_ERROR answer.
        String method = null;
        // The HTTP verb is not checked; a GET with an empty body finds no method and gets
        // METHOD_ERROR.
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.startsWith("method=")) {
                // substring(7) skips "method=", and the first such pair wins. For example,
                // "key=x&method=get_last_version" gives get_last_version.
                method = URLDecoder.decode(pair.substring(7), "UTF-8");
                break;
            }
        }
        String body;
        if ("activate".equals(method)) {
            body = "{\"error\":\"KEY_ERROR\",\"result\":null}";
        } else if ("get_last_version".equals(method)) {
            // With code 5 and name 1.2 this gives
            // {"error":null,"result":{"versionCode":5,"versionName":"1.2"}}.
            body = "{\"error\":null,\"result\":{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\"}}";
        } else {
            body = "{\"error\":\"METHOD_ERROR\",\"result\":null}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // Every answer is status 200, errors included; the error travels only in the JSON. The
        // length is known beforehand, so the response has a fixed length.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        // Defaults are port 8080, code 1 and name 1.0. A non-numeric port or code throws
        // NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int code = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        String name = args.length > 2 ? args[2] : "1.0";
        // main returns after printing, but the server's dispatcher thread keeps the process alive
        // until it is killed.
        LicenseServer s = start(port, code, name);
        System.out.println("Licence server stand-in on " + s.baseUri() + "/rpc/index.php (version " + code + " " + name + ")");
    }
}
