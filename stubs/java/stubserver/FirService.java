/* Stand-in for the crash-report and version service behind im.fir.sdk; see the class comment. */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-report and version service that the im.fir.sdk code (and, for versions,
 * the Umeng update stand-in) talks to.
 * StubServer mounts it at /fir/ (the base address the SDK reads from the system property
 * "fir.api.url"). It keeps everything it receives in memory, and answers the newest version of
 * each app from its seed stubs/resources/stubserver/fir.json (changeable in memory by a test).
 *
 * POST /fir/install  install info (JSON)
 * POST /fir/launch   launch report (JSON)
 * POST /fir/crashes  error report (JSON)
 * POST /fir/extra    extra info (JSON)
 * GET  /fir/version?key=..&app_id=..&bundle_id=..&version=..
 *      → {"app_id", "version_code", "version_name", "changelog", "install_url"};
 *        404 {"code":404,"error":...} when app_id is not known (bundle_id and version are only sent
 *        along, not used).
 * A POST answers 200 {"code":0}; a body that is not a JSON object answers 400.
 */
public class FirService implements HttpHandler {

    private static final String PREFIX = "/fir/";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /** The bodies received, oldest first, by endpoint name; its keys are the POST endpoints. */
    private final Map<String, List<String>> mReceived = new HashMap<String, List<String>>();
    private final Map<String, JsonObject> mVersions = new HashMap<String, JsonObject>();

    public FirService() {
        for (String name : new String[] {"install", "launch", "crashes", "extra"}) {
            mReceived.put(name, new ArrayList<String>());
        }
        InputStream in = FirService.class.getResourceAsStream("/stubserver/fir.json");
        if (in == null) {
            throw new IllegalStateException("stubserver/fir.json is not on the class path");
        }
        try {
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            JsonArray apps = seed.getAsJsonArray("apps");
            for (JsonElement app : apps) {
                JsonObject version = app.getAsJsonObject();
                mVersions.put(version.get("app_id").getAsString(), version);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("could not read stubserver/fir.json", e);
        }
    }

    /** The install infos received so far, oldest first. */
    public synchronized List<JsonObject> getInstalls() {
        return parseAll(mReceived.get("install"));
    }

    /** The error reports received so far, oldest first. */
    public synchronized List<JsonObject> getReports() {
        return parseAll(mReceived.get("crashes"));
    }

    /** Sets the newest version of an app (in memory only). */
    public synchronized void setLatestVersion(String appId, int versionCode, String versionName,
                                              String changelog, String installUrl) {
        JsonObject version = new JsonObject();
        version.addProperty("app_id", appId);
        version.addProperty("version_code", versionCode);
        version.addProperty("version_name", versionName);
        version.addProperty("changelog", changelog);
        version.addProperty("install_url", installUrl);
        mVersions.put(appId, version);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
            String method = exchange.getRequestMethod();
            if ("version".equals(name)) {
                if (!"GET".equals(method)) {
                    sendError(exchange, 405, "method not allowed");
                    return;
                }
                handleVersion(exchange);
                return;
            }
            List<String> store = mReceived.get(name);
            if (store == null) {
                sendError(exchange, 404, "no such endpoint: " + path);
                return;
            }
            if (!"POST".equals(method)) {
                sendError(exchange, 405, "method not allowed");
                return;
            }
            String body = readBody(exchange);
            try {
                new JsonParser().parse(body).getAsJsonObject();
            } catch (RuntimeException e) {
                sendError(exchange, 400, "body is not a JSON object");
                return;
            }
            synchronized (this) {
                store.add(body);
            }
            System.out.println("[fir] " + name + " received: " + abbreviate(body));
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 0);
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private void handleVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject version;
        synchronized (this) {
            version = mVersions.get(query.get("app_id"));
        }
        if (version == null) {
            sendError(exchange, 404, "app not found");
            return;
        }
        send(exchange, 200, version);
    }

    private List<JsonObject> parseAll(List<String> store) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (String json : store) {
            result.add(new JsonParser().parse(json).getAsJsonObject());
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                query.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static String abbreviate(String text) {
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    private void sendError(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", status);
        answer.addProperty("error", error);
        send(exchange, status, answer);
    }

    private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = mGson.toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
