// Stand-in for the login service that LoginActivity calls, written for this project (the real
// service is not served here). It trades a Dropbox access token for a Firebase custom token:
//
//   GET <base>/login/dropbox/oauth2?token=<dropbox token>
//   200 {"token2": "uid:dropbox-<dropbox token>"}   (400 when the token is missing or empty)
//
// so the user's uid is "dropbox-" followed by the Dropbox token, and the custom token has the
// "uid:<uid>" form that the FirebaseAuth stand-in signs in. It listens on 127.0.0.1 only. Point
// the app at it with the default shared preference "login_service_url" set to start()'s result.
package loginservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LoginService {
    private HttpServer server;

    /** Starts the service on a free port and returns its base address, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/login/dropbox/oauth2", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = queryParameter(exchange.getRequestURI().getRawQuery(), "token");
                if (token == null || token.isEmpty()) {
                    respond(exchange, 400, "{\"error\": \"token missing\"}");
                } else {
                    respond(exchange, 200, "{\"token2\": " + quote("uid:dropbox-" + token) + "}");
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String queryParameter(String query, String name) throws UnsupportedEncodingException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                builder.append('\\').append(ch);
            } else if (ch < 0x20) {
                builder.append(String.format("\\u%04x", (int) ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.append('"').toString();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
