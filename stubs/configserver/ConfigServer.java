// Stand-in for the game's config and report server behind MainActivity.php_cdnUrl and
// php_pointUrl, which cannot be had here; see README. It runs beside the app on 127.0.0.1.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {
    private final HttpServer server;
    private final String spid;
    private final String config;
    /** Each report received at loginstatus.php (spid, username, status, logdate), in order. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    /** Serves the config of one spid: its cdn, server_url and gameName. */
    public ConfigServer(String spid, String cdn, String serverUrl, String gameName) throws Exception {
        this.spid = spid;
        JSONObject data = new JSONObject().put("cdn", cdn).put("server_url", serverUrl).put("gameName", gameName);
        config = new JSONObject().put("data", data).toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        String body = "";
        if (path.endsWith("/cdn.php") && "POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (spid.equals(fields(form).get("spid"))) {
                code = 200;
                body = config;
            }
        } else if (path.endsWith("/loginstatus.php")) {
            if ("GET".equals(exchange.getRequestMethod())) {
                reports.add(fields(exchange.getRequestURI().getRawQuery()));
            }
            code = 200;
            body = "ok";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
