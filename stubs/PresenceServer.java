/*
 * Stand-in for the presence server that app.presence.PresenceClient talks to (the real one can't
 * be had here). JDK only: java stubs/PresenceServer.java <port>
 *
 * POST /client/token                      Basic client auth, form grant_type=refresh_token and
 *                                         refresh_token, header x-serialid: a new token pair.
 * POST /api/v2/groups/{id}/user_presence  Bearer access token, body {"presence": bool, "app_id": ...}:
 *                                         recorded and printed; 401 for a missing, unknown or
 *                                         expired token, 400 for a bad body.
 *
 * Tokens are JWT-shaped (base64url JSON in the middle part): the access token carries exp in
 * seconds, the refresh token serialId. At start it prints the client auth it accepts and a first
 * token pair as NAME=value lines, so that a run can configure the app with them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenceServer {
    private static final long ACCESS_SECONDS = 3600;
    private static final Pattern PRESENCE_PATH = Pattern.compile("/api/v2/groups/([^/]+)/user_presence");
    private static final Pattern PRESENCE = Pattern.compile("\"presence\"\\s*:\\s*(true|false)");
    private static final Pattern APP_ID = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final SecureRandom random = new SecureRandom();

    /** Issued access tokens and their expiry (epoch seconds); issued refresh tokens and their serial id. */
    private static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static String clientAuth;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        clientAuth = Base64.getEncoder().encodeToString(("hjm-app:" + randomPart()).getBytes(StandardCharsets.UTF_8));
        String[] pair = issuePair("SN-" + randomPart().substring(0, 8));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/client/token", PresenceServer::token);
        server.createContext("/api/v2/groups/", PresenceServer::presence);
        server.start();
        System.out.println("presence stand-in on http://127.0.0.1:" + port);
        System.out.println("CLIENT_AUTH=" + clientAuth);
        System.out.println("ACCESS_TOKEN=" + pair[0]);
        System.out.println("REFRESH_TOKEN=" + pair[1]);
        System.out.flush();
    }

    private static void token(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        if (!("Basic " + clientAuth).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String refresh = form.get("refresh_token");
        String serial = refresh == null ? null : refreshTokens.get(refresh);
        if (!"refresh_token".equals(form.get("grant_type")) || serial == null
                || !serial.equals(ex.getRequestHeaders().getFirst("x-serialid"))) {
            reply(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String[] pair = issuePair(serial);
        System.out.println("token refreshed for " + serial);
        reply(ex, 200, "{\"access_token\":\"" + pair[0] + "\",\"refresh_token\":\"" + pair[1]
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + ACCESS_SECONDS + "}");
    }

    private static void presence(HttpExchange ex) throws IOException {
        Matcher path = PRESENCE_PATH.matcher(ex.getRequestURI().getPath());
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches()) {
            reply(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long exp = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
        if (exp == null || exp <= System.currentTimeMillis() / 1000) {
            reply(ex, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher presence = PRESENCE.matcher(body);
        if (!presence.find()) {
            reply(ex, 400, "{\"error\":\"presence missing\"}");
            return;
        }
        Matcher appId = APP_ID.matcher(body);
        System.out.println("presence group=" + path.group(1) + " presence=" + presence.group(1)
                + " app_id=" + (appId.find() ? appId.group(1) : ""));
        System.out.flush();
        reply(ex, 200, "{\"group\":\"" + path.group(1) + "\",\"presence\":" + presence.group(1) + "}");
    }

    private static String[] issuePair(String serial) {
        long exp = System.currentTimeMillis() / 1000 + ACCESS_SECONDS;
        String access = jwt("{\"exp\":" + exp + ",\"jti\":\"" + randomPart() + "\"}");
        String refresh = jwt("{\"serialId\":\"" + serial + "\",\"jti\":\"" + randomPart() + "\"}");
        accessTokens.put(access, exp);
        refreshTokens.put(refresh, serial);
        return new String[] {access, refresh};
    }

    private static String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + randomPart();
    }

    private static String randomPart() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
