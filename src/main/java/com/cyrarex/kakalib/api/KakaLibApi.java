package com.cyrarex.kakalib.api;

import com.cyrarex.kakalib.api.beans.DBarcodeInfoResult;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The product and URL-safety server. Its address is the system property "kakalib.server".
 */
public class KakaLibApi {
    private static final String TAG = "KakaLibApi";

    /** An HTTP answer: its status code and body. */
    public static class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static String server() {
        return System.getProperty("kakalib.server", "https://kaka-api.example");
    }

    /**
     * Looks a product barcode up: 200 with the product, 404 when the server does not know it.
     */
    public static Answer queryProduct(String barcode) throws IOException {
        return get("/product?code=" + URLEncoder.encode(barcode, "UTF-8"));
    }

    /**
     * The verdict on a URL, or null when the server can't be asked.
     */
    public static DBarcodeInfoResult checkUrl(String url) {
        try {
            Answer answer = get("/url?url=" + URLEncoder.encode(url, "UTF-8"));
            if (answer.code == HttpURLConnection.HTTP_OK) {
                return new Gson().fromJson(answer.body, DBarcodeInfoResult.class);
            }
            KakaLibLog.Loge(TAG, "url check answered " + answer.code);
        } catch (Exception e) {
            KakaLibLog.Loge(TAG, "url check failed: " + e);
        }
        return null;
    }

    private static Answer get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            return new Answer(code, out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
