/*
 * Stand-in for the IPTV provider's server, which can't be had here: a small working replacement of
 * its player API (/player_api.php) on a loopback address. It serves the actions that the app's
 * refresh asks for (get_live_categories, get_vod_categories, get_series_categories,
 * get_live_streams) from a catalog file: a JSON object with one array under each action's name and
 * the "username" and "password" of the account it knows. A wrong username or password is refused
 * (401), and so is an action that the catalog lacks (400).
 *
 * Start: java -cp target/classes:<android-all jar, for org.json> provider.ProviderServer CATALOG PORT
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class ProviderServer {
    private final HttpServer server;
    private final JSONObject catalog;

    /** Serves the catalog on 127.0.0.1 at this port (0 takes a free one). */
    public ProviderServer(File catalogFile, int port) throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/player_api.php", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String action = query.getOrDefault("action", "");
        int status = 200;
        String body;
        if (!catalog.optString("username").equals(query.get("username"))
                || !catalog.optString("password").equals(query.get("password"))) {
            status = 401;
            body = "{\"user_info\":{\"auth\":0}}";
        } else if (catalog.optJSONArray(action) == null) {
            status = 400;
            body = "{\"error\":\"unknown action\"}";
        } else {
            body = catalog.optJSONArray(action).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        ProviderServer server = new ProviderServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Provider stand-in on http://127.0.0.1:" + server.getPort());
    }
}
