/*
 * Sends Wi-Fi credentials to a device with the ESP-Touch library on a background AsyncTask. The
 * singleton holds the current activity and an application context. sendWifiConfig interrupts any
 * running library task, packs the network name, BSSID, password, result count and broadcast flag
 * into byte arrays, and starts a new task. That task builds an EsptouchTask from the arrays, runs
 * it, and logs whether the first result succeeded.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.valvivo.provisioning.app.lib.ESPLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class ESPTouchManager {

    private static ESPTouchManager instance;
    private final static String TAG = "ESPTouchManager";
    private EsptouchAsyncTask espTouchTask;
    private Activity activity;
    private Context context;

    private ESPTouchManager(Activity mActivity, Context mContext) {
        activity = mActivity;
        context = mContext;
    }

    /**
     * Gets a single instance of ESPTouchManager from Activity
     **/
    public static ESPTouchManager getInstance(Activity mActivity) {
        if (instance == null) {
            // The first call must pass a non-null activity, because its application context is
            // read here; later calls only swap in a non-null activity.
            instance = new ESPTouchManager(mActivity, mActivity.getApplicationContext());
        } else if (mActivity != null){
            instance.setActivity(mActivity);
        }
        return instance;
    }

    /**
     * Gets a single instance of ESPTouchManager from Context
     **/
    public static ESPTouchManager getInstance(Context mContext) {
        if (instance == null) {
            // An instance created here has no activity until the Activity overload is called.
            instance = new ESPTouchManager(null, mContext);
        }
        return instance;
    }

    public void sendWifiConfig(String ssid, String pass) throws Exception {
        if (espTouchTask != null)
            espTouchTask.cancelEsptouch();
        // An AsyncTask can run only once, so each send builds a new one after interrupting the
        // previous library task.
        espTouchTask = new EsptouchAsyncTask(activity, context);
        // NOTE: pass ssid, bssid, password, task result count, broadcast flag
        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] bssidBytes = ByteUtil.getBytesByString("test");
        byte[] pwdBytes = ByteUtil.getBytesByString(pass);
        // The five arrays are read by position in doInBackground. Traced: "0" parses to a result
        // count of 0, and command byte 0 is not 1, so package broadcast is off.
        byte[] resultCount = "0".getBytes();
        final byte[] command = {0};
        espTouchTask.execute(ssidBytes, bssidBytes, pwdBytes, resultCount, command);
    }

    public void cancelWifiConfig() throws Exception {
        if (espTouchTask != null)
            espTouchTask.cancelEsptouch();
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    private static class EsptouchAsyncTask
            extends AsyncTask<byte[], Void, List<IEsptouchResult>> {

        private WeakReference<Activity> mActivity;
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;
        private final Context mContext;

        EsptouchAsyncTask(Activity activity, Context context) {
            mActivity = new WeakReference<>(activity);
            mContext = context;
        }

        void cancelEsptouch() {
            // mEsptouchTask exists only after doInBackground has built it, so cancelling before
            // that does nothing.
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {

            Activity activity = mActivity.get();
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] broadcastBytes = params[4];
                // An empty count array gives -1; otherwise the bytes are parsed as text, and
                // non-digits throw NumberFormatException.
                taskResultCount = taskResultCountBytes.length == 0 ? -1
                        : Integer.parseInt(new String(taskResultCountBytes));
                // Without an activity (Context overload, or collected), the manager's context.
                Context context = activity != null ? activity.getApplicationContext() : mContext;
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(broadcastBytes[0] == 1);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            Activity activity = mActivity.get();
            if (result == null) {
                return;
            }

            // Only the first result is inspected, and a cancelled run logs nothing. The outcome
            // goes only to the log, not back to any caller.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    ESPLog.show(TAG, "ON ESP TOUCH SUCCESS");
                } else {
                    ESPLog.show(TAG, "ON ESP TOUCH ERROR");
                }
            }
        }
    }
}
