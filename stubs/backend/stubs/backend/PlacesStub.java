/*
 * Stand-in for Google's Places web service, which can't be had here: a small working replacement of
 * the three calls the app makes (autocomplete and nearbysearch from AddressHelper, textsearch from
 * the GooglePlaces library), matching the named places of places.json for real and answering in
 * Google's JSON shapes and statuses. The app reaches it through the system property
 * prinerix.places.url.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the service on 127.0.0.1: from a test with {@link #start(int)}, or on its own with
 * {@link #main(String[])} (port from the first argument, else the system property stubs.places.port,
 * else 8090).
 */
public final class PlacesStub {

    /** nearbysearch ranked by distance answers the places within this distance. */
    private static final double NEAR_KM = 50;
    /** Google answers at most 5 predictions and 20 results a page. */
    private static final int MAX_PREDICTIONS = 5;
    private static final int MAX_RESULTS = 20;

    private final HttpServer server;
    private final JsonArray places;

    private PlacesStub(HttpServer server, JsonArray places) {
        this.server = server;
        this.places = places;
    }

    /** Starts the service; port 0 takes any free port. */
    public static PlacesStub start(int port) throws IOException {
        JsonArray places;
        try (InputStream in = openData()) {
            places = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("places");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PlacesStub stub = new PlacesStub(server, places);
        server.createContext("/", stub::serve);
        server.start();
        return stub;
    }

    /** Value for the app's setting prinerix.places.url, e.g. "http://127.0.0.1:8090". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.places.port", "8090"));
        System.out.println("Places stub at " + start(port).url());
    }

    /** places.json next to this class on the class path, else from the source tree. */
    private static InputStream openData() throws IOException {
        InputStream in = PlacesStub.class.getResourceAsStream("places.json");
        return in != null ? in : new FileInputStream("stubs/backend/stubs/backend/places.json");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!path.endsWith("/json")) {
            status = 404;
        } else if (params.get("key") == null || params.get("key").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "The provided API key is invalid.");
        } else if (path.endsWith("/autocomplete/json") && params.containsKey("input")) {
            answer = answer("predictions", autocomplete(params.get("input")));
        } else if (path.endsWith("/textsearch/json") && params.containsKey("query")) {
            answer = answer("results", textSearch(params.get("query")));
        } else if (path.endsWith("/nearbysearch/json") && params.containsKey("location")) {
            String[] latLng = params.get("location").split(",");
            answer = answer("results", nearby(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        } else {
            answer.addProperty("status", "INVALID_REQUEST");
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        try (HttpExchange ex = exchange; OutputStream out = exchange.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        }
    }

    /** Status OK with the list, or ZERO_RESULTS with an empty one. */
    private static JsonObject answer(String name, JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.add(name, list);
        answer.addProperty("status", list.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer;
    }

    /** Places each of whose input words starts a word of its description; the description's own start first. */
    private JsonArray autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        for (JsonObject place : matching(input)) {
            if (predictions.size() < MAX_PREDICTIONS) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", description(place));
                prediction.addProperty("place_id", place.get("place_id").getAsString());
                predictions.add(prediction);
            }
        }
        return predictions;
    }

    private JsonArray textSearch(String query) {
        JsonArray results = new JsonArray();
        for (JsonObject place : matching(query)) {
            if (results.size() < MAX_RESULTS) {
                results.add(result(place, "formatted_address"));
            }
        }
        return results;
    }

    /** Places within NEAR_KM, nearest first. */
    private JsonArray nearby(double lat, double lng) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (km(lat, lng, place) <= NEAR_KM) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> km(lat, lng, place)));
        JsonArray results = new JsonArray();
        for (JsonObject place : near.subList(0, Math.min(MAX_RESULTS, near.size()))) {
            results.add(result(place, "vicinity"));
        }
        return results;
    }

    private List<JsonObject> matching(String text) {
        String[] words = words(text);
        String start = String.join(" ", words);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : places) {
            List<String> own = List.of(words(description(e.getAsJsonObject())));
            boolean all = words.length > 0;
            for (String word : words) {
                all &= own.stream().anyMatch(w -> w.startsWith(word));
            }
            if (all) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort(Comparator.comparing(place -> !String.join(" ", words(description(place))).startsWith(start)));
        return found;
    }

    /** Lower-case words, split at anything but letters and digits. */
    private static String[] words(String text) {
        String trimmed = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }

    /** The name and the address, as Google describes a place; an address that starts with the name stands alone. */
    private static String description(JsonObject place) {
        String name = place.get("name").getAsString();
        String address = place.get("formatted_address").getAsString();
        return address.startsWith(name) ? address : name + ", " + address;
    }

    /** A result with its location, id, name and one address field (textsearch and nearbysearch differ). */
    private static JsonObject result(JsonObject place, String addressField) {
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("geometry", geometry);
        result.add("place_id", place.get("place_id"));
        result.add("name", place.get("name"));
        result.add(addressField, place.get(addressField));
        return result;
    }

    private static double km(double lat, double lng, JsonObject place) {
        return Backend.km(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
    }
}
