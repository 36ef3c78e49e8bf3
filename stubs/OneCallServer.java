// Stand-in for the OpenWeatherMap One Call 2.5 endpoint (GET /data/2.5/onecall), which no machine here reaches.
// It answers from a readings file, one place a line: lat lon icon clouds start k0 k1 k2 ...: Kelvin
// temperatures one an hour, the first `start` hours from the current hour. The place nearest the requested
// lat/lon is answered with only the fields the widget reads; appid is not checked.
// Start: java stubs/OneCallServer.java PORT READINGS
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class OneCallServer {

    public static void main(String[] args) throws Exception {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank()) {
                places.add(line.trim().split("\\s+"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/onecall", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            int status = 200;
            String body;
            if (!query.containsKey("lat") || !query.containsKey("lon")) {
                status = 400;
                body = "{\"cod\":400,\"message\":\"lat and lon are needed\"}";
            } else if (places.isEmpty()) {
                status = 404;
                body = "{\"cod\":404,\"message\":\"no places\"}";
            } else {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                String[] nearest = places.get(0);
                for (String[] place : places) {
                    if (distance(place, lat, lon) < distance(nearest, lat, lon)) {
                        nearest = place;
                    }
                }
                body = answer(nearest);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("One Call stand-in on http://localhost:" + args[0] + " with " + places.size() + " places");
    }

    private static double distance(String[] place, double lat, double lon) {
        return Math.hypot(Double.parseDouble(place[0]) - lat, Double.parseDouble(place[1]) - lon);
    }

    /** current from the first reading, hourly from there on, daily max and min for each calendar day. */
    private static String answer(String[] place) {
        ZoneId zone = ZoneId.systemDefault();
        long hour = System.currentTimeMillis() / 3_600_000 * 3600 + Long.parseLong(place[4]) * 3600;
        StringJoiner hourly = new StringJoiner(",");
        Map<LocalDate, double[]> days = new LinkedHashMap<>();
        for (int i = 5; i < place.length; i++) {
            long dt = hour + (i - 5) * 3600L;
            double temp = Double.parseDouble(place[i]);
            hourly.add("{\"dt\":" + dt + ",\"temp\":" + temp + "}");
            double[] range = days.computeIfAbsent(LocalDate.ofInstant(Instant.ofEpochSecond(dt), zone), day -> new double[] {temp, temp});
            range[0] = Math.max(range[0], temp);
            range[1] = Math.min(range[1], temp);
        }
        StringJoiner daily = new StringJoiner(",");
        days.forEach((day, range) -> daily.add("{\"dt\":" + day.atTime(12, 0).atZone(zone).toEpochSecond()
                + ",\"temp\":{\"max\":" + range[0] + ",\"min\":" + range[1] + "}}"));
        return "{\"current\":{\"temp\":" + Double.parseDouble(place[5]) + ",\"clouds\":" + place[3]
                + ",\"weather\":[{\"icon\":\"" + place[2] + "\"}]},\"hourly\":[" + hourly + "],\"daily\":[" + daily + "]}";
    }
}
