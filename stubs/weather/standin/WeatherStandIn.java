/*
 * Stand-in for the weather service that WeatherHttpClient calls (not reachable from these
 * machines). It answers the two requests the app makes from its own data file (cities.tsv):
 *   /data/2.5/weather?id=<id>&APPID=<key>   the city's current weather as JSON
 *   /data/2.5/find?q=<text>&...&APPID=<key>  {"list": [...]} of the cities whose names start with
 *                                            the text, case ignored
 * A missing key answers 401, an unknown id 404, and any other request (the app's availability
 * check) a plain 200. It speaks https with a certificate for api.openweathermap.org that keytool
 * makes at each start (a PKCS12 keystore in a temporary folder): the app reaches it through the
 * JVM's https.proxyHost / https.proxyPort, a proxy here that answers CONNECT and relays the bytes
 * to the https server, and trusts it through that keystore (sslContext, or javax.net.ssl.trustStore).
 *
 * Run on its own: java stubs/weather/standin/WeatherStandIn.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WeatherStandIn {
    public static final String DEFAULT_DATA_FILE = "stubs/weather/cities.tsv";
    public static final String KEYSTORE_PASSWORD = "weather-stand-in";

    private final List<String[]> cities = new ArrayList<>();
    /** The proxy's port on localhost. */
    public int port;
    /** The keystore with the stand-in's key and certificate, and a TLS context that trusts it. */
    public Path keystore;
    public SSLContext sslContext;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WeatherStandIn standIn = start(port, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        System.out.println("Weather stand-in listening on localhost:" + standIn.port
                + " (run the app with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + standIn.port
                + " -Djavax.net.ssl.trustStore=" + standIn.keystore + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD + ")");
    }

    /** Starts the stand-in's proxy on localhost; port 0 picks a free port. */
    public static WeatherStandIn start(int port, String dataFile) throws IOException, GeneralSecurityException, InterruptedException {
        WeatherStandIn standIn = new WeatherStandIn();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                standIn.cities.add(line.split("\t"));
            }
        }
        standIn.keystore = Files.createTempDirectory("weather-stand-in").resolve("stand-in.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=api.openweathermap.org", "-ext", "SAN=dns:api.openweathermap.org,dns:openweathermap.org",
                "-storetype", "PKCS12", "-keystore", standIn.keystore.toString(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the stand-in's certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(standIn.keystore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        standIn.sslContext = SSLContext.getInstance("TLS");
        standIn.sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(standIn.sslContext));
        server.createContext("/", standIn::handle);
        server.start();

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        standIn.port = proxy.getLocalPort();
        daemon(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, server.getAddress().getPort()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return standIn;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "weather stand-in proxy");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads one proxy request head; a CONNECT is answered and then relayed both ways to the https server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(() -> relay(in, server));
            relay(server.getInputStream(), c);
        } catch (IOException ignored) {
            // the app or the server closed the connection
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed the connection
        }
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
