/*
 * Replacement for the shared-content server (the maker's cloud service behind LPSharedContentAPI,
 * not to be had): an HTTP server on the JDK's com.sun.net.httpserver that keeps every version of
 * every shared list and mail per chat, in memory. Paths, under /sharedContent/:
 *   PUT    <list|mail>/<chatId>/<contentId>          stores a new version (JSON body with "v");
 *                                                    409 unless "v" is above the latest
 *   GET    <list|mail>/<chatId>/<contentId>          the latest version, 404 if none
 *   DELETE <list|mail>/<chatId>/<contentId>          drops the content and its versions
 *   GET    <list|mail>/<chatId>/<contentId>/history  every version, oldest first
 *   GET    <list|mail>/<chatId>                      [{"i": contentId, "data": latest}, ...]
 * The app's "config" setting (SHARED_CONTENT / URL) points at http://127.0.0.1:8765/sharedContent/.
 * Started in-process through start(port) and stop().
 */
package sharedcontent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharedContentServer {

    private static final String ROOT = "/sharedContent/";

    private final HttpServer server;
    /** Per "type/chatId", per contentId: its versions, oldest first, in the order contents were made. */
    private final Map<String, Map<String, List<JsonObject>>> chats = new LinkedHashMap<>();

    private SharedContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                SharedContentServer.this.handle(exchange);
            }
        });
    }

    public static SharedContentServer start(int port) {
        try {
            SharedContentServer s = new SharedContentServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(ROOT.length()).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            String method = exchange.getRequestMethod();
            if (path.length < 2 || path.length > 4 || !(path[0].equals("list") || path[0].equals("mail"))
                    || (path.length == 4 && !path[3].equals("history"))) {
                reply(exchange, 404, "{\"error\":\"no such path\"}");
                return;
            }
            String chatKey = path[0] + "/" + path[1];
            synchronized (chats) {
                Map<String, List<JsonObject>> contents = chats.get(chatKey);
                if (path.length == 2) {
                    if (!method.equals("GET")) {
                        reply(exchange, 405, "{\"error\":\"GET only\"}");
                        return;
                    }
                    JsonArray all = new JsonArray();
                    if (contents != null) {
                        for (Map.Entry<String, List<JsonObject>> content : contents.entrySet()) {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("i", content.getKey());
                            entry.add("data", latest(content.getValue()));
                            all.add(entry);
                        }
                    }
                    reply(exchange, 200, all.toString());
                    return;
                }
                String contentId = path[2];
                List<JsonObject> versions = contents == null ? null : contents.get(contentId);
                if (path.length == 4) {
                    if (!method.equals("GET")) {
                        reply(exchange, 405, "{\"error\":\"GET only\"}");
                    } else if (versions == null) {
                        reply(exchange, 404, "{\"error\":\"no such content\"}");
                    } else {
                        JsonArray all = new JsonArray();
                        for (JsonObject version : versions) {
                            all.add(version);
                        }
                        reply(exchange, 200, all.toString());
                    }
                    return;
                }
                switch (method) {
                    case "GET":
                        if (versions == null) {
                            reply(exchange, 404, "{\"error\":\"no such content\"}");
                        } else {
                            reply(exchange, 200, latest(versions).toString());
                        }
                        break;
                    case "DELETE":
                        if (versions == null) {
                            reply(exchange, 404, "{\"error\":\"no such content\"}");
                        } else {
                            contents.remove(contentId);
                            reply(exchange, 200, "{}");
                        }
                        break;
                    case "PUT":
                        JsonObject body;
                        try {
                            body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                            body.get("v").getAsLong();
                        } catch (RuntimeException e) {
                            reply(exchange, 400, "{\"error\":\"a JSON object with a version v is wanted\"}");
                            break;
                        }
                        if (versions != null && latest(versions).get("v").getAsLong() >= body.get("v").getAsLong()) {
                            reply(exchange, 409, "{\"error\":\"version " + body.get("v").getAsLong() + " is not newer than the latest\"}");
                            break;
                        }
                        if (contents == null) {
                            contents = new LinkedHashMap<>();
                            chats.put(chatKey, contents);
                        }
                        if (versions == null) {
                            versions = new ArrayList<>();
                            contents.put(contentId, versions);
                        }
                        versions.add(body);
                        reply(exchange, 200, body.toString());
                        break;
                    default:
                        reply(exchange, 405, "{\"error\":\"GET, PUT or DELETE\"}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject latest(List<JsonObject> versions) {
        return versions.get(versions.size() - 1);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return body.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
