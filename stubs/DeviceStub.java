/*
 * Plain stand-in for the Wi-Fi box (its own access point and HTTP API), which is not rebuilt here.
 * JDK only: java stubs/DeviceStub.java <port> [essid:rssi ...]
 *
 * Serves what app.device.connection.Bootstrap calls:
 *   GET  /device/info      its device info
 *   GET  /device/networks  the networks it sees (from the arguments)
 *   POST /device/wifi      {"essid": ..., "pass": ...}: printed and taken with 201; 400 without essid
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub {
    private static final Pattern ESSID = Pattern.compile("\"essid\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PASS = Pattern.compile("\"pass\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> networks = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            networks.add("{\"essid\":\"" + parts[0] + "\",\"rssi\":" + parts[1] + "}");
        }
        String networkJson = "[" + String.join(",", networks) + "]";
        String info = "{\"serial\":\"VB-STUB-" + port + "\",\"model\":\"stand-in\",\"firmware\":\"0\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device/info", ex -> reply(ex, 200, info));
        server.createContext("/device/networks", ex -> reply(ex, 200, networkJson));
        server.createContext("/device/wifi", DeviceStub::wifi);
        server.start();
        System.out.println("device stand-in on http://127.0.0.1:" + port + " sees " + networkJson);
        System.out.flush();
    }

    private static void wifi(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher essid = ESSID.matcher(body);
        if (!"POST".equals(ex.getRequestMethod()) || !essid.find()) {
            reply(ex, 400, "{\"error\":\"essid missing\"}");
            return;
        }
        Matcher pass = PASS.matcher(body);
        System.out.println("wifi credentials essid=" + essid.group(1) + " pass=" + (pass.find() ? pass.group(1) : ""));
        System.out.flush();
        reply(ex, 201, "{}");
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
