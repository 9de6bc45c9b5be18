// Stand-in for the backends that the app and its SDKs talk to and that cannot be had here: the app's
// configuration service, the Rensaria ad server, the Rensaria push server and the Rensaria beacons backend.
// One HTTPS server on 127.0.0.1:443 answers them all from stubs/data/backend.json, checks keys and auth
// tokens, serves the asset files beside it and records (prints and keeps) everything it receives.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubBackend {

    private static StubBackend instance;

    private final File dir;
    private final JSONObject data;
    private final List<String[]> records = new ArrayList<>();
    private final Set<String> authTokens = new HashSet<>();
    private final Set<String> pushTokens = new HashSet<>();
    private final Map<String, Integer> nextAd = new HashMap<>();
    private final String sessionId = UUID.randomUUID().toString();
    private HttpsServer server;

    private StubBackend(File dir) throws IOException, JSONException {
        this.dir = dir;
        this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "backend.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the backend once for the process and returns it. */
    public static synchronized StubBackend start() throws Exception {
        if (instance == null) {
            StubBackend backend = new StubBackend(new File(System.getProperty("stub.dir", "stubs/data")));
            backend.listen();
            instance = backend;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub: listening on 127.0.0.1:443");
    }

    public JSONObject data() {
        return data;
    }

    /** The JSON bodies recorded under a name, oldest first. */
    public synchronized List<String> recorded(String what) {
        List<String> list = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(what)) {
                list.add(record[1]);
            }
        }
        return list;
    }

    public synchronized void clearRecords() {
        records.clear();
    }

    private synchronized void record(String what, Object json) {
        records.add(new String[]{what, String.valueOf(json)});
        System.out.println("stub: " + what + " " + json);
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    // ---------------------------------- ROUTING ------------------------------------

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");

        if (path.startsWith("/assets/")) {
            asset(exchange, parts[1]);
        } else if (path.startsWith("/engine2/api/apps/")) {
            appConfiguration(exchange, parts[3]);
        } else if (path.startsWith("/engine2/api/AdService/")) {
            ads(exchange, path.substring("/engine2/api/AdService/".length()));
        } else if (path.equals("/pushnotifications/api/auth") || path.equals("/engine2/api/beacons/auth")) {
            auth(exchange);
        } else if (path.startsWith("/magicsign/")) {
            String body = body(exchange);
            record("magicSign", body.startsWith("segmentation=") ? decode(URLDecoder.decode(body.substring("segmentation=".length()), "UTF-8")) : body);
            send(exchange, 200, "{}");
        } else if (!authorized(exchange)) {
            send(exchange, 401, "{}");
        } else if (path.startsWith("/pushnotifications/api/")) {
            push(exchange, parts[2], parts[3]);
        } else if (path.startsWith("/engine2/api/beacons/")) {
            beacons(exchange, parts[3], parts[4]);
        } else if (parts.length == 4 && parts[3].equals("logData") && isOrganization(parts[2])) {
            JSONObject log = new JSONObject(decode(body(exchange)));
            record("push.logData", log.getJSONArray("events"));
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private void asset(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dir, "assets"), name);
        if (!file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------- APP ------------------------------------

    private void appConfiguration(HttpExchange exchange, String organization) throws Exception {
        if (!isOrganization(organization) || !basicAuthorized(exchange)) {
            send(exchange, 401, "{}");
            return;
        }
        JSONObject app = data.getJSONObject("app");
        send(exchange, 200, new JSONObject().put("url", app.getString("url")).put("adServer", app.getInt("adServer")).toString());
    }

    // ---------------------------------- ADS ------------------------------------

    private void ads(HttpExchange exchange, String service) throws Exception {
        String body = body(exchange);
        JSONObject request = body.startsWith("json=") ? new JSONObject(URLDecoder.decode(body.substring(5), "UTF-8")) : new JSONObject();

        if (service.startsWith("getZoneConf/")) {
            JSONObject zone = zone(service.substring("getZoneConf/".length()));
            JSONObject answer = new JSONObject().put("serverConfiguration", zone != null ? 1 : 0);
            if (zone != null) {
                for (String key : new String[]{"code", "workMode", "secondsBetween", "refreshTime"}) {
                    answer.put(key, zone.get(key));
                }
            }
            send(exchange, 200, answer.toString());
        } else if (service.equals("mobile/getAd") || service.equals("mobile/getAds")) {
            JSONArray contents = new JSONArray();
            JSONObject zone = isOrganization(request.optString("organization")) ? zone(request.optString("apiKey")) : null;
            if (zone != null) {
                JSONArray ads = zone.getJSONArray("ads");
                int count = service.equals("mobile/getAd") ? 1 : Math.min(request.optInt("maxAds", ads.length()), ads.length());
                for (int i = 0; i < count; i++) {
                    contents.put(adContent(ads.getJSONObject(nextAd(request.getString("apiKey"), ads.length()))));
                }
            }
            record("ads." + service.substring("mobile/".length()), request.optString("apiKey") + " " + contents.length());
            send(exchange, 200, new JSONObject().put("contents", contents).toString());
        } else if (service.equals("mobile/logEvents")) {
            JSONArray updates = request.getJSONArray("Updates");
            for (int i = 0; i < updates.length(); i++) {
                record("ads.logEvents", updates.getJSONObject(i).getJSONObject("Content"));
            }
            send(exchange, 200, "true");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private JSONObject zone(String zoneKey) throws JSONException {
        return data.getJSONObject("zones").optJSONObject(zoneKey);
    }

    private synchronized int nextAd(String zoneKey, int count) {
        int index = nextAd.getOrDefault(zoneKey, 0);
        nextAd.put(zoneKey, (index + 1) % count);
        return index;
    }

    private JSONObject adContent(JSONObject ad) throws JSONException {
        JSONObject asset = new JSONObject()
                .put("assetURL", "https://ads.adserver.example/assets/" + ad.getString("asset"))
                .put("width", ad.getInt("width"))
                .put("height", ad.getInt("height"));
        return new JSONObject()
                .put("contentId", ad.getLong("contentId"))
                .put("click_url", ad.getString("click_url"))
                .put("priority", ad.getInt("priority"))
                .put("lastUpdate", ad.getLong("lastUpdate"))
                .put("sessionId", sessionId)
                .put("assets", new JSONArray().put(asset));
    }

    // ---------------------------------- AUTH ------------------------------------

    private void auth(HttpExchange exchange) throws Exception {
        if (!basicAuthorized(exchange)) {
            send(exchange, 401, "{}");
            return;
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600).put("org", data.getString("organizationKey")).toString();
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            authTokens.add(token);
        }
        exchange.getResponseHeaders().add("auth", token);
        send(exchange, 200, "{}");
    }

    private synchronized boolean authorized(HttpExchange exchange) {
        return authTokens.contains(exchange.getRequestHeaders().getFirst("auth"));
    }

    private String basicUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
    }

    private boolean basicAuthorized(HttpExchange exchange) throws JSONException {
        String user = basicUser(exchange);
        return user != null && user.equals(data.getString("organizationKey") + ":" + data.getString("apiSecret"));
    }

    private boolean isOrganization(String organization) throws JSONException {
        return data.getString("organizationKey").equals(organization);
    }

    // ---------------------------------- PUSH ------------------------------------

    private void push(HttpExchange exchange, String organization, String service) throws Exception {
        if (!isOrganization(organization)) {
            send(exchange, 404, "{}");
        } else if (service.equals("registerToken")) {
            JSONObject request = new JSONObject(decode(body(exchange)));
            String token = request.getString("token");
            boolean known;
            synchronized (this) {
                known = !pushTokens.add(token);
            }
            if (known) {
                send(exchange, 400, "{\"code\":2000}");
            } else {
                record("push.registerToken", token);
                send(exchange, 200, "{}");
            }
        } else if (service.equals("conf")) {
            record("push.conf", decode(queryJson(exchange)));
            JSONObject push = data.getJSONObject("push");
            send(exchange, 200, new JSONObject()
                    .put("pushMode", push.getInt("pushMode"))
                    .put("dataPushInterval", push.getInt("dataPushInterval"))
                    .put("pollingInterval", push.getInt("pollingInterval")).toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    // ---------------------------------- BEACONS ------------------------------------

    private void beacons(HttpExchange exchange, String organization, String service) throws Exception {
        JSONObject beacons = data.getJSONObject("beacons");
        if (!isOrganization(organization)) {
            send(exchange, 404, "{}");
        } else if (service.equals("sdkConf")) {
            send(exchange, 200, new JSONObject(beacons.getJSONObject("sdkConf").toString()).put("serverConfiguration", 1).toString());
        } else if (service.equals("getBeacons")) {
            JSONObject request = new JSONObject(decode(queryJson(exchange)));
            JSONObject wakeUp = request.optJSONObject("wakeupBeacon");
            String wakeUpUUID = wakeUp != null ? wakeUp.optString("UUID") : "";
            if (wakeUp != null) {
                record("beacons.wakeUp", wakeUp);
            }
            send(exchange, 200, getBeacons(beacons, wakeUpUUID).toString());
        } else if (service.equals("logBeaconData") || service.equals("logDeviceContext")) {
            String body = body(exchange);
            record("beacons." + service, decode(URLDecoder.decode(body.substring("json=".length()), "UTF-8")));
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private JSONObject getBeacons(JSONObject beacons, String wakeUpUUID) throws JSONException {
        JSONArray beaconColumns = new JSONArray("[\"beaconId\",\"organizationId\",\"uuid\",\"major\",\"minor\",\"proximity\",\"magicSignUrl\",\"last_detection\"]");
        JSONArray contentColumns = new JSONArray("[\"contentId\",\"beaconId\",\"type\",\"title\",\"description\",\"notificationText\",\"assetURL\",\"clickThrough\",\"lastUpdate\"]");
        JSONArray beaconRows = new JSONArray().put(beaconColumns);
        JSONArray contentRows = new JSONArray().put(contentColumns);
        JSONArray list = beacons.getJSONArray("beacons");
        for (int i = 0; i < list.length(); i++) {
            JSONObject beacon = list.getJSONObject(i);
            if (beacon.optBoolean("wakeUpOnly") && !beacon.getString("uuid").equalsIgnoreCase(wakeUpUUID)) {
                continue;
            }
            beaconRows.put(row(beacon.put("organizationId", data.getString("organizationKey")).put("last_detection", 0), beaconColumns));
            JSONObject content = beacon.getJSONObject("content");
            content.put("beaconId", beacon.getLong("beaconId"));
            content.put("assetURL", "https://sdk-backend.example/assets/" + content.getString("asset"));
            contentRows.put(row(content, contentColumns));
        }
        JSONArray regions = new JSONArray().put(new JSONArray("[\"uuid\",\"major\"]"));
        JSONArray regionList = beacons.getJSONArray("regions");
        for (int i = 0; i < regionList.length(); i++) {
            regions.put(row(regionList.getJSONObject(i), regions.getJSONArray(0)));
        }
        return new JSONObject().put("beacons", beaconRows).put("regions", regions).put("contents", contentRows);
    }

    private static JSONArray row(JSONObject object, JSONArray columns) throws JSONException {
        JSONArray row = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            row.put(object.get(columns.getString(i)));
        }
        return row;
    }

    // ---------------------------------- HTTP ------------------------------------

    private static String queryJson(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        return query != null && query.startsWith("json=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
