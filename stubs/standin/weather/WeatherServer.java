/*
 * Stand-in for the weather server that WeatherService asks (weather-api.example): a small HTTP
 * server on 127.0.0.1 answering GET /weather/v1/all_today_weather.json?address=P,C[,D] with the
 * day's forecast of the most specific address part found in standin/weather/weather-data.json, dated
 * from today. An unknown address gets 404, which WeatherService reads as no data.
 * Point the SDK at it with -Dcloudkit.weather.host=127.0.0.1:<port>.
 */
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.cloud.CloudServer;

public class WeatherServer {

    public static final String PATH = "/weather/v1/all_today_weather.json";

    private static WeatherServer running;
    private final HttpServer server;
    private final JSONObject cities;

    /**
     * Starts once per process on 127.0.0.1:port (0 picks a free port) and sets the SDK's host
     * property to it; WeatherService reads the property when it is first loaded.
     */
    public static synchronized WeatherServer start(int port) throws IOException {
        if (running == null) {
            running = new WeatherServer(port);
            System.setProperty("cloudkit.weather.host", "127.0.0.1:" + running.getPort());
        }
        return running;
    }

    private WeatherServer(int port) throws IOException {
        try {
            cities = new JSONObject(read(WeatherServer.class.getResourceAsStream("weather-data.json")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String address = "";
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith("address=")) {
                    address = p.substring("address=".length());
                }
            }
        }
        JSONObject city = null;
        String[] parts = address.split(",");
        // the most specific part that is known wins: district, then city, then province
        for (int i = parts.length - 1; i >= 0 && city == null; i--) {
            city = cities.optJSONObject(parts[i].trim());
        }
        int status = 404;
        String body = "{\"status\":\"not found\",\"address\":" + JSONObject.quote(address) + "}";
        if (city != null) {
            try {
                body = forecast(city).toString();
                status = 200;
            } catch (JSONException e) {
                status = 500;
                body = "{}";
            }
        }
        byte[] out = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject forecast(JSONObject city) throws JSONException {
        JSONObject now = new JSONObject();
        now.put("temp", city.get("temp"));
        now.put("pm25", city.optString("pm25"));
        now.put("air_quality_index", city.optString("air_quality_index"));
        JSONArray future = new JSONArray();
        JSONArray days = city.getJSONArray("days");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < days.length(); i++) {
            JSONArray d = days.getJSONArray(i);
            JSONObject f = new JSONObject();
            f.put("date", fmt.format(day.getTime()));
            f.put("weather_type", d.getString(0));
            f.put("min_temp", String.valueOf(d.getInt(1)));
            f.put("max_temp", String.valueOf(d.getInt(2)));
            future.put(f);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return new JSONObject().put("forecast", now).put("future", future);
    }

    private static String read(InputStream in) throws IOException {
        try {
            return CloudServer.read(in);
        } finally {
            in.close();
        }
    }
}
