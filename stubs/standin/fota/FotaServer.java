/*
 * Stand-in for the watch firmware update (FOTA) server, which can't be had: a small HTTP server on
 * 127.0.0.1. POST /update/manifest takes the device's form parameters (productType, system, ...) and
 * answers in the XML that com.yunos.fotasdk reads: the newest firmware of fota-data.json for that
 * product when it is newer than the device's system version, else hasUpdate false.
 * GET /rom/<file> sends a firmware file from this folder, in chunks spaced by "chunkDelayMs".
 */
package standin.fota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FotaServer {

    private final HttpServer server;
    private final JSONObject data;

    private FotaServer(int port) throws Exception {
        data = new JSONObject(new String(read("fota-data.json"), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update/manifest", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    reply(ex, 200, manifest(form(ex)).getBytes("UTF-8"), 0);
                } catch (Exception e) {
                    reply(ex, 500, String.valueOf(e).getBytes("UTF-8"), 0);
                }
            }
        });
        server.createContext("/rom/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/rom/".length());
                byte[] file = name.contains("/") ? null : read(name);
                if (file == null) {
                    reply(ex, 404, new byte[0], 0);
                } else {
                    reply(ex, 200, file, data.optInt("chunkDelayMs"));
                }
            }
        });
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static FotaServer start(int port) throws Exception {
        return new FotaServer(port);
    }

    /** The base that UpdateChecker's server setting takes, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String manifest(Map<String, String> params) throws Exception {
        JSONObject newest = null;
        JSONArray firmwares = data.getJSONArray("firmwares");
        for (int i = 0; i < firmwares.length(); i++) {
            JSONObject fw = firmwares.getJSONObject(i);
            if (fw.getString("productType").equals(params.get("productType"))
                    && compareVersions(fw.getString("systemVersion"), params.get("system")) > 0
                    && (newest == null
                    || compareVersions(fw.getString("systemVersion"), newest.getString("systemVersion")) > 0)) {
                newest = fw;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update>");
        xml.append("<hasUpdate>").append(newest != null).append("</hasUpdate>");
        if (newest != null) {
            byte[] file = read(newest.getString("file"));
            xml.append("<systemVersion>").append(escape(newest.getString("systemVersion"))).append("</systemVersion>")
                    .append("<updateInfoText>").append(escape(newest.getString("updateInfoText")))
                    .append("</updateInfoText><app><packageName>").append(escape(newest.getString("packageName")))
                    .append("</packageName><url>").append(getBaseUrl()).append("/rom/").append(newest.getString("file"))
                    .append("</url><size>").append(file.length).append("</size><md5>").append(md5(file))
                    .append("</md5></app>");
        }
        return xml.append("</update>").toString();
    }

    /** Compares the dotted numbers before the first "-" ("1.3.0-R-2016" > "1.2"); a missing version is oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("-")[0].split("\\.");
        String[] y = b == null || b.isEmpty() ? new String[0] : b.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int code, byte[] body, int chunkDelayMs) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        try {
            for (int off = 0; off < body.length; off += 1024) {
                out.write(body, off, Math.min(1024, body.length - off));
                out.flush();
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away (a cancelled download)
        } finally {
            ex.close();
        }
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = FotaServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte d : MessageDigest.getInstance("MD5").digest(b)) {
            s.append(String.format("%02x", d & 0xff));
        }
        return s.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
