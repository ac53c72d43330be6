/*
 * Stand-in for the Django file server of the cloudkit SDK, which can't be had: a small HTTP server
 * on 127.0.0.1 that stores uploads under a folder (<id> holds the bytes, <id>.json the metadata),
 * answers metadata and downloads, tells its time, and accepts only requests signed with a token
 * and secret the cloud replacement issued (standin.cloud.DjangoTokens). Settings come from
 * fileserver-data.json; start() points the system property cloudkit.django.server at it.
 *
 *   GET  /time                         {"code":200,"time":ms}            (unsigned)
 *   GET  /file/rapid?md5=              {"code":200,"rapid":true,"fileInfo":{..}} or 404
 *   POST /file/upload?name=&ext=&md5=  body = bytes -> {"code":200,"rapid":false,"fileInfo":{..}}
 *   GET  /file/meta?ids=a,b            {"code":200,"filesMeta":[{id,name,size,md5,ext,kp}..]}
 *   GET  /file/download?id=            the bytes, or 404 {"code":404,"msg":..}
 * A bad token or signature answers 401 {"code":401,"msg":..}.
 */
package standin.fileserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.cloud.DjangoTokens;

public class FileServer {
    public static final String PROPERTY = "cloudkit.django.server";
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File folder;
    private final long maxClockSkewMillis;

    private FileServer(File folder, long maxClockSkewMillis) throws IOException {
        this.folder = folder;
        this.maxClockSkewMillis = maxClockSkewMillis;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on a free port, storing under folder (or the data file's folder when null). */
    public static FileServer start(File folder) throws IOException {
        JsonObject data;
        try (InputStream in = FileServer.class.getResourceAsStream("fileserver-data.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        return new FileServer(folder != null ? folder : new File(data.get("folder").getAsString()),
                data.get("maxClockSkewMillis").getAsLong());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/time")) {
                answer(ex, 200, result(200, null, "time", System.currentTimeMillis()));
                return;
            }
            String refused = refusal(ex);
            if (refused != null) {
                answer(ex, 401, result(401, refused));
            } else if (path.equals("/file/rapid")) {
                Map<String, Object> meta = byMd5(q.get("md5"));
                answer(ex, meta == null ? 404 : 200, meta == null ? result(404, "no such file")
                        : result(200, null, "rapid", true, "fileInfo", meta));
            } else if (path.equals("/file/upload") && "POST".equals(ex.getRequestMethod())) {
                upload(ex, q);
            } else if (path.equals("/file/meta")) {
                java.util.List<Object> metas = new java.util.ArrayList<Object>();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    Map<String, Object> meta = meta(id);
                    if (meta != null) {
                        metas.add(meta);
                    }
                }
                answer(ex, 200, result(200, null, "filesMeta", metas));
            } else if (path.equals("/file/download") && meta(q.get("id")) != null) {
                File file = new File(folder, q.get("id"));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                answer(ex, 404, result(404, "no such file"));
            }
        } catch (Exception e) {
            answer(ex, 500, result(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Why the request's token, time or signature is refused, or null when it is good. */
    private String refusal(HttpExchange ex) throws Exception {
        String token = ex.getRequestHeaders().getFirst("X-Django-Token");
        String time = ex.getRequestHeaders().getFirst("X-Django-Time");
        String sign = ex.getRequestHeaders().getFirst("X-Django-Sign");
        String secret = DjangoTokens.secretOf(token);
        if (secret == null || time == null || sign == null) {
            return "token refused";
        }
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > maxClockSkewMillis) {
            return "request time out of range";
        }
        String uri = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String text = ex.getRequestMethod() + "\n" + uri + "\n" + time + "\n" + token;
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(sign) ? null : "bad signature";
    }

    /** Stores the body; when a file with the same MD5 is already held, that one is answered, rapid. */
    private synchronized void upload(HttpExchange ex, Map<String, String> q) throws Exception {
        File part = File.createTempFile("upload", ".part", folder);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long size = 0;
        try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                md5.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        String sum = hex(md5.digest());
        if (q.get("md5") != null && !q.get("md5").equalsIgnoreCase(sum)) {
            part.delete();
            answer(ex, 400, result(400, "md5 mismatch"));
            return;
        }
        Map<String, Object> meta = byMd5(sum);
        if (meta != null) {
            part.delete();
            answer(ex, 200, result(200, null, "rapid", true, "fileInfo", meta));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        meta = new HashMap<String, Object>();
        meta.put("id", id);
        meta.put("name", q.getOrDefault("name", id));
        meta.put("size", size);
        meta.put("md5", sum);
        meta.put("ext", q.getOrDefault("ext", ""));
        meta.put("kp", ex.getRequestHeaders().getFirst("X-Django-Kp"));
        Files.move(part.toPath(), new File(folder, id).toPath());
        Files.write(new File(folder, id + ".json").toPath(), gson.toJson(meta).getBytes(StandardCharsets.UTF_8));
        answer(ex, 200, result(200, null, "rapid", false, "fileInfo", meta));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> meta(String id) throws IOException {
        if (id == null || !id.matches("[0-9a-f]+")) {
            return null;
        }
        File file = new File(folder, id + ".json");
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
    }

    private synchronized Map<String, Object> byMd5(String md5) throws IOException {
        File[] metas = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : metas == null ? new File[0] : metas) {
            Map<String, Object> meta = meta(file.getName().substring(0, file.getName().length() - 5));
            if (meta != null && String.valueOf(meta.get("md5")).equalsIgnoreCase(md5)) {
                return meta;
            }
        }
        return null;
    }

    private static Map<String, Object> result(int code, String msg, Object... more) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", code);
        result.put("msg", msg);
        for (int i = 0; i + 1 < more.length; i += 2) {
            result.put((String) more[i], more[i + 1]);
        }
        return result;
    }

    private void answer(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
