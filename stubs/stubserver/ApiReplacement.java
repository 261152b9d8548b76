/*
 * Stand-in for the car wash's two HTTP back ends, which the app cannot reach in a test run: the
 * DRB API (customers, items, sales, pass and club plans, prepaid balances; requests signed with
 * AWS SigV4) and the WLM API (access token, configurable items and texts, locations with their
 * hours, states; bearer token). Both are served by one com.sun.net.httpserver.HttpServer on
 * 127.0.0.1, under /drb/ and /wlm/, together with the plain HTML pages that the configurable texts
 * link to, under /pages/. Items, states, locations, texts and two existing customers come from
 * catalogue.json beside this class; everything the app changes lives in memory, per instance.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each request runs through handle, which calls route and turns a Refusal into its own status, a
 * JSON or argument error into 400 and any other runtime error into 500, each as a JSON body with
 * "message". route decodes the path segments and dispatches on the first one. Under drb it
 * requires only an AWS4-HMAC-SHA256 Authorization header and an x-amz-date header, then passes the
 * JSON body, or an empty object when there is none, to DrbBackEnd. Under wlm, POST token issues a
 * random token, and other calls must be GETs that carry one of the issued tokens as a bearer
 * token. The replies are built from catalogue.json.
 */
public class ApiReplacement implements HttpHandler {

    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final JSONObject catalogue;
    private final String baseUrl;
    private final DrbBackEnd drb;
    /** WLM access tokens handed out by POST token. */
    private final Set<String> tokens = new HashSet<>();

    private ApiReplacement(int port) throws IOException, JSONException {
        try (InputStream in = ApiReplacement.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        drb = new DrbBackEnd(catalogue);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts a server with fresh state on the given port (0 picks a free one).
     */
    public static ApiReplacement start(int port) {
        try {
            return new ApiReplacement(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API replacement could not start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json", body.toString());
        }

        /** Errors carry the text in "message", where the app reads it. */
        static Reply error(int status, String message) {
            try {
                return json(status, new JSONObject().put("message", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Thrown by a handler to refuse a request with a status and a message. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Requests are handled one at a time, so the in-memory state needs no further locking. */
    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Refusal r) {
            reply = Reply.error(r.status, r.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            reply = Reply.error(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, "Internal server error: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        String root = path.isEmpty() ? "" : path.remove(0);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (root.equals("drb")) {
            // Signatures are not verified; the keys belong to the sign-in stand-in.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ") || exchange.getRequestHeaders().getFirst("x-amz-date") == null) {
                return Reply.error(403, "Missing Authentication Token");
            }
            return drb.handle(method, path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
        }
        if (root.equals("wlm")) {
            return wlm(method, path, body, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        if (root.equals("pages") && method.equals("GET") && path.size() == 1 && catalogue.getJSONObject("Pages").has(path.get(0))) {
            return new Reply(200, "text/html", catalogue.getJSONObject("Pages").getString(path.get(0)));
        }
        return Reply.error(404, "Not found");
    }

    /**
     * WLM: the organisation segment is accepted as any value, since the stand-in serves one car wash.
     */
    private Reply wlm(String method, List<String> p, String body, String auth) throws JSONException {
        if (method.equals("POST") && p.size() == 1 && p.get(0).equals("token")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            for (String field : new String[]{"ClientId", "AppPackageName", "grant_type"}) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    return Reply.json(400, new JSONObject().put("error", "invalid_request").put("message", field + " is required"));
                }
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return Reply.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return Reply.error(401, "Authorization has been denied for this request.");
        }
        int n = p.size();
        String first = n > 0 ? p.get(0) : "";
        if (!method.equals("GET")) {
            return Reply.error(405, "Method not allowed");
        } else if (first.equals("item") && n == 3) {
            return items(p.get(2));
        } else if (first.equals("geoLocation") && n == 5 && p.get(1).equals("all")) {
            return locations(Double.parseDouble(p.get(3)), Double.parseDouble(p.get(4)));
        } else if (first.equals("OperationHour") && n == 3) {
            JSONObject location = location(p.get(2));
            return location == null ? Reply.error(404, "No location " + p.get(2)) : Reply.json(200, hours(location));
        } else if (first.equals("text") && n == 3 && p.get(1).equals("Html")) {
            JSONObject texts = new JSONObject(catalogue.getJSONObject("Texts").toString());
            texts.put("TermsAndConditions", baseUrl + texts.getString("TermsAndConditions"));
            texts.put("PrivacyPolicyURL", baseUrl + texts.getString("PrivacyPolicyURL"));
            texts.put("EnableVaccum", catalogue.getJSONObject("Settings").get("EnableVacuumTime"));
            texts.put("AllowPassPlanCancellation", catalogue.getJSONObject("Settings").get("AllowPassPlanCancellation"));
            return Reply.json(200, texts);
        } else if (first.equals("customer") && n == 3 && p.get(1).equals("privacypolicy")) {
            return Reply.json(200, new JSONObject().put("PrivacyPolicy", catalogue.getJSONObject("Pages").getString("privacy.html")));
        } else if (first.equals("customer") && n == 2) {
            return Reply.json(200, catalogue.getJSONObject("Settings"));
        } else if (first.equals("state") && n == 1) {
            return Reply.json(200, catalogue.getJSONArray("States"));
        }
        return Reply.error(404, "Not found");
    }

    /** washplans holds the pass and the club plans; the other lists hold one kind each. */
    private Reply items(String type) throws JSONException {
        String kinds;
        switch (type) {
            case "washplans": kinds = "Pass Plan|Club Plan"; break;
            case "passplans": kinds = "Pass Plan"; break;
            case "clubplans": kinds = "Club Plan"; break;
            case "wallet": kinds = "Wallet"; break;
            case "vaccum": kinds = "Vacuum"; break;
            case "gifts": kinds = "Gift"; break;
            default: return Reply.error(404, "No item type " + type);
        }
        JSONArray list = new JSONArray();
        JSONArray all = catalogue.getJSONArray("Items");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.getString("PlanType").matches(kinds)) {
                list.put(new JSONObject().put("Item", item.getString("Item")).put("SlotNumber", item.getInt("SlotNumber"))
                        .put("Title", item.getString("Title")).put("Description", item.getString("Description"))
                        .put("HTMLTitle", item.optString("HTMLTitle")).put("HTMLDescription", item.optString("HTMLDescription"))
                        .put("Notes", item.optString("Notes")).put("GiftPassURL", item.optString("GiftPassURL"))
                        .put("FreeWash", item.optInt("FreeWash")).put("PlanType", item.getString("PlanType")));
            }
        }
        return Reply.json(200, list);
    }

    /** All locations, nearest first, with the great-circle distance in miles from the given point. */
    private Reply locations(double lat, double lng) throws JSONException {
        JSONArray all = catalogue.getJSONArray("Locations");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            double la1 = Math.toRadians(lat), la2 = Math.toRadians(location.getDouble("Latitude"));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                    + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(location.getDouble("Longitude") - lng) / 2), 2);
            double miles = 2 * 3958.8 * Math.asin(Math.sqrt(h));
            JSONObject out = new JSONObject();
            for (String key : new String[]{"LocationId", "Address1", "Address2", "City", "State", "Latitude", "Longitude"}) {
                out.put(key, location.get(key));
            }
            out.put("Distance", Math.round(miles * 100) / 100.0).put("Contact", location.getString("Contact")).putOpt("OperationofHours", location.has("Hours") ? hours(location) : null);
            list.add(out);
        }
        list.sort((a, b) -> Double.compare(a.optDouble("Distance"), b.optDouble("Distance")));
        return Reply.json(200, new JSONArray(list));
    }

    private JSONObject location(String id) throws JSONException {
        JSONArray all = catalogue.getJSONArray("Locations");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("LocationId").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Expands "HH:mm-HH:mm" per weekday (Monday first) into Day, StartTime, EndTime; equal times mean closed. */
    private static JSONArray hours(JSONObject location) throws JSONException {
        JSONArray hours = new JSONArray();
        JSONArray spans = location.getJSONArray("Hours");
        for (int d = 0; d < DAYS.length; d++) {
            String[] span = spans.getString(d).split("-");
            hours.put(new JSONObject().put("Day", DAYS[d]).put("StartTime", span[0]).put("EndTime", span[1]));
        }
        return hours;
    }

    /** Money and balances as the app parses them: whole amounts without decimals, so zero is "0". */
    static Object num(double value) {
        double cents = Math.round(value * 100) / 100.0;
        return cents == Math.rint(cents) ? (Object) (long) cents : (Object) cents;
    }

    static String utc(long millis) {
        return UTC.format(Instant.ofEpochMilli(millis));
    }
}
