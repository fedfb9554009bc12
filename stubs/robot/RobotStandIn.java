// STAND-IN: this class stands in for the walking robot (a device that is not here), so that the
// controller pages can go live on this computer. It keeps a small state that the pages' commands
// change and show back; it walks nothing and films nothing. Loopback only.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test [-Dexec.args="HTTP_PORT WS_PORT"]
package robot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class RobotStandIn {
    static final String CLIPS = "hello:BASIC:0 wave:BASIC:0 sit:BASIC:4 twirl:PARTY:8 moonwalk:PARTY:8";
    static final String STYLES = "walk walk_robot walk_tiptoe";

    /** Everything received, in order: WebSocket messages as sent, HTTP as "c CMD" and "j QUERY". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final WebSocketServer ws;
    private final byte[] camera;

    private String st = "boot", move = "", game = "cruiser", style = "walk", face = "happy", clip = "";
    private boolean walk;
    private int run;
    private final Map<String, Object> auto = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        RobotStandIn robot = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("robot stand-in: http://127.0.0.1:" + robot.httpPort() + "  ws://127.0.0.1:" + robot.wsPort() + "/");
        System.out.println("open http://localhost:8080/?robot=127.0.0.1:" + robot.httpPort() + "&ws=ws://127.0.0.1:" + robot.wsPort() + "/");
    }

    /** Starts both servers on loopback; port 0 takes a free port (see httpPort() and wsPort()). */
    public static RobotStandIn start(int httpPort, int wsPort) throws Exception {
        return new RobotStandIn(httpPort, wsPort);
    }

    private RobotStandIn(int httpPort, int wsPort) throws Exception {
        auto.put("on", 0);
        auto.put("st", "off");
        auto.put("radius", 150);
        auto.put("time", 10);
        auto.put("curious", 2);
        auto.put("sound", 1);
        auto.put("edge", 1);
        auto.put("ev", "");
        auto.put("falls", 0);
        auto.put("hello", 0);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        camera = jpg.toByteArray();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();

        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(loopback, wsPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onError(WebSocket conn, Exception e) {
                if (conn == null) {
                    e.printStackTrace();
                    started.countDown();
                }
            }
            @Override public void onStart() {
                started.countDown();
            }
            @Override public void onMessage(WebSocket conn, String message) {
                message(message).forEach(conn::send);
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        started.await();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop();
    }

    /** One WebSocket message; answers what goes back to the page: an m or r line where there is one, then the state. */
    private List<String> message(String message) {
        received.add(message);
        String reply = null;
        if (message.startsWith("c ")) {
            String cmd = message.substring(2);
            reply = command(cmd);
            if (reply != null) {
                reply = (cmd.equals("clips") ? "m " : "r ") + reply;
            }
        } else if (message.startsWith("j ")) {
            String[] p = message.split(" ");
            stick(Double.parseDouble(p[2]) != 0 || Double.parseDouble(p[3]) != 0 || Double.parseDouble(p[4]) != 0);
        } else {
            reply = "r received " + message;
        }
        String state = "s " + json(status(true));
        return reply == null ? List.of(state) : List.of(reply, state);
    }

    /** Runs a text command; answers its reply, or null when it only changes the state. */
    private synchronized String command(String cmd) {
        String[] w = cmd.trim().split("\\s+");
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "clips":
                return CLIPS;
            case "style":
                if (arg.equals("list")) {
                    return "styles " + STYLES;
                }
                style = arg;
                return null;
            case "game":
                game = arg;
                return null;
            case "act":
                move = clip = arg;
                return null;
            case "run":
                run = arg.equals("1") ? 1 : 0;
                return null;
            case "stand":
                st = "stand";
                return null;
            case "stop":
                walk = false;
                run = 0;
                move = clip = "";
                auto.put("on", 0);
                auto.put("st", "off");
                return null;
            case "face":
                face = arg;
                return null;
            case "auto":
                if (arg.equals("on") || arg.equals("off")) {
                    auto.put("on", arg.equals("on") ? 1 : 0);
                    auto.put("st", arg.equals("on") ? "explore" : "off");
                    return null;
                }
                if (arg.equals("set") && w.length > 3 && auto.containsKey(w[2])) {
                    auto.put(w[2], w[3].matches("-?\\d+") ? Long.valueOf(w[3]) : w[3]);
                    return null;
                }
                return "received " + cmd;
            default:
                return "received " + cmd;
        }
    }

    private synchronized void stick(boolean walking) {
        walk = walking;
    }

    private synchronized Map<String, Object> status(boolean full) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("pct", 87);
        s.put("bat", 7.9);
        s.put("st", st);
        s.put("move", move);
        s.put("walk", walk);
        s.put("pitch", 0.0);
        s.put("roll", 0.0);
        s.put("cm", 120);
        s.put("amps", new double[] {0.4, 0.4, 0.2});
        s.put("lheat", 0.1);
        s.put("aheat", 0.05);
        s.put("min", 42);
        s.put("gp", false);
        s.put("v", "stand-in");
        s.put("game", game);
        if (full) {
            s.put("run", run);
            s.put("style", style);
            s.put("face", face);
            s.put("clip", clip);
            s.put("auto", new LinkedHashMap<>(auto));
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static String json(Object v) {
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<String, Object>) v).forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof double[]) {
            return Arrays.toString((double[]) v).replace(" ", "");
        }
        if (v instanceof String) {
            return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(v);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            switch (ex.getRequestURI().getPath()) {
                case "/api/ping":
                    send(ex, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/status":
                    send(ex, "application/json", json(status(false)).getBytes(StandardCharsets.UTF_8));
                    break;
                case "/cmd": {
                    String cmd = q.getOrDefault("c", "");
                    received.add("c " + cmd);
                    String reply = command(cmd);
                    send(ex, "text/plain", (reply == null ? "ok" : reply).getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "/j":
                    received.add("j " + query);
                    stick(Double.parseDouble(q.getOrDefault("x", "0")) != 0 || Double.parseDouble(q.getOrDefault("w", "0")) != 0);
                    send(ex, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/cam.jpg":
                    send(ex, "image/jpeg", camera);
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
