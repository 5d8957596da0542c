/*
 * Sends a Wi-Fi SSID and password to the device on a background thread and reports the outcome
 * through WifiMainManager.onDeviceConnectFailed. setWifi goes through startSetWifi, which
 * registers the thread under "SET_WIFI" before starting it, and applyWifiSettings runs on that
 * thread. stop interrupts the registered threads still alive and clears the map.
 */
package app.device;

import app.device.connection.Bootstrap;

import app.wifi.ErrorCodes;
import app.device.common.InternalException;
import app.wifi.WifiException;
import app.wifi.WifiLogger;

import app.device.result.ConnectResult;

import java.util.Collection;
import java.util.LinkedHashMap;

public class WifiConfigManager {

    private final Bootstrap connection = Bootstrap.create();
    private String ssid;
    private String password;
    private static WifiConfigManager instance;
    private final LinkedHashMap<String, Thread> threads = new LinkedHashMap<>();

    private WifiConfigManager(){}

    public static WifiConfigManager getInstance() {
        if (WifiConfigManager.instance == null) {
            WifiConfigManager.instance = new WifiConfigManager();
        }
        return WifiConfigManager.instance;
    }

    /**
     * onDeviceConnectFailed is also the success path: a plain ConnectResult is sent when setWifi
     * returns, and the error variants carry true plus errorNotConnected or errorInternal. The
     * final catch of Exception makes any other failure still produce a callback instead of ending
     * the thread without one.
     */
    private void applyWifiSettings (String ssid, String password) {
        try{
            connection.setWifi(ssid, password);
            WifiMainManager.onDeviceConnectFailed(new ConnectResult());
        } catch (WifiException err){
            WifiLogger.logConfig("DeviceConfigManager", "CONNECTION LOST ON SET");
            WifiMainManager.onDeviceConnectFailed(new ConnectResult(true, ErrorCodes.errorNotConnected));
        } catch (InternalException err){
            WifiLogger.logConfig("DeviceConfigManager", "Got internal exception on set wifi network");
            WifiMainManager.onDeviceConnectFailed(new ConnectResult(true, ErrorCodes.errorInternal));
        } catch (Exception err){
            WifiLogger.logConfig("DeviceConfigManager", "Unexpected exception on set wifi network: " + err);
            WifiMainManager.onDeviceConnectFailed(new ConnectResult(true, ErrorCodes.errorInternal));
        }
    }

    private void startSetWifi (String ssid, String password){
        // The lambda captures the parameters, not these fields, so a later call that overwrites
        // ssid and password does not change what an already running thread sends.
        this.ssid = ssid;
        this.password = password;
        Thread thread = new Thread(() -> this.applyWifiSettings(ssid, password));
        // The key is fixed, so a later call replaces the entry; the replaced thread is interrupted,
        // as cancelAll would no longer reach it.
        Thread replaced = this.threads.put("SET_WIFI", thread);
        if (replaced != null) replaced.interrupt();
        thread.start();
    }

    /**
     * Interruption only sets the flag; applyWifiSettings never checks it, so a thread already
     * inside setWifi can still report.
     */
    private void cancelAll (){
        if (this.threads.isEmpty()){
            return;
        } else {
            Collection<Thread> threadsOnly = this.threads.values();
            for (Thread thread: threadsOnly) {
                if (thread != null && thread.isAlive()){
                    thread.interrupt();
                }
            }
            this.threads.clear();
        }
    }

    public void stop(){
        this.cancelAll();
    }

    /**
     * Returns immediately; the result comes back on the worker thread via the callback.
     */
    public void setWifi(String ssid, String password){
        this.startSetWifi(ssid, password);
    }
}
