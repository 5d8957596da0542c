/*
 * Sends the chosen Wi-Fi network name and password to the device through the Api on a background
 * thread and reports the outcome to MainManager. The singleton keeps the last chosen credentials,
 * so setWifiNetwork() with no arguments can resend them. It also tracks started threads by name so
 * that cancel can interrupt them.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.Api;
import com.valvivo.wifi.app.lib.ConnectionLostException;
import com.valvivo.wifi.app.lib.ErrMsg;
import com.valvivo.wifi.app.lib.InternalException;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.model.Err;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class DeviceConfigManager {
    private final static String TAG = "DeviceConfigManager";
    private static DeviceConfigManager deviceConfigManager;
    private static Api api;
    private static LinkedHashMap<String, Thread> threads;
    private static DeviceInfoManager deviceInfoManager;
    private static MainManager mainManager;
    private static boolean wifiConnectionTried;
    private static final int START_WIFI_STATION_DELAY = 5000;
    private static final int SET_WIFI_DELAY = 500;
    private static final int MAX_CONFIG_TRIES = 5;
    private String chosenEssid, chosenPass;

    private DeviceConfigManager(MainManager mainManager) {
        // These static fields are set only by this constructor, so the manager given to the first
        // getInstance call receives all callbacks. Calling cancel before getInstance throws
        // NullPointerException on the null map.
        DeviceConfigManager.mainManager = mainManager;
        deviceInfoManager = DeviceInfoManager.getInstance(mainManager);
        api = Api.getInstance();
        threads = new LinkedHashMap<>();
    }

    public static DeviceConfigManager getInstance(MainManager manager) {
        if (deviceConfigManager == null) {
            deviceConfigManager = new DeviceConfigManager(manager);
        }
        return deviceConfigManager;
    }


    public void setWifiNetwork() {
        // Before any call with arguments, both stored values are null and are passed on as such.
        setWifiNetwork(chosenEssid, chosenPass);
    }

    public void setWifiNetwork(String essid, String pass) {
        setWifiNetworkWithTries(essid, pass, 1);
    }

    private void setWifiNetworkWithTries(final String essidData, final String passwordData, int tries) {
        // The credentials are saved before the thread starts, so a later resend uses them even if
        // this attempt fails.
        this.chosenEssid = essidData;
        this.chosenPass = passwordData;
        Thread setWifiNetwork = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiConnectionTried = false;
                    api.setWifi(essidData, passwordData);
                    mainManager.deviceConfigReady(new Err());
                } catch (ConnectionLostException e) {
                    // No deviceConfigReady callback is made in this case, so MainManager is not
                    // told of the outcome.
                    SysLog.show(TAG, "CONNECTION LOST ON SET");
                } catch (InternalException e) {
                    SysLog.show(TAG, "Got internal exception on set wifi network");
                    mainManager.deviceConfigReady(new Err(true, ErrMsg.INTERNAL_ERR));
                }
            }
        });
        // Putting under the same key replaces the earlier thread, so cancel reaches only the
        // latest one.
        threads.put("SET_WIFI", setWifiNetwork);
        threads.get("SET_WIFI").start();
    }

    private static void stopThreads() {
        // Iterates a copy of the values; an interrupt only affects code that checks or blocks on
        // the interrupt flag.
        LinkedList<Thread> threadList = new LinkedList<>(threads.values());
        for (int i = 0; i < threadList.size(); i++) {
            Thread thread = threadList.get(i);
            if (thread != null)
                thread.interrupt();
        }
    }

    public static void cancel() {
        stopThreads();
    }

    private static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            SysLog.show(TAG, "Exception " + e);
        }
    }
}
