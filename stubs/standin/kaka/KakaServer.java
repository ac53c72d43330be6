/*
 * Stand-in for the barcode library's product and URL-safety server (com.cyrarex.kakalib.api.KakaLibApi),
 * which can't be had: a small HTTP server on 127.0.0.1 that answers from standin/kaka/kaka-data.json.
 *   GET /product?code=C  the product with that barcode (404 when unknown); picture addresses point here
 *   GET /url?url=U       {"content","urlBlack","urlWhite"}: the URL's host on the black or white list
 *   GET /pic/NAME[_WxH.jpg]  the picture NAME as a JPEG of one colour, scaled to WxH (60x60 by default)
 * start() points the system property "kakalib.server" at it.
 */
package standin.kaka;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class KakaServer implements HttpHandler {
    private static final Pattern PICTURE = Pattern.compile("/pic/([a-z0-9]+?)(?:_(\\d+)x(\\d+)\\.jpg)?");

    private final HttpServer server;
    private final JsonObject data;

    private KakaServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                KakaServer.class.getResourceAsStream("kaka-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server (port 0: any free port) and points the library at it. */
    public static KakaServer start(int port) throws IOException {
        KakaServer s = new KakaServer(port);
        System.setProperty("kakalib.server", s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Matcher pic = PICTURE.matcher(path);
            if (path.equals("/product")) {
                product(ex, param(query, "code"));
            } else if (path.equals("/url")) {
                url(ex, param(query, "url"));
            } else if (pic.matches() && data.getAsJsonObject("pictures").has(pic.group(1))) {
                int w = pic.group(2) == null ? 60 : Integer.parseInt(pic.group(2));
                int h = pic.group(3) == null ? 60 : Integer.parseInt(pic.group(3));
                picture(ex, data.getAsJsonObject("pictures").get(pic.group(1)).getAsString(), w, h);
            } else {
                send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void product(HttpExchange ex, String code) throws IOException {
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("barcode").getAsString().equals(code)) {
                JsonObject answer = p.deepCopy();
                if (answer.has("picture")) {
                    answer.addProperty("pic", url() + "/pic/" + answer.remove("picture").getAsString());
                }
                if (answer.has("taobao")) {
                    JsonObject tb = answer.getAsJsonObject("taobao");
                    tb.addProperty("pic", url() + "/pic/" + tb.remove("picture").getAsString() + "_60x60.jpg");
                }
                sendJson(ex, 200, answer);
                return;
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("error", "unknown barcode " + code);
        sendJson(ex, 404, none);
    }

    private void url(HttpExchange ex, String url) throws IOException {
        String content = url.trim();
        String host = URI.create(content).getHost();
        JsonObject answer = new JsonObject();
        answer.addProperty("content", content);
        answer.addProperty("urlBlack", listed("black", host));
        answer.addProperty("urlWhite", listed("white", host));
        sendJson(ex, 200, answer);
    }

    private boolean listed(String list, String host) {
        for (JsonElement e : data.getAsJsonObject("urls").getAsJsonArray(list)) {
            if (e.getAsString().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private void picture(HttpExchange ex, String rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
