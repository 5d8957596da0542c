/*
 * Sends blocking HTTP requests with 5-second connect and read timeouts. get returns the body of a
 * 200 response as one string, and post sends a JSON string and expects 201. Any other status
 * raises HttpStatusException. Each call opens its own connection and disconnects it in finally,
 * even when it fails.
 */
package app.wifi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class RestClient {

    public static String get(URL url) throws HttpStatusException, IOException {
        HttpURLConnection con = null;
        try {
            WifiLogger.logConfig("RestRequest", "Using url: " + url);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("GET");
            int code = con.getResponseCode();
            WifiLogger.logConfig("RestRequest", "Get result code: " + code);
            // Only exactly 200 counts as success; other 2xx codes such as 204 also throw.
            if (code != 200) {
                throw new HttpStatusException();
            }
            StringBuilder result = new StringBuilder();
            try (InputStream stream = new BufferedInputStream(con.getInputStream())) {
                // The reader decodes with the platform default charset. readLine drops line
                // breaks, so a body "a\nb" comes back as "ab".
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        result.append(inputLine);
                    }
                }
            }
            WifiLogger.logConfig("RestRequest", "Result length: " + result.length());

            return result.toString();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static void post(URL url, String text) throws IOException, HttpStatusException {
        HttpURLConnection con = null;
        try {
            WifiLogger.logConfig("RestRequest", "Starting post request with url " + url);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            Charset charset = StandardCharsets.UTF_8;
            // The length is counted in UTF-8 bytes, not chars: "é" is 1 char but 2 bytes, and the
            // fixed length must match the bytes actually written.
            con.setFixedLengthStreamingMode(text.getBytes(charset).length);
            // Both writers are closed before the status is read, which completes the request body.
            try (OutputStream outStream = new BufferedOutputStream(con.getOutputStream())) {
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outStream, charset))
                ) {
                    writer.write(text);
                    writer.flush();
                }
            }
            con.connect();

            int code = con.getResponseCode();
            WifiLogger.logConfig("RestRequest", "Post result code for " + url + ": " + code);
            // Only 201 is accepted, so a 200 reply also throws.
            if (code != 201) {
                throw new HttpStatusException();
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
