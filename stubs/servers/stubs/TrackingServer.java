// Stand-in for the tracking server (GlobalVariables.WS_URL): it knows the users and passwords given
// to it and accepts a position only when "pw" is the user's password under the protocol's
// inversion; it then records the position and answers 200, else 401 and records nothing.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer extends StubServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<Map<String, String>>> positions = new HashMap<>();
    private int refused;

    public TrackingServer() throws IOException {
    }

    public synchronized void addUser(String username, String password) {
        passwords.put(username, password);
        positions.put(username, new ArrayList<Map<String, String>>());
    }

    /** The positions recorded for a user, oldest first: longitude, latitude, altitude, speed, heading. */
    public synchronized List<Map<String, String>> positions(String username) {
        return new ArrayList<>(positions.get(username));
    }

    /** How many requests were refused. */
    public synchronized int refused() {
        return refused;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            String password = passwords.get(query.get("username"));
            if (password == null || !invert(password).equals(query.get("pw"))) {
                refused++;
                answer(exchange, 401, "Unauthorized");
                return;
            }
            positions.get(query.get("username")).add(query);
        }
        answer(exchange, 200, "OK");
    }

    /** Reversed, with digits and letters mirrored in their ranges and letter case swapped. */
    static String invert(String text) {
        StringBuilder inverted = new StringBuilder();
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                inverted.append((char) ('9' - (c - '0')));
            } else if (c >= 'a' && c <= 'z') {
                inverted.append((char) ('Z' - (c - 'a')));
            } else if (c >= 'A' && c <= 'Z') {
                inverted.append((char) ('z' - (c - 'A')));
            }
        }
        return inverted.toString();
    }
}
