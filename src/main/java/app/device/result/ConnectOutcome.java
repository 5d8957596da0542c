/*
 * Filled by a device read and read back by its caller; the networks are kept as a list and are
 * turned into JSON only when asked for.
 */
package app.device.result;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device read: its result (success unless set) and the device info or network list it got.
 */
public class ConnectOutcome {
    /**
     * A new outcome reports success until setResult replaces it.
     */
    private ConnectResult result = new ConnectResult();
    private JSONObject deviceInfo;
    private LinkedList networks;

    public void setResult(ConnectResult result) {
        this.result = result;
    }

    public ConnectResult getResult() {
        return result;
    }

    public ConnectResult result() {
        return result;
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public JSONObject deviceInfo() {
        return deviceInfo;
    }

    public void setNetworks(LinkedList networks) {
        this.networks = networks;
    }

    public JSONArray networkList() {
        // Builds a new JSONArray on each call; it stays null if setNetworks was never called.
        return networks == null ? null : new JSONArray(networks);
    }
}
