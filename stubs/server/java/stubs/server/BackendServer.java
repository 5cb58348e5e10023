// Stand-in for the app's REST backend (the /v2/... API the app's protocol package calls), on a loopback port.
// Start: see main(); tests start it in-process with start(0).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class BackendServer {

    /** What one request carried, kept so a caller can see the headers the app sends. */
    public static class Seen {
        public final String method, path, authToken, deviceInfo;

        Seen(String method, String path, String authToken, String deviceInfo) {
            this.method = method;
            this.path = path;
            this.authToken = authToken;
            this.deviceInfo = deviceInfo;
        }
    }

    public static final String DEFAULT_CATALOGUE = "stubs/server/catalogue.json";

    private final Gson gson = new Gson();
    private final HttpServer http;
    public final Store store;
    public final List<Seen> requests = Collections.synchronizedList(new ArrayList<>());
    /** Test hook: while not 0, every API call answers this HTTP status with the error shape, as a failing server does. */
    public volatile int failWith;

    private BackendServer(int port, Reader catalogue) throws IOException {
        store = new Store(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        store.baseUrl = baseUrl();
    }

    /** Starts on the loopback interface; port 0 picks a free port. */
    public static BackendServer start(int port, File catalogue) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(catalogue), StandardCharsets.UTF_8)) {
            BackendServer s = new BackendServer(port, r);
            s.http.start();
            return s;
        }
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_CATALOGUE));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The id of the user an auth token belongs to, or null. */
    public String userIdFor(String authToken) {
        Store.User u = store.user(authToken, false);
        return u == null ? null : u.id;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File catalogue = new File(args.length > 1 ? args[1] : DEFAULT_CATALOGUE);
        BackendServer s = start(port, catalogue);
        System.out.println("Backend stand-in listening on " + s.baseUrl() + " (catalogue " + catalogue + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String token = ex.getRequestHeaders().getFirst("AUTHTOKEN");
        String deviceInfo = ex.getRequestHeaders().getFirst("DEVICEINFO");
        requests.add(new Seen(method, path, token, deviceInfo));
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (path.startsWith("/images/")) {
                byte[] img = store.images.get(path);
                if (img == null) {
                    throw new ApiError(404, 0, "Not found");
                }
                send(ex, 200, "image/jpeg", img);
                return;
            }
            if (failWith != 0) {
                throw new ApiError(failWith, 0, "Internal server error");
            }
            Store.User user = store.user(token, false);
            JsonElement out = route(ex, method + " " + path, user, token, body);
            if (out == null) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
            byte[] json = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (enc != null && enc.contains("gzip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(json);
                }
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                json = bos.toByteArray();
            }
            send(ex, 200, "application/json; charset=utf-8", json);
        } catch (ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("message", e.getMessage());
            err.addProperty("messageHtml", "<p>" + e.getMessage() + "</p>");
            JsonObject wrap = new JsonObject();
            wrap.add("error", err);
            send(ex, e.status, "application/json; charset=utf-8", gson.toJson(wrap).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8",
                    ("{\"error\":{\"code\":0,\"message\":\"" + e.getClass().getSimpleName() + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement route(HttpExchange ex, String call, Store.User user, String token, byte[] body) {
        if (call.startsWith("GET /maps/api/place/")) return new Places().route(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
        if (call.startsWith("GET /v2/offers/details/")) {
            return store.offerDetails(user, call.substring("GET /v2/offers/details/".length()));
        }
        switch (call) {
            case "GET /v2/app/updatecheck": return store.updateCheck();
            case "GET /v2/app/timestamps": return store.timestamps();
            case "POST /v2/app/referralinstall": return store.log(store.referralLog, user, json(body));
            case "GET /v2/retailers/all": return store.retailers(user);
            case "POST /v2/retailers/locations": return store.locations(gson.fromJson(text(body), JsonArray.class));
            case "GET /v2/brands/all": return store.favourable(user, "brands", "brand");
            case "GET /v2/offers/categories": return store.favourable(user, "categories", "category");
            case "GET /v2/offers/all": return store.offers(user);
            case "POST /v2/users/anonymoussignin": return store.anonymousSignIn(json(body));
            case "POST /v2/users/register": return store.register(user, json(body));
            case "POST /v2/users/authenticate": return store.authenticate(json(body));
            case "POST /v2/users/resetpassword": return store.resetPassword(json(body));
            case "POST /v2/users/facebooksignin": return store.socialSignIn("facebook", json(body));
            case "POST /v2/users/googlesignin": return store.socialSignIn("google", json(body));
            default: break;
        }
        user = store.user(token, true);
        switch (call) {
            case "GET /v2/users/myaccount": return store.userData(user);
            case "POST /v2/users/update": return store.updateUser(user, json(body));
            case "POST /v2/users/favorite": return store.favourite(user, json(body));
            case "POST /v2/users/logevent": json(body); return Store.status("success");
            case "GET /v2/users/myaccounthistory": return store.history(user, since(ex.getRequestHeaders().getFirst("if-modified-since")));
            case "POST /v2/users/removehistory": return store.removeHistory(user);
            case "GET /v2/cards/my": return store.myCards(user);
            case "POST /v2/cards/uploadcard": return store.saveCard(user, multipart(ex, body), false);
            case "POST /v2/cards/update": return store.saveCard(user, multipart(ex, body), true);
            case "POST /v2/cards/remove": return store.removeCard(user, json(body));
            case "POST /v2/cards/beam": return store.beam(user, json(body), false);
            case "POST /v2/offers/beam": return store.beam(user, json(body), true);
            case "POST /v2/offers/clip": return store.clip(user, json(body));
            case "POST /v2/offers/unclip": return store.unclip(user, json(body));
            case "POST /v2/offers/rate": return store.rate(user, json(body));
            case "POST /v2/offers/getcode": return store.offerCode(user, json(body));
            default: throw new ApiError(404, 0, "No such call: " + call);
        }
    }

    private JsonObject json(byte[] body) {
        JsonObject o = body.length == 0 ? null : gson.fromJson(text(body), JsonObject.class);
        if (o == null) {
            throw ApiError.bad(1004, "Mandatory Fields Missing");
        }
        return o;
    }

    private static Multipart multipart(HttpExchange ex, byte[] body) {
        return new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
    }

    private static Long since(String header) {
        if (header == null || header.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(header).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
