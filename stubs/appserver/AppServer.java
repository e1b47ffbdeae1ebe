/*
 * Stand-in for the app's own server (the backend of the "validdomain" setting), which can't be had here.
 * A small HTTP/1.1 server (one connection a request; it takes the raw '|' and UTF-8 bytes the app puts in queries) on 127.0.0.1 that answers the requests the app makes of that domain, from
 * appserver-data.json beside this file, and keeps a log of the requests it got.
 * Start it, then point the app at it: AppServer.start().pointAppAt(context).
 */
package appserver;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppServer {
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private final ServerSocket server;
    private final JSONObject data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AppServer() throws Exception {
        data = new JSONObject(read(AppServer.class.getResourceAsStream("appserver-data.json")));
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket), "app-server-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "app-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static AppServer start() throws Exception {
        return new AppServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Points the app's domain setting ("validdomain" in the "config" preferences) at this server. */
    public AppServer pointAppAt(Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("validdomain", baseUrl()).commit();
        return this;
    }

    /** The requests received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            int length = 0;
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            for (int i = 0; i < length && in.read() >= 0; i++) ; // the POST body is not used
            handle(request[0], request[1], s.getOutputStream());
        } catch (Exception e) {
            System.out.println("[app server] " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private void handle(String method, String target, OutputStream out) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? null : target.substring(q + 1);
        String line = method + " " + target;
        requests.add(line);
        System.out.println("[app server] " + line);
        Map<String, String> params = params(query);
        String body = "";
        String type = "text/plain";
        try {
            if (path.endsWith("/AppSettings.ashx")) {
                body = settings(params).toString();
                type = "application/json";
            } else if (path.equals("/site.aspx") || path.equals("/search") || path.startsWith("/site/") || path.endsWith(".html")) {
                String text = path.equals("/search") ? params.getOrDefault("word", params.getOrDefault("keyword", ""))
                        : params.getOrDefault("siteid", path);
                body = "<html><head><title>" + escape(text) + "</title></head><body><h1>" + escape(text) + "</h1></body></html>";
                type = "text/html";
            }
        } catch (Exception e) {
            out.write("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** AppSettings.ashx by its type: 5 splash settings, 2 remote config, 4 block list, 19/1919 weather; others answer {}. */
    private Object settings(Map<String, String> params) throws Exception {
        switch (params.getOrDefault("type", "")) {
            case "5":
                return data.getJSONObject("splash");
            case "2":
                return remoteConfig(params);
            case "4":
                return blockList(params);
            case "19":
            case "1919":
                return weather(params.get("city"), params.get("area"));
            case "7":
                return "ok";
            default:
                return new JSONObject();
        }
    }

    private JSONObject remoteConfig(Map<String, String> params) throws Exception {
        JSONObject config = new JSONObject(withBase(data.getJSONObject("config").toString()));
        JSONObject sites = (JSONObject) config.remove("sites");
        // the site grid goes out only when the app's version of it (positioninfo "2|<version>") differs
        String have = "";
        for (String part : params.getOrDefault("positioninfo", "").split(",")) {
            if (part.startsWith("2|")) have = part.substring(2);
        }
        if (!sites.getString("version").equals(have)) {
            sites.put("version", new JSONArray().put(sites.getString("version")));
            config.put("position2data", sites);
        }
        JSONObject blocks = blockList(params);
        for (Iterator<String> keys = blocks.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, blocks.get(key));
        }
        return config;
    }

    /** The blocked URLs added since the asked blockurltime (seconds), and the time to ask from next. */
    private JSONObject blockList(Map<String, String> params) throws Exception {
        long since = 0;
        try {
            since = Long.parseLong(params.getOrDefault("blockurltime", "0"));
        } catch (NumberFormatException ignored) {
        }
        JSONArray all = new JSONArray(withBase(data.getJSONArray("blockurl").toString()));
        JSONArray added = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getLong("time") > since) {
                added.put(new JSONObject().put("id", entry.getString("id")).put("url", entry.getString("url")));
            }
        }
        JSONObject answer = new JSONObject().put("blockurltime", System.currentTimeMillis() / 1000);
        if (added.length() > 0) answer.put("blockurl", added);
        return answer;
    }

    /** The weather of the asked city (else the default city), in the app's format: "status":"success" with no spaces. */
    private String weather(String city, String area) throws Exception {
        JSONObject weather = data.getJSONObject("weather");
        JSONObject cities = weather.getJSONObject("cities");
        if (city == null || !cities.has(city)) city = weather.getString("default");
        JSONObject today = cities.getJSONObject(city);
        Calendar now = Calendar.getInstance();
        String date = WEEK[now.get(Calendar.DAY_OF_WEEK) - 1] + " " + (now.get(Calendar.MONTH) + 1) + "月"
                + now.get(Calendar.DAY_OF_MONTH) + "日 (实时：" + today.getString("now") + ")";
        JSONObject day = new JSONObject()
                .put("date", date)
                .put("weather", today.getString("weather"))
                .put("temperature", today.getString("temperature"))
                .put("dayPictureUrl", "http://static.example/weather/day/" + today.getString("picture"))
                .put("nightPictureUrl", "http://static.example/weather/night/" + today.getString("picture"));
        JSONObject result = new JSONObject().put("currentCity", city).put("pm25", today.getString("pm25"))
                .put("weather_data", new JSONArray().put(day));
        return new JSONObject().put("status", "success").put("currentArea", area == null || area.isEmpty() ? city : area)
                .put("results", new JSONArray().put(result)).toString();
    }

    private String withBase(String text) {
        return text.replace("{base}", baseUrl());
    }

    /** Query values come raw (UTF-8) or %-encoded. */
    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
            }
            if (value.chars().allMatch(c -> c <= 0xff) && value.chars().anyMatch(c -> c >= 0x80)) {
                value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); // raw UTF-8 bytes
            }
            params.put(pair.substring(0, eq), value);
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
