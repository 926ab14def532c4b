/* Stand-in for the pyramid server at PyramidApi.BASE_URL (not to be had here): a small HTTP server that
 * answers GET <path>?pays=<code> with the age pyramids of that area, every 5th year from 1950 to 2100,
 * computed from pyramids.txt beside it: a year between two of the file's years is interpolated.
 * Start: java stubs/pyramidserver/PyramidServer.java [port] [data file] */
package pyramidserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PyramidServer {
    public static final String PATH = "/population/get_pop_pyramide.php";
    public static final String DATA = "stubs/pyramidserver/pyramids.txt";

    /** code -> year -> sex -> thousands per 5-year band from age 0. */
    private final Map<String, Map<Integer, Map<Integer, long[]>>> pyramids = new TreeMap<>();

    PyramidServer(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] bits = line.trim().split(";");
            long[] bands = new long[bits.length - 3];
            for (int i = 3; i < bits.length; i++) bands[i - 3] = Long.parseLong(bits[i]);
            pyramids.computeIfAbsent(bits[0], k -> new TreeMap<>())
                    .computeIfAbsent(Integer.parseInt(bits[1]), k -> new TreeMap<>())
                    .put(Integer.parseInt(bits[2]), bands);
        }
        // Each band of each sex, by linear interpolation between the file's years around it.
        for (Map<Integer, Map<Integer, long[]>> years : pyramids.values()) {
            TreeMap<Integer, Map<Integer, long[]>> known = new TreeMap<>(years);
            for (int year = 1950; year <= 2100; year += 5) {
                Integer before = known.floorKey(year), after = known.ceilingKey(year);
                if (before == null || after == null || before.equals(after)) continue;
                Map<Integer, long[]> sexes = new TreeMap<>();
                for (Map.Entry<Integer, long[]> sex : known.get(before).entrySet()) {
                    long[] from = sex.getValue(), to = known.get(after).get(sex.getKey()), bands = new long[from.length];
                    for (int i = 0; i < bands.length; i++) {
                        bands[i] = Math.round(from[i] + (to[i] - from[i]) * (year - before) / (double) (after - before));
                    }
                    sexes.put(sex.getKey(), bands);
                }
                years.put(year, sexes);
            }
        }
    }

    /** The answer for one code: each band's count and its share of that year's whole population. */
    String answer(String code) {
        Map<Integer, Map<Integer, long[]>> years = code == null ? null : pyramids.get(code);
        if (years == null) return "{\"erreur\":\"no data\"}";
        StringBuilder json = new StringBuilder("{\"resultat\":{");
        String yearSep = "";
        for (Map.Entry<Integer, Map<Integer, long[]>> year : years.entrySet()) {
            long total = 0;
            for (long[] bands : year.getValue().values()) for (long band : bands) total += band;
            json.append(yearSep).append('"').append(year.getKey()).append("\":[");
            yearSep = ",";
            String sep = "";
            for (Map.Entry<Integer, long[]> sex : year.getValue().entrySet()) {
                long[] bands = sex.getValue();
                for (int i = 0; i < bands.length; i++) {
                    json.append(sep).append(String.format(Locale.ROOT,
                            "{\"sexe\":%d,\"deb\":%d,\"fin\":%d,\"pop\":%d,\"pc\":\"%.2f\"}",
                            sex.getKey(), i * 5, i * 5 + 4, bands[i] * 1000, 100.0 * bands[i] / total));
                    sep = ",";
                }
            }
            json.append(']');
        }
        return json.append("}}").toString();
    }

    public static HttpServer start(int port, Path data) throws IOException {
        PyramidServer pyramids = new PyramidServer(Files.readAllLines(data, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String code = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals("pays")) code = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            byte[] body = pyramids.answer(code).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("Pyramid server on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
