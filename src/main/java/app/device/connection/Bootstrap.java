package app.device.connection;

import app.device.common.InternalException;
import app.wifi.HttpStatusException;
import app.wifi.RestClient;
import app.wifi.WifiException;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the device's HTTP API: GET /device/info, GET /device/networks, POST /device/wifi.
 * One client is shared, so every manager reaches the device on the port that setAPIPort gave.
 * The device's address is the system property valvivo.device.address, by default the address at
 * which the device serves its access point.
 */
public final class Bootstrap {
    public static final String ADDRESS_PROPERTY = "valvivo.device.address";
    private static final String DEFAULT_ADDRESS = "192.168.4.1";
    private static final String DEFAULT_PORT = "80";
    private static final Bootstrap shared = new Bootstrap();

    private volatile String address = DEFAULT_ADDRESS;
    private volatile String port = DEFAULT_PORT;

    private Bootstrap() {
    }

    public static Bootstrap create() {
        return shared;
    }

    public static void initialize() {
        shared.address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
        shared.port = DEFAULT_PORT;
    }

    /** Sets the port of the device's API. */
    public void connect(String port) {
        this.port = port;
    }

    public JSONObject getDeviceInfo() throws HttpStatusException, WifiException, InternalException {
        try {
            return new JSONObject(get("/device/info"));
        } catch (JSONException e) {
            throw new InternalException();
        }
    }

    /** Each network is a JSON object such as {"essid": "Home", "rssi": -60}. */
    public LinkedList getAvailableNetworks() throws HttpStatusException, WifiException, InternalException {
        try {
            JSONArray array = new JSONArray(get("/device/networks"));
            LinkedList<Object> networks = new LinkedList<>();
            for (int i = 0; i < array.length(); i++) {
                networks.add(array.get(i));
            }
            return networks;
        } catch (JSONException e) {
            throw new InternalException();
        }
    }

    public void setWifi(String ssid, String pass) throws WifiException, InternalException {
        try {
            JSONObject body = new JSONObject().put("essid", ssid).put("pass", pass);
            RestClient.post(url("/device/wifi"), body.toString());
        } catch (IOException e) {
            throw new WifiException();
        } catch (HttpStatusException | JSONException e) {
            throw new InternalException();
        }
    }

    private String get(String path) throws HttpStatusException, WifiException {
        try {
            return RestClient.get(url(path));
        } catch (IOException e) {
            throw new WifiException();
        }
    }

    private URL url(String path) throws IOException {
        return new URL("http://" + address + ":" + port + path);
    }
}
