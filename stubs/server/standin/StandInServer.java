package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's cloud service, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps its state in memory and answers the calls the app makes, in the shapes the app reads.
 * The app reaches it through the system property "mobileapp.api" (Network.BASE_URL), and its
 * storage service's pictures through "mobileapp.storage".
 * Run alone with: java ... standin.StandInServer [port] [data file]
 */
public class StandInServer {

    /** A handler answers one route; path holds the route's {} segments in order. */
    public interface Handler {
        Reply handle(Request request);
    }

    public static class Request {
        public final String method;
        public final List<String> path = new ArrayList<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public Accounts.Account user;

        Request(String method) {
            this.method = method;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String path(int index) {
            return path.get(index);
        }
    }

    public static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static final Gson GSON = new Gson();
    private static StandInServer shared;

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger answering = new AtomicInteger();
    public final Accounts accounts = new Accounts(this);
    public final Devices devices;
    public final AlarmSystem alarmSystem;
    public final Notifications notifications;

    /** Listens on 127.0.0.1 (port 0: a free one) with the panels of the given data file. */
    public StandInServer(int port, Path dataFile) throws IOException {
        devices = new Devices(this, dataFile);
        alarmSystem = new AlarmSystem(this);
        notifications = new Notifications(this);
        new FalconPanels(this);
        new DscPanels(this);
        new RhinoPanels(this);
        new ParadoxPanels(this);
        new TexecomPanels(this);
        new RiscoPanels(this);
        new IdsPanels(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The server every test and run of this JVM shares, pointed to by the app's setting. */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer(0, Paths.get("stubs/server/panels.json"));
            System.setProperty("mobileapp.api", shared.url());
            System.setProperty("mobileapp.storage", shared.url() + "api/storage/view/");
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/panels.json"));
        System.out.println("Stand-in server listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Adds a route such as "POST token" or "GET api/account/profile"; a {} segment matches any
     * one segment. Paths match without case, as the service's do.
     */
    public void route(String route, Handler handler) {
        routes.put(route.toLowerCase(Locale.ROOT), handler);
    }

    /**
     * Answers this route with a gateway's HTML error page, as when the service is down behind its
     * proxy; running the returned step puts the route's own handler back.
     */
    public Runnable failWithErrorPage(String route) {
        return answerWith(route, new Reply(502, "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8), "text/html"));
    }

    /**
     * Answers this route with this status and JSON body, as the service's own errors come;
     * running the returned step puts the route's own handler back.
     */
    public Runnable failWith(String route, int status, String json) {
        return answerWith(route, new Reply(status, json));
    }

    private Runnable answerWith(String route, Reply reply) {
        Handler handler = routes.get(route.toLowerCase(Locale.ROOT));
        route(route, request -> reply);
        return () -> route(route, handler);
    }

    /** What the service would have sent by e-mail or SMS: printed, and kept for a reader. */
    public synchronized void send(String to, String text) {
        String message = "To " + to + ": " + text;
        outbox.add(message);
        System.out.println("[stand-in] " + message);
    }

    public synchronized String lastMessageTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).startsWith("To " + to + ": ")) {
                return outbox.get(i).substring(("To " + to + ": ").length());
            }
        }
        return null;
    }

    /** Whether a request such as "GET /api/maintenance/ping" came in (paths without case). */
    public synchronized boolean received(String methodAndPath) {
        return requests.contains(methodAndPath.toLowerCase(Locale.ROOT));
    }

    public static Reply json(Object body) {
        return new Reply(200, GSON.toJson(body));
    }

    public static Reply error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Succeeded", false);
        body.put("Message", message);
        return new Reply(status, GSON.toJson(body));
    }

    public static Reply ok(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Succeeded", true);
        body.put("Message", message);
        return new Reply(200, GSON.toJson(body));
    }

    /** Whether a request is being answered right now. */
    public boolean busy() {
        return answering.get() > 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        answering.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            answering.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Internal error: " + e);
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod());
        synchronized (this) {
            requests.add((request.method + " " + exchange.getRequestURI().getPath().replaceAll("/+", "/")).toLowerCase(Locale.ROOT));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);

        List<String> segments = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] parts = route.getKey().split(" ");
            if (!parts[0].equalsIgnoreCase(request.method)) {
                continue;
            }
            String[] pattern = parts[1].split("/");
            if (pattern.length != segments.size()) {
                continue;
            }
            request.path.clear();
            boolean matches = true;
            for (int i = 0; i < pattern.length && matches; i++) {
                if (pattern[i].equals("{}")) {
                    request.path.add(segments.get(i));
                } else {
                    matches = pattern[i].equalsIgnoreCase(segments.get(i));
                }
            }
            if (matches) {
                if (segments.get(0).equalsIgnoreCase("api") && !accounts.isAnonymous(parts[1])) {
                    request.user = accounts.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (request.user == null) {
                        return error(401, "Authorization has been denied for this request.");
                    }
                }
                return route.getValue().handle(request);
            }
        }
        return error(404, "No route for " + request.method + " " + exchange.getRequestURI().getPath());
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
