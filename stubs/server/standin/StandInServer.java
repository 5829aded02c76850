/*
 * Stand-in for the servers this app talks to, which no machine here reaches: the GPS-tracking
 * server, a Nominatim reverse geocoder and the host of the offline map. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort settings, whatever host its URLs name, and it
 * answers from standin.json and the request. Accounts are unpaid until markPaid is called.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.mapsforge.map.writer.MapFileWriter;
import org.mapsforge.map.writer.RAMTileBasedDataProcessor;
import org.mapsforge.map.writer.model.MapWriterConfiguration;
import org.openstreetmap.osmosis.core.domain.v0_6.CommonEntityData;
import org.openstreetmap.osmosis.core.domain.v0_6.Node;
import org.openstreetmap.osmosis.core.domain.v0_6.OsmUser;
import org.openstreetmap.osmosis.core.domain.v0_6.Tag;
import org.openstreetmap.osmosis.core.domain.v0_6.Way;
import org.openstreetmap.osmosis.core.domain.v0_6.WayNode;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private final HttpServer server;
    private final JsonObject data;
    private final long startMillis = System.currentTimeMillis();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> steps = new ConcurrentHashMap<>();
    private final Map<Integer, Command> commands = new ConcurrentHashMap<>();
    private final AtomicInteger lastCommandId = new AtomicInteger(100);
    /** The offline map file that the map host serves; null answers 404. */
    public volatile byte[] map;

    private static class Command {
        final JsonObject vehicle;
        final int type;
        int checks;

        Command(JsonObject vehicle, int type) {
            this.vehicle = vehicle;
            this.type = type;
        }
    }

    public StandInServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("standin.json"), UTF_8)).getAsJsonObject();
        map = writeMap(data.getAsJsonObject("map"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("http.proxyPort", 18089);
        new StandInServer(port);
        System.out.println("Stand-in servers on 127.0.0.1:" + port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an account paid. The payment check stays in force: only a test's own call may do this. */
    public void markPaid(String login) {
        paid.add(login);
    }

    /** A vehicle of the data, as the server holds it now. */
    private JsonObject vehicle(String sn) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            for (JsonElement v : account.getAsJsonObject().getAsJsonArray("vehicles")) {
                if (v.getAsJsonObject().get("sn").getAsString().equals(sn)) return v.getAsJsonObject();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        int status = 200;
        byte[] body;
        if (path.endsWith("/nominatim/reverse.php")) {
            // Only the lat and lon parameters are read, and the answer is the JSON object of the
            // nearest listed place, exactly as standin.json holds it; Nominatim's reverse endpoint
            // instead searches its OpenStreetMap data and shapes its answer by parameters such as
            // format, zoom and addressdetails.
            body = reverse(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))).getBytes(UTF_8);
        } else if (path.endsWith("/media/Ukraine.map")) {
            body = map;
            if (body == null) {
                status = 404;
                body = "Not Found".getBytes(UTF_8);
            }
        } else {
            body = tracker(String.valueOf(query.get("loc")), query.get("id"), form).getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String tracker(String loc, String id, Map<String, String> form) {
        JsonObject account = account(form.get("login"), form.get("pass"));
        switch (loc) {
            case "get_mobile_settings":
                if (account == null) return "LOGIN FAIL";
                if (!paid.contains(form.get("login"))) return "PAYMENTS ERROR";
                return account.get("settings").toString();
            case "get_mobile":
                if (account == null) return "LOGIN FAIL";
                JsonArray vehicles = new JsonArray();
                for (JsonElement v : account.getAsJsonArray("vehicles")) vehicles.add(poll(v.getAsJsonObject()));
                return vehicles.toString();
            case "mobile_send_command":
                if (account == null) return "-2";
                if (!account.get("com_pass").getAsString().equals(form.get("com_pass"))) return "-1";
                int commandId = lastCommandId.incrementAndGet();
                commands.put(commandId, new Command(vehicle(form.get("sn")), Integer.parseInt(id)));
                return String.valueOf(commandId);
            case "mobile_tracker_answer":
                Command command = commands.get(Integer.parseInt(id));
                if (command == null) return "-2";
                return answer(command);
            case "get_mobile_stat":
                if (account == null) return "LOGIN FAIL";
                JsonObject stat = new JsonObject();
                stat.addProperty("distance_lenght", String.format("%.2f km",
                        distance(vehicle(form.get("sn")), form.get("sdatet"), form.get("edatet"))));
                return stat.toString();
            default:
                return "";
        }
    }

    private JsonObject account(String login, String pass) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("login").getAsString().equals(login)
                    && md5(account.get("password").getAsString()).equals(pass)) return account;
        }
        return null;
    }

    /** The vehicle as get_mobile lists it; a moving one steps to the next point of its track. */
    private JsonObject poll(JsonObject vehicle) {
        if (vehicle.get("status").getAsString().equals("move")) steps.merge(vehicle.get("sn").getAsString(), 1, Integer::sum);
        JsonObject out = vehicle.deepCopy();
        out.remove("track");
        JsonArray point = point(vehicle);
        out.addProperty("latitude", Math.round(point.get(0).getAsDouble() * 1e7));
        out.addProperty("longitude", Math.round(point.get(1).getAsDouble() * 1e7));
        return out;
    }

    /** The point of its track where the vehicle is now. */
    private JsonArray point(JsonObject vehicle) {
        JsonArray track = vehicle.getAsJsonArray("track");
        return track.get(steps.getOrDefault(vehicle.get("sn").getAsString(), 0) % track.size()).getAsJsonArray();
    }

    /** The tracker has not answered at the first check; an Offline one never does. */
    private String answer(Command command) {
        JsonObject v = command.vehicle;
        if (command.checks++ == 0) return "-1";
        if (v.get("status").getAsString().equals("Offline")) return "-2";
        switch (command.type) {
            case 1:
                JsonArray point = point(v);
                return "Current position! Lat: " + point.get(0).getAsDouble() + "<br>Lon: " + point.get(1).getAsDouble()
                        + "<br>Speed: " + v.get("speed").getAsString() + " km/h";
            case 2:
                v.addProperty("oil_electric", "1");
                return "Fuel supply is off";
            default:
                v.addProperty("oil_electric", "0");
                return "Fuel supply is on";
        }
    }

    /** Kilometres along the vehicle's track points whose times fall between from and to. */
    private double distance(JsonObject vehicle, String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start, end;
        try {
            start = format.parse(from).getTime();
            end = format.parse(to).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
        double km = 0;
        JsonArray last = null;
        for (JsonElement p : vehicle.getAsJsonArray("track")) {
            JsonArray point = p.getAsJsonArray();
            long time = startMillis - point.get(2).getAsLong() * 60000;
            if (time < start || time > end) continue;
            if (last != null) km += haversine(last, point);
            last = point;
        }
        return km;
    }

    private static double haversine(JsonArray a, JsonArray b) {
        double lat1 = Math.toRadians(a.get(0).getAsDouble()), lat2 = Math.toRadians(b.get(0).getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get(1).getAsDouble() - a.get(1).getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** The nearest place of the list, as a Nominatim reverse answer. */
    private String reverse(double lat, double lon) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement p : data.getAsJsonArray("places")) {
            JsonObject place = p.getAsJsonObject();
            // Nearness here is the plain hypot of the degree differences over the fixed places
            // list, whereas Nominatim looks up the closest object in its own database.
            double d = Math.hypot(place.get("lat").getAsDouble() - lat, place.get("lon").getAsDouble() - lon);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest.toString();
    }

    /** A mapsforge map file (format version 3) of the data's ways, written with mapsforge-map-writer. */
    private static byte[] writeMap(JsonObject map) throws IOException {
        File file = File.createTempFile("standin", ".map");
        file.deleteOnExit();
        MapWriterConfiguration config = new MapWriterConfiguration();
        config.addOutputFile(file.getPath());
        config.loadTagMappingFile(null);
        config.addBboxConfiguration(map.get("bbox").getAsString());
        config.addZoomIntervalConfiguration(null);
        config.addEncodingChoice("auto");
        config.setDataProcessorType("ram");
        config.setSimplification(2.5);
        config.setWriterVersion("mapsforge-map-writer-0.4.1");
        config.setFileSpecificationVersion(3);
        config.setDate(System.currentTimeMillis());
        config.validate();
        RAMTileBasedDataProcessor processor = RAMTileBasedDataProcessor.newInstance(config);
        long id = 1;
        for (JsonElement w : map.getAsJsonArray("ways")) {
            JsonObject way = w.getAsJsonObject();
            List<WayNode> nodes = new ArrayList<>();
            for (JsonElement p : way.getAsJsonArray("points")) {
                JsonArray point = p.getAsJsonArray();
                processor.addNode(new Node(new CommonEntityData(id, 1, new Date(), OsmUser.NONE, 1),
                        point.get(0).getAsDouble(), point.get(1).getAsDouble()));
                nodes.add(new WayNode(id++));
            }
            if (way.has("closed")) nodes.add(nodes.get(0));
            List<Tag> tags = new ArrayList<>();
            for (Map.Entry<String, JsonElement> tag : way.getAsJsonObject("tags").entrySet()) {
                tags.add(new Tag(tag.getKey(), tag.getValue().getAsString()));
            }
            processor.addWay(new Way(new CommonEntityData(id++, 1, new Date(), OsmUser.NONE, 1, tags), nodes));
        }
        processor.complete();
        MapFileWriter.writeFile(config, processor);
        processor.release();
        return Files.readAllBytes(file.toPath());
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> map = new HashMap<>();
        if (pairs == null || pairs.isEmpty()) return map;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
