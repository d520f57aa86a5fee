/*
 * Stand-in for the app's REST backend (PrineRixApi), which can't be had here: a small in-memory
 * replacement on the JDK HTTP server. This file holds the server, its start and stop, and the HTTP
 * plumbing (query, form, multipart and JSON bodies in; JSON, photos and error bodies out). The
 * endpoints themselves are in Backend.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the backend on 127.0.0.1: from a test with {@link #start(int)}, or on its own with
 * {@link #main(String[])} (port from the first argument, else the system property stubs.port,
 * else 8089).
 */
public final class BackendStub {

    /** Result of an endpoint whose call returns Void in the app: answered 204 with no body. */
    static final Object NO_CONTENT = new Object();

    private static final Gson GSON = new Gson();

    private final HttpServer server;

    private BackendStub(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a fresh backend with empty users, places and orders. Port 0 takes any free port.
     */
    public static BackendStub start(int port) throws IOException {
        final Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(backend, exchange));
        server.start();
        return new BackendStub(server);
    }

    /** Base URL for the app's server setting, e.g. "http://127.0.0.1:8089/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.port", "8089"));
        System.out.println("Backend stub at " + start(port).url());
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/photos/") && "GET".equals(exchange.getRequestMethod())) {
                Part photo = backend.photo(path.substring("/photos/".length()));
                type = photo.type;
                result = photo.data;
            } else if (path.startsWith("/api/")) {
                Req req = new Req(exchange);
                synchronized (backend) {
                    result = backend.handle(req);
                }
            } else {
                throw new ApiError(404, "Not found");
            }
        } catch (ApiError e) {
            status = e.status;
            result = error(e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            status = 400;
            result = error(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = error(500, String.valueOf(e));
        }
        try (HttpExchange ex = exchange; OutputStream out = exchange.getResponseBody()) {
            if (result == NO_CONTENT) {
                ex.sendResponseHeaders(204, -1);
                return;
            }
            byte[] body = result instanceof byte[] ? (byte[]) result : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        }
    }

    /** The app's ErrorResponse: {"error": text, "status": code}. */
    private static Map<String, Object> error(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        m.put("status", status);
        return m;
    }

    /** A refusal, answered with its status and an ErrorResponse body. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A file part of a multipart body; also how photos are kept. */
    static final class Part {
        final byte[] data;
        final String type;
        final String filename;

        Part(byte[] data, String type, String filename) {
            this.data = data;
            this.type = type;
            this.filename = filename;
        }
    }

    /**
     * One API call. The key is the verb and the path under /api/ without ".json", with number
     * segments as "#" (their values in ids) and the provider of authentications/link|unlink as "*",
     * e.g. "PUT parking_places/#/time_slots/#".
     */
    static final class Req {
        private static final Pattern TOKEN = Pattern.compile("token=\"?([^\",\\s]+)");
        private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

        final String key;
        final List<Long> ids = new ArrayList<>();
        String provider;
        /** Host the client used, so photo URLs point back at this server. */
        final String base;
        final String token;
        /** Query, form-urlencoded and multipart text parameters. */
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        private final byte[] body;

        Req(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String[] segments = path.replaceFirst("\\.json$", "").split("/");
            StringBuilder k = new StringBuilder(exchange.getRequestMethod()).append(' ');
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.matches("\\d+")) {
                    ids.add(Long.parseLong(s));
                    s = "#";
                } else if (i == 2 && "authentications".equals(segments[0])) {
                    provider = s;
                    s = "*";
                }
                k.append(i > 0 ? "/" : "").append(s);
            }
            key = k.toString();
            base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher m = TOKEN.matcher(auth == null ? "" : auth);
            token = m.find() ? m.group(1) : null;
            body = exchange.getRequestBody().readAllBytes();
            parseForm(exchange.getRequestURI().getRawQuery());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                Matcher b = BOUNDARY.matcher(contentType);
                if (!b.find()) {
                    throw new ApiError(400, "Multipart body without boundary");
                }
                parseMultipart(b.group(1));
            }
        }

        long id(int index) {
            return ids.get(index);
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        /** SearchQueryMapBuilder sends an unset number as "null", read here as absent. */
        Long longParam(String name) {
            String value = param(name);
            return value == null || "null".equals(value) ? null : Long.valueOf(value);
        }

        Double doubleParam(String name) {
            String value = param(name);
            return value == null || "null".equals(value) ? null : Double.valueOf(value);
        }

        /** The JSON body, or an empty object when there is none. */
        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /**
         * Splits the body on the boundary lines. Each part is headers, an empty line, then content;
         * a part with a filename is a file, any other a text parameter.
         */
        private void parseMultipart(String boundary) {
            // ISO-8859-1 maps every byte to one char and back, so binary content survives.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int at = all.indexOf(delimiter);
            while (at >= 0 && !all.startsWith("--", at + delimiter.length())) {
                int start = all.indexOf("\r\n", at) + 2;
                int end = all.indexOf("\r\n" + delimiter, start);
                int split = all.indexOf("\r\n\r\n", start);
                if (end < 0 || split < 0 || split > end) {
                    throw new ApiError(400, "Malformed multipart body");
                }
                String head = all.substring(start, split);
                byte[] content = all.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                String name = header(head, "[;\\s]name=\"([^\"]*)\"");
                String filename = header(head, "filename=\"([^\"]*)\"");
                if (filename != null) {
                    String type = header(head, "(?i)content-type:\\s*([^\\s;]+)");
                    files.put(name, new Part(content, type != null ? type : "application/octet-stream", filename));
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = end + 2;
            }
        }

        private static String header(String head, String regex) {
            Matcher m = Pattern.compile(regex).matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }
}
