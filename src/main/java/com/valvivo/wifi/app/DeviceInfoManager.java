/*
 * Fetches device info, the list of Wi-Fi networks the device can see, and the device's current
 * Wi-Fi settings through the Api, retrying when the device answers with an unexpected result code.
 * Device info and the network list run off the caller's thread and report to MainManager, wrapping
 * either the data or an error kind in a DeviceData. The current Wi-Fi is fetched on the caller's
 * thread, and its errors are thrown. All state is static and set by the first getInstance call,
 * which must come before the static getDeviceInfo or cancel.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.Api;
import com.valvivo.wifi.app.lib.ConnectionLostException;
import com.valvivo.wifi.app.lib.ErrMsg;
import com.valvivo.wifi.app.lib.InternalException;
import com.valvivo.wifi.app.lib.NotConnectedException;
import com.valvivo.wifi.app.lib.SysLog;
import com.valvivo.wifi.app.lib.WrongResultCodeException;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.model.Err;
import com.valvivo.wifi.app.model.NetworkConfigData;
import com.valvivo.wifi.app.model.NetworkData;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceInfoManager {
    private final static String TAG = "DeviceInfoManager";
    private static DeviceInfoManager deviceInfo;
    private static Api api;
    private static LinkedHashMap<String, Thread> threads;
    private static MainManager mainManager;
    /**
     * One retry counter shared by all three fetchers, reset to 0 on any success and when the
     * retries run out. Fetches running at the same time add to the same count.
     */
    private static int tries;
    /**
     * With tries at 0, a fetcher makes at most 11 calls. Failures move tries from 0 to 10; the
     * eleventh failure finds 10 < 10 false, resets the counter and throws InternalException.
     */
    private static final int RETRY_LIMIT = 10;
    /**
     * Compared with the tries parameter of getDeviceInfoWithTries, not with the shared field.
     */
    private static final int CONNECTION_INFO_RETRY_LIMIT = 1;

    private DeviceInfoManager(MainManager manager) {
        // Set only here; a later getInstance with a different manager still reports to the first
        // one.
        mainManager = manager;
        api = Api.getInstance();
        threads = new LinkedHashMap<>();
    }

    public static DeviceInfoManager getInstance(MainManager manager) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfoManager(manager);
        }
        return deviceInfo;
    }

    public void setAPIPort(String port) {
        api.setPort(port);
    }

    public static void getDeviceInfo() {
        // Static, but it needs api and threads from getInstance; called first, it throws
        // NullPointerException at threads.put.
        getDeviceInfoWithTries(1);
    }

    private static void getDeviceInfoWithTries(final int tries) {
        SysLog.show(TAG, "Getting device info");
        Thread getDeviceInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored thread only schedules this timer and returns. The fetch runs on the
                // Timer's own thread, so cancel interrupting the stored thread does not reach it.
                Timer dev_info = new Timer();
                dev_info.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // One task per Timer: cancelling ends its thread once this run is done.
                        dev_info.cancel();
                        DeviceData data = new DeviceData();
                        try {
                            JSONObject devInfo = getDeviceData();
                            SysLog.show(TAG, "After get dev info");
                            if (devInfo == null || devInfo.equals(new JSONObject())) {
                                SysLog.show(TAG, "NULL OR EMPTY DEVICE INFO");
                                // A null result is reported as INTERNAL_ERR without calling
                                // setDevInfo.
                                data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                                mainManager.deviceInfoReady(data);
                                return;
                            }
                            data.setDevInfo(devInfo);
                            mainManager.deviceInfoReady(data);
                        } catch (ConnectionLostException e) {
                            SysLog.show(TAG, "CONNECTION LOST");
                            SysLog.show(TAG, "Retrying get device info");
                            // Here tries is this method's parameter, which shadows the field.
                            // getDeviceInfo starts it at 1 and the limit is 1, so the first lost
                            // connection reports NOT_CONNECTED at once. A retry, which starts a
                            // new thread and timer, runs only if the limit is raised.
                            if (tries >= CONNECTION_INFO_RETRY_LIMIT) {
                                SysLog.show(TAG, "Not connected to the right network");
                                data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                                mainManager.deviceInfoReady(data);
                                return;
                            }
                            getDeviceInfoWithTries(tries + 1);
                        } catch (NotConnectedException e) {
                            SysLog.show(TAG, "Not connected to the right network");
                            data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                            mainManager.deviceInfoReady(data);
                        } catch (InternalException e) {
                            SysLog.show(TAG, "Got internal exception");
                            data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                            mainManager.deviceInfoReady(data);
                        }
                    }
                }, 0);
            }
        });
        threads.put("GET_INFO", getDeviceInfo);
        threads.get("GET_INFO").start();
    }

    public void getNetworkList() {
        final DeviceData data = new DeviceData();
        Thread getNetworkList = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<NetworkData> networks = getAvailableWifiNetworks();
                    data.setNetworkList(networks);
                    mainManager.deviceNetworksReady(data);
                } catch (ConnectionLostException e) {
                    SysLog.show(TAG, "CONNECTION LOST");
                    // A lost connection is reported as NOT_CONNECTED, the same as not being
                    // connected at all.
                    data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                    mainManager.deviceNetworksReady(data);
                } catch (NotConnectedException e) {
                    data.setError(new Err(true, ErrMsg.NOT_CONNECTED));
                    mainManager.deviceNetworksReady(data);
                } catch (InternalException e) {
                    data.setError(new Err(true, ErrMsg.INTERNAL_ERR));
                    mainManager.deviceNetworksReady(data);
                }
            }
        });
        threads.put("GET_NETWORK_LIST", getNetworkList);
        threads.get("GET_NETWORK_LIST").start();
    }

    public NetworkConfigData getCurrentDeviceWifi() throws NotConnectedException, InternalException, ConnectionLostException {
        // Runs on the caller's thread and blocks through every retry; errors are thrown instead of
        // sent to MainManager.
        return getDeviceWifi();
    }

    private static JSONObject getDeviceData() throws NotConnectedException, InternalException, ConnectionLostException {
        try {
            JSONObject result = api.getDeviceInfo();
            // Success resets the shared counter, so the next failure starts a fresh run of
            // retries.
            tries = 0;
            return result;
        } catch (WrongResultCodeException e) {
            if (tries < RETRY_LIMIT) {
                SysLog.show(TAG, "Retrying due to unexpected result code");
                tries++;
                // Retries at once by recursion, with no delay between calls.
                return getDeviceData();
            } else {
                SysLog.show(TAG, "Internal exception on get device info due to wrong result code");
                tries = 0;
                throw new InternalException();
            }
        }
    }

    private static LinkedList<NetworkData> getAvailableWifiNetworks() throws NotConnectedException, InternalException, ConnectionLostException {
        try {
            LinkedList<NetworkData> result = api.getAvailableWifiNetworks();
            tries = 0;
            return result;
        } catch (WrongResultCodeException e) {
            if (tries < RETRY_LIMIT) {
                tries++;
                return getAvailableWifiNetworks();
            } else {
                SysLog.show(TAG, "Internal exception on get available wifi networks due to wrong result code");
                tries = 0;
                throw new InternalException();
            }
        }
    }

    private static NetworkConfigData getDeviceWifi() throws NotConnectedException, InternalException, ConnectionLostException {
        try {
            NetworkConfigData currentWifi = api.getCurrentWifi();
            SysLog.show(TAG, "Got current wifi from api");
            tries = 0;
            return currentWifi;
        } catch (InternalException e) {
            if (tries < RETRY_LIMIT) {
                tries++;
                return getDeviceWifi();
            } else {
                SysLog.show(TAG, "Internal exception on get device wifi");
                tries = 0;
                throw new InternalException();
            }
        } catch (WrongResultCodeException e) {
            if (tries < RETRY_LIMIT) {
                tries++;
                return getDeviceWifi();
            } else {
                SysLog.show(TAG, "Internal exception on get device wifi due to wrong result code");
                tries = 0;
                throw new InternalException();
            }
        }
    }

    private static void stopThreads() {
        // Only the latest thread per key is held, because each start replaces the earlier entry.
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
}
