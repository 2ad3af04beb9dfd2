/*
 * Stand-in for the update server that UpdateActivity posts to (https://updates.example/api_updates.php),
 * which can't be had here. It serves HTTPS on 127.0.0.1:443 with stubs/updates.p12 and answers from
 * the catalog stubs/catalog.tsv: every posted package that the catalog has at another version code
 * gets an entry. It issues a client id and code to a request with an empty id and checks them later.
 *
 * Run from the project root: java -cp <org.json jar> stubs/UpdateServer.java [pending] [ApplicationId]
 * pending: how many first requests get UPDATES_PENDING_RETURN_LATER (default 0);
 * ApplicationId: the header value it accepts (default the one the app sends).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer {
    static int pending;
    static String applicationId = "YOUR_APPLICATION_ID";
    /** client_id to client_code of every client issued. */
    static final Map<String, String> clients = new HashMap<>();
    /** Catalog rows: name, package, version, version code, link, image, beta, mismatch. */
    static List<String[]> catalog;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) pending = Integer.parseInt(args[0]);
        if (args.length > 1) applicationId = args[1];
        catalog = Files.readAllLines(Path.of("stubs/catalog.tsv")).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.split("\t")).toList();

        char[] password = "updates".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/updates.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("update server stand-in on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestURI().getPath().equals("/api_updates.php")) {
            reply(exchange, 404, "Not Found");
        } else if (!applicationId.equals(exchange.getRequestHeaders().getFirst("ApplicationId"))) {
            reply(exchange, 401, "Unauthorized");
        } else if (pending > 0) {
            pending--;
            error(exchange, "UPDATES_PENDING_RETURN_LATER");
        } else {
            answer(exchange, new JSONObject(body));
        }
    }

    static void answer(HttpExchange exchange, JSONObject request) throws IOException {
        JSONArray packages = request.optJSONArray("packages");
        String id = request.optString("client_id");
        String code = request.optString("client_code");
        if (packages == null || packages.isEmpty()) {
            error(exchange, "EMPTY_REQUEST");
            return;
        }
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            code = UUID.randomUUID().toString().substring(0, 8);
            clients.put(id, code);
        } else if (!clients.containsKey(id)) {
            error(exchange, "CLIENT_ID_NOT_FOUND");
            return;
        } else if (!clients.get(id).equals(code)) {
            error(exchange, "CLIENT_CODE_MISSMATCH");
            return;
        }

        JSONArray updates = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject installed = packages.getJSONObject(i);
            for (String[] app : catalog) {
                if (app[1].equals(installed.getString("package_name"))
                        && !app[3].equals(installed.get("version_code").toString())) {
                    updates.put(new JSONObject()
                            .put("app_name", app[0]).put("package_name", app[1])
                            .put("version", app[2]).put("topic_id", app[3])
                            .put("old_version", installed.optString("version"))
                            .put("old_version_code", installed.get("version_code").toString())
                            .put("url", app[4]).put("image", app[5])
                            .put("beta", Boolean.parseBoolean(app[6])).put("mismatch", Boolean.parseBoolean(app[7])));
                }
            }
        }
        reply(exchange, 200, new JSONObject().put("client_id", id).put("client_code", code)
                .put("updates_count", updates.length()).put("updates", updates).toString());
    }

    /** A 400 reply: one JSON line with the error code, as the app reads error bodies line by line. */
    static void error(HttpExchange exchange, String code) throws IOException {
        reply(exchange, 400, new JSONObject().put("error_code", code).toString());
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
