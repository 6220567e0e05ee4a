/*
 * Stand-in for the weather service that WeatherHttpClient calls (not reachable from these
 * machines). It answers the two requests the app makes from its own data file (cities.tsv):
 *   /data/2.5/weather?id=<id>&APPID=<key>   the city's current weather as JSON
 *   /data/2.5/find?q=<text>&...&APPID=<key>  {"list": [...]} of the cities whose names start with
 *                                            the text, case ignored
 * A missing key answers 401, an unknown id 404, and any other request (the app's availability
 * check) a plain 200. The app reaches it through the JVM's http.proxyHost / http.proxyPort.
 *
 * Run on its own: java stubs/weather/standin/WeatherStandIn.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherStandIn {
    public static final String DEFAULT_DATA_FILE = "stubs/weather/cities.tsv";

    private final List<String[]> cities = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        System.out.println("Weather stand-in listening on localhost:" + server.getAddress().getPort()
                + " (run the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + server.getAddress().getPort() + ")");
    }

    /** Starts the stand-in on localhost; port 0 picks a free port. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        WeatherStandIn standIn = new WeatherStandIn();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                standIn.cities.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        boolean weather = path.endsWith("/data/2.5/weather") && query.containsKey("id");
        boolean find = path.endsWith("/data/2.5/find");
        if (!weather && !find) {
            send(exchange, 200, "text/plain", "weather stand-in");
        } else if (query.getOrDefault("APPID", "").isEmpty()) {
            send(exchange, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key\"}");
        } else if (weather) {
            String[] city = findById(query.get("id"));
            if (city == null) {
                send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}");
            } else {
                send(exchange, 200, "application/json", weatherJson(city));
            }
        } else {
            String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            StringBuilder list = new StringBuilder();
            for (String[] city : cities) {
                if (!text.isEmpty() && city[1].toLowerCase(Locale.ROOT).startsWith(text)) {
                    list.append(list.length() > 0 ? "," : "").append(weatherJson(city));
                }
            }
            send(exchange, 200, "application/json", "{\"message\":\"like\",\"cod\":\"200\",\"list\":[" + list + "]}");
        }
    }

    private String[] findById(String id) {
        for (String[] city : cities) {
            if (city[0].equals(id)) {
                return city;
            }
        }
        return null;
    }

    /** Columns as in the data file's header; sunrise and sunset are seconds after today's UTC midnight. */
    private static String weatherJson(String[] c) {
        long midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return "{\"coord\":{\"lon\":" + c[4] + ",\"lat\":" + c[3] + "},"
                + "\"weather\":[{\"id\":" + c[10] + ",\"main\":\"" + c[11] + "\",\"description\":\"" + c[12] + "\",\"icon\":\"" + c[13] + "\"}],"
                + "\"main\":{\"temp\":" + c[5] + ",\"temp_min\":" + c[6] + ",\"temp_max\":" + c[7] + ",\"humidity\":" + c[8] + ",\"pressure\":" + c[9] + "},"
                + "\"wind\":{\"speed\":" + c[14] + ",\"deg\":" + c[15] + "},"
                + "\"clouds\":{\"all\":" + c[16] + "},"
                + "\"sys\":{\"country\":\"" + c[2] + "\",\"sunrise\":" + (midnight + Long.parseLong(c[17])) + ",\"sunset\":" + (midnight + Long.parseLong(c[18])) + "},"
                + "\"id\":" + c[0] + ",\"name\":\"" + c[1] + "\",\"cod\":200}";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
