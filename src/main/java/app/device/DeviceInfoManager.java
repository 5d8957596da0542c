/*
 * Fetches device info and the device's list of available Wi-Fi networks on background threads, and
 * hands each outcome to WifiMainManager callbacks as a ConnectOutcome. That outcome carries either
 * the data or a ConnectResult error code. The public start methods create a thread, register it in
 * the threads map under a fixed key and start it; stop interrupts the registered threads that are
 * still alive and empties the map. Bootstrap calls that fail with HttpStatusException are retried
 * recursively, counting in the shared retryCount. A WifiException ends as errorNotConnected after
 * at most one re-run on a fresh thread.
 */
package app.device;

import app.device.connection.Bootstrap;

import app.wifi.ErrorCodes;
import app.wifi.HttpStatusException;
import app.device.common.InternalException;
import app.wifi.WifiException;
import app.wifi.WifiLogger;

import app.device.result.ConnectOutcome;
import app.device.result.ConnectResult;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class DeviceInfoManager {

    private static DeviceInfoManager instance;

    private final Bootstrap connection = Bootstrap.create();
    /**
     * Shared by both retry helpers and reset to 0 on success or when the retries run out.
     */
    private int retryCount = 0;
    /**
     * Keyed by operation name ("GET_INFO", "GET_NETWORK_LIST"), so starting the same operation
     * again replaces the stored thread and only the newest one of each kind is reachable by
     * cancelAll.
     */
    private final LinkedHashMap<String, Thread> threads = new LinkedHashMap<>();

    private DeviceInfoManager(){}

    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static DeviceInfoManager getInstance() {
        if (DeviceInfoManager.instance == null) {
            DeviceInfoManager.instance = new DeviceInfoManager();
        }
        return DeviceInfoManager.instance;
    }

    /**
     * Retries while retryCount is below 10: one initial call plus up to 10 retries, 11 attempts in
     * total, before it logs and throws InternalException. A WifiException is not caught here and
     * goes straight to the caller. Success or giving up resets the counter so the next operation
     * starts from 0.
     */
    private LinkedList getAvailableNetworks() throws InternalException, WifiException {
        try{
            LinkedList networks = connection.getAvailableNetworks();
            this.retryCount = 0;
            return networks;
        } catch (HttpStatusException err){
            if (this.retryCount < 10) {
                this.retryCount += 1;
                return getAvailableNetworks();
            } else {
                WifiLogger.logConfig("DeviceInfoManager", "Internal exception on get available wifi networks due to wrong result code");
                this.retryCount = 0;
                throw new InternalException();
            }
        }
    }

    /**
     * Same retry scheme as getAvailableNetworks, with a log line per retry: counts 0 through 9
     * each allow another call, and a failure at count 10 becomes InternalException.
     */
    private JSONObject getDeviceInfoWithRetry() throws InternalException, WifiException {
        try {
            JSONObject deviceInfo = connection.getDeviceInfo();
            this.retryCount = 0;
            return deviceInfo;
        } catch (HttpStatusException err){
            if (this.retryCount < 10) {
                WifiLogger.logConfig("DeviceInfoManager", "Retrying due to unexpected result code");
                this.retryCount += 1;
                return this.getDeviceInfoWithRetry();
            } else {
                WifiLogger.logConfig("DeviceInfoManager", "Internal exception on get device info due to wrong result code");
                this.retryCount = 0;
                throw new InternalException();
            }
        }
    }

    /**
     * The retry value is carried into fetchDeviceInfo, which uses it to decide whether a lost
     * connection earns one more attempt.
     */
    private void startInfoThread(int retry){
        WifiLogger.logConfig("DeviceInfoManager", "Getting device info");
        Thread thread = new Thread(() -> this.fetchDeviceInfo(retry));
        this.threads.put("GET_INFO", thread);
        thread.start();
    }

    /**
     * Runs on the worker thread and ends in one onDeviceInfoReceived call, unless it hands over to
     * a new thread, which then reports instead. A null result or a JSON object with no keys counts
     * as an internal error rather than valid info.
     */
    private void fetchDeviceInfo(int retry){
        JSONObject result = null;
        ConnectOutcome deviceInfoResult = new ConnectOutcome();
        try{
            result = this.getDeviceInfoWithRetry();
            WifiLogger.logConfig("DeviceInfoManager","After get dev info");
            if (result == null || result.length() == 0){
                WifiLogger.logConfig("DeviceInfoManager","NULL OR EMPTY DEVICE INFO");
                deviceInfoResult.setResult(new ConnectResult(true,ErrorCodes.errorInternal));
                WifiMainManager.onDeviceInfoReceived(deviceInfoResult);
                return;
            } else {
                deviceInfoResult.setDeviceInfo(result);
                WifiMainManager.onDeviceInfoReceived(deviceInfoResult);
                return;
            }
        } catch (WifiException err){
            WifiLogger.logConfig("DeviceInfoManager","CONNECTION LOST");
            WifiLogger.logConfig("DeviceInfoManager", "Retrying get device info");
            // Only a run that started with retry 0 gets a second thread, started with retry 1.
            // startGetInfo passes 1, so from that entry point a WifiException is reported as
            // errorNotConnected at once.
            if (retry < 1){
                startInfoThread(retry + 1);
            } else {
                WifiLogger.logConfig("DeviceInfoManager", "Not connected to the right network");
                deviceInfoResult.setResult(new ConnectResult(true, ErrorCodes.errorNotConnected));
                WifiMainManager.onDeviceInfoReceived(deviceInfoResult);
                return;
            }
        } catch (InternalException err){
            WifiLogger.logConfig("DeviceInfoManager","Got internal exception");
            deviceInfoResult.setResult(new ConnectResult(true,ErrorCodes.errorInternal));
            WifiMainManager.onDeviceInfoReceived(deviceInfoResult);
            return;
        }
    }

    /**
     * Fills the caller's ConnectOutcome with the network list or with an error result and reports
     * it through onDeviceNetworkResult on every path, mapping WifiException to errorNotConnected
     * and InternalException to errorInternal.
     */
    private void fetchNetworkList(ConnectOutcome result){
        try{
            result.setNetworks(this.getAvailableNetworks());
            WifiMainManager.onDeviceNetworkResult(result);
            return;
        } catch (WifiException err){
            WifiLogger.logConfig("DeviceInfoManager","CONNECTION LOST");
            result.setResult(new ConnectResult(true,ErrorCodes.errorNotConnected));
            WifiMainManager.onDeviceNetworkResult(result);
            return;
        } catch (InternalException err){
            result.setResult(new ConnectResult(true,ErrorCodes.errorInternal));
            WifiMainManager.onDeviceNetworkResult(result);
            return;
        }
    }

    /**
     * Interrupting only sets each thread's flag, and none of the worker methods here check it, so
     * a thread already past its Bootstrap call may still deliver its callback. The map is cleared
     * either way, so later starts register fresh entries.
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
     * Returns at once; the outcome arrives later through WifiMainManager.onDeviceInfoReceived on
     * the worker thread.
     */
    public void startGetInfo (){
        startInfoThread(1);
    }

    /**
     * The outcome object is created here and filled by fetchNetworkList on the new thread before
     * it is passed to onDeviceNetworkResult.
     */
    public void startGetNetworkList(){
        final ConnectOutcome result = new ConnectOutcome();
        Thread thread = new Thread(() -> this.fetchNetworkList(result));
        this.threads.put("GET_NETWORK_LIST", thread);
        thread.start();
    }

    /**
     * Runs Bootstrap.connect on the calling thread, not a worker, and is not tracked in the
     * threads map.
     */
    public void connectWifi(String port){
        this.connection.connect(port);
    }
}
