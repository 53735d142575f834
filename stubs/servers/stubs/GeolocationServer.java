// Stand-in for the geolocation API (GlobalVariables.API_URL): it knows the access points given to
// it and places a request's known access points at their mean position weighted by signal power,
// with the accuracy the largest distance in metres from there to one of them; 404 when it knows none.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeolocationServer extends StubServer {

    private final Map<String, double[]> accessPoints = new ConcurrentHashMap<>();

    public GeolocationServer() throws IOException {
    }

    public void addAccessPoint(String macAddress, double lat, double lng) {
        accessPoints.put(macAddress.toLowerCase(), new double[] {lat, lng});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        List<double[]> known = new ArrayList<>();
        double weights = 0, lat = 0, lng = 0;
        if (request.has("wifiAccessPoints")) {
            for (JsonElement element : request.getAsJsonArray("wifiAccessPoints")) {
                JsonObject accessPoint = element.getAsJsonObject();
                double[] place = accessPoints.get(accessPoint.get("macAddress").getAsString().toLowerCase());
                if (place != null) {
                    // dBm to milliwatts
                    double weight = accessPoint.has("signalStrength")
                            ? Math.pow(10, accessPoint.get("signalStrength").getAsDouble() / 10) : 1;
                    known.add(place);
                    weights += weight;
                    lat += place[0] * weight;
                    lng += place[1] * weight;
                }
            }
        }
        if (known.isEmpty()) {
            answer(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            return;
        }
        lat /= weights;
        lng /= weights;
        double accuracy = 0;
        for (double[] place : known) {
            accuracy = Math.max(accuracy, metres(lat, lng, place[0], place[1]));
        }
        answer(exchange, 200, "{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "},\"accuracy\":" + accuracy + "}");
    }

    /** Great-circle distance. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
