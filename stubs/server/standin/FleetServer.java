/*
 * Stand-in for the fleet's servers that the app talks to: dispatch (cab number, division, push
 * token, heartbeat, messages for the cab's meter, app version), the payment processor, and the
 * slides and update download host. One small HTTP server on a free loopback port; the app's hosts
 * reach it as an HTTP proxy (http.proxyHost/http.proxyPort), so every host and path the code names
 * answers here. It answers from the data in stubs/data and logs each request.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class FleetServer {

    /** device id (Android ID or MAC) = cab number */
    public final Properties devices = new Properties();
    /** cab number = division (1 north, 2 south) */
    public final Properties cabs = new Properties();
    /** appVersion (newest versionCode), paymentLimit (most charged at once) */
    public final Properties settings = new Properties();
    /** cab number = push token */
    public final Map<String, String> tokens = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();
    private final File slides;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public FleetServer(File dataDir) throws IOException {
        load(devices, new File(dataDir, "devices.properties"));
        load(cabs, new File(dataDir, "cabs.properties"));
        load(settings, new File(dataDir, "server.properties"));
        slides = new File(dataDir, "slides");
    }

    private static void load(Properties properties, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /** Starts on a free loopback port and points the JVM's HTTP connections at it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** What the app sent, one line a request: method, host, path and query, then the body. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
            synchronized (this) {
                requests.add(line);
            }
            System.out.println("[fleet server] " + line);

            if (path.equals("/AT/rest/bsm/auth")) {
                String cab = devices.getProperty(String.valueOf(query.get("id")));
                if (cab == null) {
                    send(exchange, 404, "text/plain", "Device not registered");
                } else {
                    send(exchange, 200, "text/plain", cab);
                }
            } else if (path.equals("/AT/servlet/OnlineOrderServices") && "getCabDivision".equals(query.get("command"))) {
                String division = cabs.getProperty(String.valueOf(query.get("cn")));
                send(exchange, division == null ? 404 : 200, "text/plain", division == null ? "Cab not found" : division);
            } else if (path.equals("/AT/servlet/OnlineOrderServices") && "appVersion".equals(query.get("command"))) {
                send(exchange, 200, "text/plain", settings.getProperty("appVersion"));
            } else if (path.equals("/AT/rest/fcm/register/bsm")) {
                String cab = query.get("cabNumber");
                if (!cabs.containsKey(String.valueOf(cab))) {
                    send(exchange, 404, "text/plain", "Cab not found");
                } else {
                    synchronized (this) {
                        tokens.put(cab, query.get("token"));
                    }
                    send(exchange, 200, "text/plain", "Token registered for cab " + cab);
                }
            } else if (path.equals("/AT/rest/bsm/hb")) {
                String cab = query.get("cabNumber");
                sendStatus(exchange, cabs.containsKey(String.valueOf(cab)), "Heart beat saved for cab " + cab);
            } else if (path.equals("/AT/rest/bsm/mdt/msg")) {
                sendStatus(exchange, cabs.containsKey(String.valueOf(query.get("cn"))), "SUCCESS");
            } else if (path.equals("/AT/rest/bsm/payment/process")) {
                send(exchange, 200, "application/json", pay(JsonParser.parseString(body).getAsJsonObject()).toString());
            } else if (path.startsWith("/BSM-Slides/AT/") && new File(slides, path.substring(15)).isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(slides, path.substring(15)).toPath()));
            } else if (path.equals("/BSM-Apk/bsm.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        ("Update to version " + settings.getProperty("appVersion") + ", not a signed package").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    /** A payment processor's plain stand-in: checks the request, then charges up to the limit. */
    private JsonObject pay(JsonObject request) {
        JsonObject answer = new JsonObject();
        String cab = request.has("cabNumber") ? request.get("cabNumber").getAsString() : "";
        double fare = request.get("fare").getAsDouble();
        double tip = request.get("tip").getAsDouble();
        double total = request.get("total").getAsDouble();
        String swipe = request.get("swipeData").getAsString();
        int end = swipe.lastIndexOf("?*");
        String reason = null;
        if (!cabs.containsKey(cab)) {
            reason = "Unknown cab " + cab;
        } else if (!swipe.startsWith("BSWPBSM") || end < 0 || !swipe.substring(7, end).matches("(?i)02([0-9a-f]{2})+03")
                || !isAmount(swipe.substring(end + 2), total)) {
            reason = "Swipe data not readable";
        } else if (Math.abs(fare + tip - total) > 0.005) {
            reason = "Total does not match fare and tip";
        }
        answer.addProperty("approved", reason == null);
        if (reason != null) {
            answer.addProperty("message", reason);
            return answer;
        }
        double limit = Double.parseDouble(settings.getProperty("paymentLimit"));
        double charged = Math.min(total, limit);
        answer.addProperty("partial", total > limit);
        answer.addProperty("approvalCode", String.format(Locale.US, "%06d", random.nextInt(1000000)));
        answer.addProperty("total", String.format(Locale.US, "%.2f", charged));
        answer.addProperty("balance", String.format(Locale.US, "%.2f", total - charged));
        return answer;
    }

    private static boolean isAmount(String text, double amount) {
        try {
            return Math.abs(Double.parseDouble(text) - amount) < 0.005;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void sendStatus(HttpExchange exchange, boolean success, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("responseStatusCode", success ? "SUCCESS" : "FAILURE");
        answer.addProperty("responseMessage", success ? message : "Cab not found");
        send(exchange, 200, "application/json", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
