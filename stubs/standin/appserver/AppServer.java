// Stand-in for the app's own server (com.syderia.marathon.api.RequestURL's address): a small HTTP
// server on 127.0.0.1 (port: system property standin.appserver.port, default 0 = any) in the same
// process, answering under /api what AppData works out from standin/appserver/appserver-data.json:
// GET /sport/history, /sport/get-item, /sport/get-km, /analysis/get-by-user and POST (form, signed)
// /account/get-phone, /account/activity. Replies are {"success":true,"result":...}; errors have a
// non-2xx status and {"success":false,"result":{"message":...}}. start() points the app at it by
// setting the system property marathon.api.baseurl.
package standin.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import standin.cloud.CloudServer;

public class AppServer {
    public static final String BASE_URL_PROPERTY = "marathon.api.baseurl";
    private static final AppData DATA = new AppData();
    private static HttpServer sServer;

    public static AppData data() {
        return DATA;
    }

    /** Starts the server once and points the app at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.getInteger("standin.appserver.port", 0)), 0);
            sServer.createContext("/api/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    int status = 200;
                    JSONObject answer = new JSONObject();
                    try {
                        answer.put("success", true).put("result", answer(exchange));
                    } catch (AppData.Failure e) {
                        status = e.status;
                        answer = failure(e.getMessage());
                    } catch (Exception e) {
                        status = 500;
                        answer = failure(String.valueOf(e));
                    }
                    byte[] bytes = answer.toString().getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(status, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            });
            sServer.start();
            System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort() + "/api");
        }
        return System.getProperty(BASE_URL_PROPERTY);
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("result", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = parse(post ? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/account/")) {
            if (!post) {
                throw new AppData.Failure(405, "POST only");
            }
            DATA.checkSign(params);
        } else if (post) {
            throw new AppData.Failure(405, "GET only");
        }
        if ("/sport/history".equals(path)) {
            return DATA.history(need(params, "user_id"), Integer.parseInt(need(params, "page")));
        } else if ("/sport/get-item".equals(path)) {
            return DATA.item(need(params, "user_id"), need(params, "sport_key"));
        } else if ("/sport/get-km".equals(path)) {
            return DATA.perKm(need(params, "user_id"), need(params, "sport_key"));
        } else if ("/analysis/get-by-user".equals(path)) {
            return DATA.analysis(need(params, "user_id"));
        } else if ("/account/get-phone".equals(path)) {
            return DATA.phone(params.getOrDefault("iccid", ""), params.getOrDefault("imei", ""));
        } else if ("/account/activity".equals(path)) {
            return DATA.activate(need(params, "iccid"), need(params, "cert_num"), need(params, "cert_addr"),
                    need(params, "cert_name"));
        }
        throw new AppData.Failure(404, "no such API: " + path);
    }

    private static String need(Map<String, String> params, String name) throws AppData.Failure {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new AppData.Failure(400, "missing " + name);
        }
        return value;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static String read(InputStream in) throws IOException {
        return CloudServer.read(in);
    }
}
