/*
 * Stand-in for the busEscolar REST backend that RestUtil calls, which can't be had here.
 * JDK only: run it with `java stubs/BusBackend.java <port>` and start the app with
 * -Dbus.service.url=http://127.0.0.1:<port>/busEscolar/webresources/
 * It keeps buses, positions and messages in memory and prints each thing it stores.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusBackend {
    static final String ROOT = "/busEscolar/webresources/";
    static final String[] BUS_FIELDS = {"nombre", "ruta", "numeroUnidad", "identificadorGrupo"};

    /** Bus id to its fields. */
    public final Map<String, Map<String, String>> buses = new ConcurrentHashMap<>();
    /** "busId latitud longitud estado", one per position received. */
    public final List<String> positions = new CopyOnWriteArrayList<>();
    /** "busId: text", one per message sent to a bus's riders. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        new BusBackend(Integer.parseInt(args[0]));
    }

    public BusBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
        System.out.println("BusBackend listening on http://127.0.0.1:" + port + ROOT);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        String answer = null;
        if (post && path.equals("com.bus.escolar.bus/createBus")) {
            answer = createBus(body);
        } else if (post && path.equals("com.bus.escolar.ubicacion")) {
            answer = ubicacion(body);
        } else if (!post && path.startsWith("com.bus.escolar.bus/notify/")) {
            answer = notify(path.substring("com.bus.escolar.bus/notify/".length()).split("/", 3));
        }
        byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Updates the bus whose known id is given, else adds a new one; answers its id. */
    private String createBus(String json) {
        String id = field(json, "id");
        if (id == null || !buses.containsKey(id)) {
            id = String.valueOf(nextId++);
        }
        Map<String, String> bus = new LinkedHashMap<>();
        for (String name : BUS_FIELDS) {
            bus.put(name, field(json, name));
        }
        buses.put(id, bus);
        System.out.println("bus " + id + " stored: " + bus);
        return id;
    }

    /** Stores the position for the bus in objetoId; null (404) for an unknown bus. */
    private String ubicacion(String json) {
        Matcher owner = Pattern.compile("\"objetoId\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        String id = owner.find() ? field(owner.group(1), "id") : null;
        if (id == null || !buses.containsKey(id)) {
            return null;
        }
        String position = id + " " + field(json, "latitud") + " " + field(json, "longitud") + " "
                + field(json, "estado");
        positions.add(position);
        System.out.println("position stored: " + position);
        return "";
    }

    /** Records the message for the riders of the bus with that unit number and school code. */
    private String notify(String[] parts) {
        if (parts.length == 3) {
            for (Map.Entry<String, Map<String, String>> bus : buses.entrySet()) {
                if (parts[0].equals(bus.getValue().get("numeroUnidad"))
                        && parts[1].equals(bus.getValue().get("identificadorGrupo"))) {
                    messages.add(bus.getKey() + ": " + parts[2]);
                    System.out.println("message stored for bus " + bus.getKey() + ": " + parts[2]);
                    return bus.getKey();
                }
            }
        }
        return null;
    }

    /** The value of a string or number member of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))")
                .matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) == null ? m.group(2) : unescape(m.group(1));
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
