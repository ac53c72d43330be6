// Stand-in for the YunOS IDC cloud that the SDK reaches through the Alibaba SDK's RpcService and the
// CMNS uplink: a small HTTP server on 127.0.0.1 (port: system property standin.cloud.port, default 0
// = any), in the same process. POST /rpc takes {"target","version","params"}, POST /cmns takes
// {"appKey","tag","data","package"}; Cloud answers from what it was told, starting from
// standin/cloud/cloud-data.json. start() sets the system property standin.cloud.url, and
// cloudkit.cmnsguider.server to it, so the SDK's device-token request stays on this machine (it
// gets no token here: the push client gives the app its token). A GET of the sign-in account's
// avatar path (user.avatar in standin/signin/account.properties) gets its picture.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import standin.signin.SignIn;

public class CloudServer {
    private static final Cloud CLOUD = new Cloud();
    private static HttpServer sServer;

    public static Cloud cloud() {
        return CLOUD;
    }

    /** Starts the server once; returns its URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.getInteger("standin.cloud.port", 0)), 0);
            sServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    if (exchange.getRequestURI().getPath().equals(SignIn.setting("user.avatar"))) {
                        avatar(exchange);
                        return;
                    }
                    String answer;
                    int status = 200;
                    try {
                        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                        String path = exchange.getRequestURI().getPath();
                        if ("/rpc".equals(path)) {
                            answer = CLOUD.rpc(request);
                        } else if ("/cmns".equals(path)) {
                            answer = CLOUD.cmns(request);
                        } else {
                            status = 404;
                            answer = "";
                        }
                    } catch (Exception e) {
                        status = 400;
                        answer = String.valueOf(e);
                    }
                    byte[] bytes = answer.getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            });
            sServer.start();
            System.setProperty("standin.cloud.url", "http://127.0.0.1:" + sServer.getAddress().getPort());
            System.setProperty("cloudkit.cmnsguider.server", System.getProperty("standin.cloud.url"));
        }
        return System.getProperty("standin.cloud.url");
    }

    /** GET of the account's avatar: the picture standin/signin/runner.png. */
    private static void avatar(HttpExchange exchange) throws IOException {
        byte[] png;
        try (InputStream in = CloudServer.class.getClassLoader().getResourceAsStream("standin/signin/runner.png")) {
            png = bytes(in);
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** POSTs body to path on the server at standin.cloud.url and returns the answer. */
    public static String post(String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                System.getProperty("standin.cloud.url", "http://127.0.0.1:8790") + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != 200) {
            throw new IOException(path + " status " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return read(in);
        }
    }

    public static String read(InputStream in) throws IOException {
        return new String(bytes(in), "UTF-8");
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
