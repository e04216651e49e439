// Stand-in for the verification server, which is a licence server that can't be had here.
// It serves the app's notice and settings from a properties file, binds no card to any device,
// and refuses every trial, login and re-check: it never hands out a Token or a Key.
// Run: java stubs/Server.java PORT [SETTINGS]; SETTINGS defaults to app.properties beside this file,
// and is read anew for each request. It prints the port it listens on (PORT 0 takes a free one).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Each request's query string is split into URL-decoded pairs and the settings file is loaded
 * again. The path then picks the reply: /app answers 404 unless the app parameter matches the app
 * property, then 300 if the sent version is below the configured one, else 200 with the notice
 * fields. The four other known paths get fixed refusals, and any other path gets a bodiless 404.
 * JSON keeps insertion order and echoes time as Time.
 */
public class Server {
    public static void main(String[] args) throws IOException {
        Path settings = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "app.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, settings));
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, Path settings) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        Properties app = new Properties();
        try (Reader in = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
            app.load(in);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Time", Long.parseLong(query.getOrDefault("time", "0")));
        switch (exchange.getRequestURI().getPath()) {
            case "/app":
                if (!app.getProperty("app").equals(query.get("app"))) {
                    refuse(out, "404", "应用不存在");
                    break;
                }
                boolean old = Integer.parseInt(query.getOrDefault("version", "0")) < Integer.parseInt(app.getProperty("version"));
                out.put("Code", old ? "300" : "200");
                out.put("Title", app.getProperty("title"));
                out.put("Msg", app.getProperty("msg"));
                out.put("Hint", app.getProperty("hint"));
                out.put("TextColor", app.getProperty("color"));
                out.put("Sy", Boolean.parseBoolean(app.getProperty("trial")));
                out.put("Web", Boolean.parseBoolean(app.getProperty("web")));
                out.put("WebUrl", app.getProperty("webUrl"));
                out.put("UpdataMsg", app.getProperty("updateMsg"));
                out.put("Url", app.getProperty("updateUrl"));
                out.put("UpdateMode", Boolean.parseBoolean(app.getProperty("force")));
                break;
            case "/card":
                refuse(out, "400", "此设备未绑定卡密");
                break;
            case "/trial":
                refuse(out, "404", "试用已结束");
                break;
            case "/login":
                refuse(out, "404", "卡密不存在");
                break;
            case "/check":
                out.put("Code", "404");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = json(out).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static void refuse(Map<String, Object> out, String code, String msg) {
        out.put("Code", code);
        out.put("Msg", msg);
    }

    static String json(Map<String, Object> map) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            s.append(s.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v instanceof String) {
                s.append('"');
                for (char c : ((String) v).toCharArray()) {
                    s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                s.append('"');
            } else {
                s.append(v);
            }
        }
        return s.append('}').toString();
    }
}
