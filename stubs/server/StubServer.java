/*
 * STAND-IN for two web services the app talks to, for runs without the internet (JDK only).
 *
 * 1. Google Distance Matrix (route distances, asked by util/MapsApiService):
 *      GET /maps/api/distancematrix/json?origins=LAT,LNG&destinations=LAT,LNG[&mode=..][&key=..]
 *    answers Distance-Matrix JSON whose distance is the great-circle (haversine) distance of the
 *    coordinates it is sent, times the route factor (system property stub.routeFactor, default 1.0),
 *    and whose duration is that distance at 50 km/h. Several origins/destinations may be separated
 *    by '|'. Missing or unreadable coordinates -> status "INVALID_REQUEST". Nothing is canned.
 *    Point the app at it with the system property  -Ddordenia.maps.url=http://127.0.0.1:PORT
 *
 * 2. Google Drive v3 upload (backups, util/BackupHelper):
 *      POST /upload/drive/v3/files?uploadType=multipart
 *    takes the body the google-api-services-drive client sends for a direct upload
 *    (multipart/related: a JSON metadata part, then the media part; gzip-encoded unless the client
 *    disables it), stores the media bytes in the storage folder under the metadata's "name" (path
 *    parts removed; an existing file of that name is overwritten) and answers the Drive File JSON
 *    {"kind":"drive#file","id":..,"name":..,"mimeType":..}. Build the Drive client with root URL
 *    http://127.0.0.1:PORT/ to use it.
 *
 * Run (single-file source launch, Java 11+):
 *      java stubs/server/StubServer.java PORT [STORAGE_DIR]
 *    PORT 0 picks a free port. STORAGE_DIR defaults to the system property stub.storage, else a new
 *    temporary folder. It binds 127.0.0.1 only. The FIRST line on stdout is the bound port number
 *    (a test started as a separate process reads it); the second names the storage folder; request
 *    logs go to stderr. Stop it with Ctrl-C / by killing the process.
 * In-process: StubServer.start(port, dir) starts it and returns the HttpServer
 *    (getAddress().getPort() is the bound port; stop(0) ends it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StubServer {

    private static final double EARTH_RADIUS_M = 6371008.8;   // mean earth radius
    private static final double SPEED_M_PER_S = 50000.0 / 3600.0; // 50 km/h

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/StubServer.java PORT [STORAGE_DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dir;
        if (args.length > 1) dir = Paths.get(args[1]);
        else if (System.getProperty("stub.storage") != null) dir = Paths.get(System.getProperty("stub.storage"));
        else dir = Files.createTempDirectory("stub-drive-");
        HttpServer server = start(port, dir);
        System.out.println(server.getAddress().getPort());
        System.out.println("storage: " + dir.toAbsolutePath());
        System.out.flush();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port), storing uploads in dir. */
    public static HttpServer start(int port, Path dir) throws IOException {
        final Path storage = Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/distancematrix/json", exchange -> handle(exchange, () -> distanceMatrix(exchange)));
        server.createContext("/upload/drive/v3/files", exchange -> handle(exchange, () -> driveUpload(exchange, storage)));
        server.createContext("/", exchange -> handle(exchange, () -> reply(exchange, 404,
                "{\"error\":{\"code\":404,\"message\":\"Not found: " + esc(exchange.getRequestURI().getPath()) + "\"}}")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private interface Action { void run() throws Exception; }

    private static void handle(HttpExchange exchange, Action action) {
        System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + esc(String.valueOf(e)) + "\"}}");
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- Distance Matrix

    private static void distanceMatrix(HttpExchange exchange) throws IOException {
        Map<String, String> query = queryOf(exchange);
        List<double[]> origins = points(query.get("origins"));
        List<double[]> destinations = points(query.get("destinations"));
        if (!"GET".equals(exchange.getRequestMethod()) || origins == null || destinations == null) {
            reply(exchange, 200, "{\"destination_addresses\":[],\"origin_addresses\":[],\"rows\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        double factor = Double.parseDouble(System.getProperty("stub.routeFactor", "1.0"));
        StringBuilder rows = new StringBuilder();
        for (double[] from : origins) {
            StringBuilder elements = new StringBuilder();
            for (double[] to : destinations) {
                long metres = Math.round(haversine(from, to) * factor);
                long seconds = Math.round(metres / SPEED_M_PER_S);
                if (elements.length() > 0) elements.append(',');
                elements.append(String.format(Locale.US,
                        "{\"status\":\"OK\",\"distance\":{\"value\":%d,\"text\":\"%.1f km\"},"
                                + "\"duration\":{\"value\":%d,\"text\":\"%d mins\"}}",
                        metres, metres / 1000.0, seconds, Math.round(seconds / 60.0)));
            }
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"elements\":[").append(elements).append("]}");
        }
        reply(exchange, 200, "{\"destination_addresses\":" + names(query.get("destinations"))
                + ",\"origin_addresses\":" + names(query.get("origins"))
                + ",\"rows\":[" + rows + "],\"status\":\"OK\"}");
    }

    /** "lat,lng|lat,lng" -> points; null when missing or any point is not a valid coordinate. */
    private static List<double[]> points(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        List<double[]> points = new ArrayList<>();
        for (String point : value.split("\\|")) {
            String[] parts = point.split(",");
            if (parts.length != 2) return null;
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
                points.add(new double[]{lat, lng});
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return points;
    }

    private static String names(String value) {
        StringBuilder json = new StringBuilder("[");
        for (String point : value.split("\\|")) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(esc(point.trim())).append('"');
        }
        return json.append(']').toString();
    }

    static double haversine(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- Drive upload

    private static void driveUpload(HttpExchange exchange, Path storage) throws IOException {
        Map<String, String> query = queryOf(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || !"multipart".equals(query.get("uploadType"))
                || contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Only POST ?uploadType=multipart with a multipart body is supported here.\"}}");
            return;
        }
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatch.find()) {
            reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Missing multipart boundary.\"}}");
            return;
        }

        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) in = new GZIPInputStream(in);
        List<byte[][]> parts = multipartParts(readAll(in), boundaryMatch.group(1));
        if (parts.size() < 2) {
            reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Expected a metadata part and a media part.\"}}");
            return;
        }

        String metadata = new String(parts.get(0)[1], StandardCharsets.UTF_8);
        byte[] media = parts.get(1)[1];
        String mediaType = headerOf(new String(parts.get(1)[0], StandardCharsets.ISO_8859_1), "Content-Type");

        String id = UUID.randomUUID().toString().replace("-", "");
        String name = jsonString(metadata, "name");
        if (name == null || name.isEmpty()) name = id;
        String mimeType = jsonString(metadata, "mimeType");
        if (mimeType == null) mimeType = mediaType != null ? mediaType : "application/octet-stream";

        String fileName = Paths.get(name.replace('\\', '/')).getFileName().toString();
        if (fileName.isEmpty() || fileName.equals("..") || fileName.equals(".")) fileName = id;
        Path target = storage.resolve(fileName);
        Files.write(target, media);
        System.err.println("stored " + media.length + " bytes as " + target.toAbsolutePath());

        reply(exchange, 200, "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"name\":\"" + esc(name)
                + "\",\"mimeType\":\"" + esc(mimeType) + "\"}");
    }

    /** Splits a multipart body into {headers, content} pairs. */
    private static List<byte[][]> multipartParts(byte[] body, String boundary) {
        List<byte[][]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;                                    // the CRLF before a delimiter belongs to it
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            byte[] crlf2 = {'\r', '\n', '\r', '\n'};
            int split = indexOf(body, crlf2, start);
            int headerEnd, contentStart;
            if (split >= 0 && split <= end) {
                headerEnd = split;
                contentStart = split + 4;
            } else {
                byte[] lf2 = {'\n', '\n'};
                split = indexOf(body, lf2, start);
                headerEnd = split >= 0 && split <= end ? split : start;
                contentStart = split >= 0 && split <= end ? split + 2 : start;
            }
            byte[] headers = java.util.Arrays.copyOfRange(body, start, headerEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, Math.min(contentStart, end), end);
            parts.add(new byte[][]{headers, content});
            pos = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) pos++;
        if (pos < body.length && body[pos] == '\r') pos++;
        if (pos < body.length && body[pos] == '\n') pos++;
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String headerOf(String headers, String name) {
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The value of a top-level string field of a small JSON object (enough for Drive metadata). */
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                out.append(c);
                continue;
            }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (i + 4 < raw.length()) {
                        out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    break;
                default: out.append(e); // \" \\ \/
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> queryOf(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
