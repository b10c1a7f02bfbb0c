/*
 * Chooses which APN group the phone uses when a SIM finishes loading. A broadcast delivers the SIM
 * state to onStart, which queues it to ServiceHandler on a worker thread started in onCreate. The
 * handler compares the SIM's subscriber id with the one saved in system settings and, only for a
 * new SIM, picks a group from the telephony list directly or opens ProfileDetectedDialogActivity
 * to let the user choose. The static sInstance lets the dialog activities call setNewSpn,
 * setNewIMSI, getSpnList and getSubscriberId on the running service, and each telephony call goes
 * to the multi-SIM or single-SIM phone service depending on whether multi-SIM is enabled.
 */
package com.talletia.spnselected;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.TelephonyProperties;
import com.android.internal.telephony.msim.ITelephonyMSim;

public class SPNSelectedService extends Service implements Runnable {

    // Handler opcode for a SIM state message
    private static final int LOAD_MESSAGE_AND_SEND = 1;

    /**
     * Both are written on the worker thread in run and read on the main thread; volatile makes the
     * handler assignment visible to the polling in waitForLooper.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Set in onCreate and never cleared here, so getInstance returns null until the service has
     * been created once.
     */
    static SPNSelectedService sInstance = null;
    private Context mContext = null;

    public void onCreate() {
        // Start the thread that runs the service looper.
        new Thread(null, this, "SPNSelected App Service").start();
        mContext = getBaseContext();
        sInstance = this;

    }

    public void onStart(Intent intent, int startId) {

        // onStart can arrive before the worker thread has built its handler, so it blocks until
        // mServiceHandler is set.
        waitForLooper();

        if (intent != null) {
            // Pass the SIM state on to the handler thread
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Message msg = mServiceHandler.obtainMessage();
                msg.arg1 = LOAD_MESSAGE_AND_SEND;
                // The SIM state string that SPNSelectedReceiver placed under the message key.
                msg.obj = bundle.getString("message");
                mServiceHandler.sendMessage(msg);
            }
        }
    }

    public void onDestroy() {
        // quit needs the looper to exist, so this waits for the worker thread as well.
        waitForLooper();
        mServiceLooper.quit();
    }

    public IBinder onBind(Intent intent) {
        // Started service only; binding is not offered.
        return null;
    }

    /**
     * Worker thread body: the handler is created after Looper.prepare so it binds to this thread's
     * looper, and loop blocks until onDestroy calls quit.
     */
    public void run() {
        // Set up a looper / handler so we can handle blocking load and IO
        // operations
        Looper.prepare();
        mServiceLooper = Looper.myLooper();
        mServiceHandler = new ServiceHandler();
        Looper.loop();
    }

    static SPNSelectedService getInstance() {
        return sInstance;
    }

    /**
     * Polls every 100 ms, releasing the monitor while it waits; nothing here calls notify, so each
     * wait ends on its timeout, and an interrupt is swallowed and the loop keeps polling.
     */
    private void waitForLooper() {
        while (mServiceHandler == null) {
            synchronized (this) {
                try {
                    this.wait(100);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs on the worker thread, so the settings and telephony calls below stay off the main
     * thread.
     */
    private final class ServiceHandler extends Handler {
        public void handleMessage(Message msg) {
            String message = (String) msg.obj;
            switch (msg.arg1) {
                case LOAD_MESSAGE_AND_SEND:
                    // Only the loaded state triggers a selection; every other state is ignored.
                    if (message
                            .equals(IccCardConstants.INTENT_VALUE_ICC_LOADED)) {
                        Log
                                .d(
                                        "SPNSelected App",
                                        "SPNSelectedReceiver-INTENT_VALUE_ICC_LOADED");
                        String curSI = getSubscriberId();
                        String spn = getSIMCardApnGroupId();
                        Log
                                .d(
                                        "SPNSelected App",
                                        "SPNSelectedReceiver-SubscriberId = "
                                                + (curSI == null ? "" : curSI));
                        String spnList[] = getSpnList();
                        // A null id, or the same id as the one stored last time, means nothing is
                        // chosen; a non-null id with nothing stored yet counts as new, because the
                        // stored value is then null.
                        if (curSI != null
                                && !curSI.equals(getPreviousIMSI())) {
                            // The id is saved before the group is chosen, so on the dialog path it
                            // is recorded even if the user later leaves without choosing.
                            setNewIMSI(curSI);

                            // No groups, or a failed lookup that returned null, clears the current
                            // group.
                            if (spnList == null || spnList.length == 0) {
                                setNewSpn(null);
                                break;
                            }

                            // A single group is applied without asking.
                            if(spnList != null && spnList.length == 1) {
                                setNewSpn(spnList[0]);
                                break;
                            }

                            // With two or more groups, e.g. list {A, B}: a SIM group of A sets A
                            // directly, while a SIM group of C falls through to the dialog.
                            if (spnList != null && spnList.length > 1) {
                                // Use the SIM card's own group if it is offered
                                if (isInclude(spnList, spn)) {

                                    Log
                                        .d(
                                            "SPNSelected App",
                                            "SPNSelectedReceiver- Include spn ");
                                    setNewSpn(spn);
                                    break;
                                }

                                 Log
                                        .i(
                                                "SPNSelected App",
                                                "SPNSelectedReceiver-showSpnChooseDialog spn list :");
                                 for(int i=0; i<spnList.length; i++){
                                     Log.i("SPNSelected App", spnList[i]);
                                 }
                                // The choice is then made in the dialog activities, which call
                                // back into this service through sInstance.
                                showSpnChooseDialog();
                            }
                        }
                    }

                    break;
            }

        }
    }

    /**
     * Returns early when asked to clear a group that is already null, which saves a remote call;
     * otherwise passes the value, null included, to setApnGroupId on whichever phone service
     * matches the multi-SIM mode. A missing service or a RemoteException leaves the group
     * unchanged and is only logged.
     */
    public void setNewSpn(String newSpn) {
        Log.i("SPNSelected App", "setNewSpn = " + newSpn);
        if(newSpn == null && getPreferredSpn() == null)
           return;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {

            Log.d("SPNSelected App","setNewSpn-isMultiSimEnabled = true-");
            try {
                ITelephonyMSim phoneMSim = ITelephonyMSim.Stub
                        .asInterface(ServiceManager.getService("phone_msim"));
                if (phoneMSim != null) {
                    phoneMSim.setApnGroupId(newSpn);
                }
            } catch (RemoteException ex) {
                Log.w("SPNSelected App", "ITelephonyMSim.getService() failed", ex);
            }
        } else {

            Log.d("SPNSelected App","setNewSpn-isMultiSimEnabled = false-");
            try {
                ITelephony phone = ITelephony.Stub.asInterface(ServiceManager
                        .getService("phone"));
                if (phone != null) {
                    phone.setApnGroupId(newSpn);
                }
            } catch (RemoteException ex) {
                Log.w("SPNSelected App", "ITelephony.getService() failed", ex);
            }
        }
    }

    /**
     * Stores the id under the system settings key imsi that getPreviousIMSI reads; null is stored
     * as an empty string.
     */
    public void setNewIMSI(String newIMSI) {
        Log.i("SPNSelected App", "setNewIMSI = " + newIMSI);
        if (newIMSI == null) {
            Settings.System.putString(mContext.getContentResolver(),
                    "imsi", "");
        } else {
            Settings.System.putString(mContext.getContentResolver(),
                    "imsi", newIMSI);
        }
    }

    /**
     * Returns null when the key has never been written.
     */
    public String getPreviousIMSI() {
        String previousIMSI = Settings.System.getString(mContext
                .getContentResolver(), "imsi");
        Log.i("SPNSelected App", "getPreviousIMSI = " + previousIMSI);
        return previousIMSI;
    }

    /**
     * Reads the current group from the phone service for the active SIM mode; returns null if the
     * service is missing or the call fails.
     */
    public String getPreferredSpn() {
        String spn = null;

        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            try {
                ITelephonyMSim phoneMSim = ITelephonyMSim.Stub
                        .asInterface(ServiceManager.getService("phone_msim"));
                if (phoneMSim != null) {
                    spn = phoneMSim.getApnGroupId();
                }
            } catch (RemoteException ex) {
                Log.w("SPNSelected App", "ITelephonyMSim.getService() failed", ex);
            }
        } else {
            try {
                ITelephony phone = ITelephony.Stub.asInterface(ServiceManager
                        .getService("phone"));
                if (phone != null) {
                    spn = phone.getApnGroupId();
                }
            } catch (RemoteException ex) {
                Log.w("SPNSelected App", "ITelephony.getService() failed", ex);
            }
        }
        Log.i("SPNSelected App", "getPreferredSpn = " + spn);
        return spn;
    }

    /**
     * Fetches the offered group names and copies them into an array; null means the service was
     * missing or the call failed, which the handler treats like an empty list. The single-SIM path
     * catches any Exception, the multi-SIM path only RemoteException.
     */
    public String[] getSpnList() {

        String spnList[] = null;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            Log.d("SPNSelected App","getSpnList-isMultiSimEnabled = true-");
            try {
                ITelephonyMSim phoneMSim = ITelephonyMSim.Stub
                        .asInterface(ServiceManager.getService("phone_msim"));
                if (phoneMSim != null) {
                    spnList = phoneMSim.getApnGroupIdList()
                            .toArray(new String[0]);
                }
            } catch (RemoteException ex) {
                Log.w("SPNSelected App", "ITelephonyMSim.getService() failed", ex);
            }
        } else {
            Log.d("SPNSelected App","getSpnList-isMultiSimEnabled = false-");
            try {
                ITelephony phone = ITelephony.Stub.asInterface(ServiceManager
                        .getService("phone"));
                if (phone != null) {
                    spnList = phone.getApnGroupIdList().toArray(
                            new String[0]);
                }
            } catch (Exception ex) {
                Log.w("SPNSelected App", "ITelephony.getService() failed", ex);
            }

        }

        if (spnList != null) {
            Log.i("SPNSelected App", "getSpnList.length = " + spnList.length);
        } else {
            Log.i("SPNSelected App", "getSpnList is empty");
        }

        return spnList;
    }

    /**
     * In multi-SIM mode reads the subscriber id of the default subscription; returns null when
     * none is available or the call throws.
     */
    public String getSubscriberId() {
        String imsi = null;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            Log.d("SPNSelected App", "getSubscriberId-isMultiSimEnabled = true-");
            try {
                // use the default subscription's card
                int subscription = MSimTelephonyManager.getDefault()
                    .getDefaultSubscription();
                imsi = MSimTelephonyManager.getDefault().getSubscriberId(
                    subscription);
            } catch (Exception ex) {
                Log.w("SPNSelected App", "ITelephonyMSim.getService() failed", ex);
            }
        } else {
            Log.d("SPNSelected App", "getSubscriberId-isMultiSimEnabled = false-");
            try {
                imsi = TelephonyManager.getDefault().getSubscriberId();
            } catch (Exception ex) {
                Log.w("SPNSelected App", "ITelephony.getService() failed", ex);
            }

        }
        Log.i("SPNSelected App", "getSubscriberId = " + imsi);
        return imsi;
    }

    /**
     * Starts from the SIM operator name property, or an empty string when it is unset, and
     * replaces it with a fixed group name for a few operator numeric values, some only when gid1
     * also matches. For example, numeric 21407 with gid1 10 gives the third branch's name, while
     * 21407 with gid1 02 keeps the operator name.
     */
    public String getSIMCardApnGroupId() {
        String simOperator = SystemProperties.get(
                TelephonyProperties.PROPERTY_ICC_OPERATOR_ALPHA, "");
        String simOperatorNumeric = SystemProperties.get(
                TelephonyProperties.PROPERTY_ICC_OPERATOR_NUMERIC, "");
        String gid1 = SystemProperties.get(
                "gsm.sim.operator.gid1", "");
        Log.i("SPNSelected App", "simNumeric = "
                + simOperatorNumeric);
        Log.i("SPNSelected App", "gid1 = " + gid1);
        if ((simOperatorNumeric.equals("23430") || simOperatorNumeric
                .equals("23433"))
                && gid1.startsWith("28")) {
            simOperator = "Virgin";
            Log.i("SPNSelected App", "it is vrigin card");
        } else if (simOperatorNumeric.equals("23438")) {
            simOperator = "Virgin";
            Log.i("SPNSelected App", "it is vrigin card");
        } else if (simOperatorNumeric.equals("21407")
                && (gid1.equals("01") || gid1.equals("10"))) {
            simOperator = "movistar";
            Log.i("SPNSelected App", "it is movistar card");
        }
        Log.i("SPNSelected App", "getSIMCardApnGroupId = " + simOperator);
        return simOperator;
    }

    /**
     * Called from the worker thread; NEW_TASK is needed because a service has no activity task to
     * start into.
     */
    public void showSpnChooseDialog(){
        Log.d("SPNSelected App","showSpnChooseDialog...");
        Intent intent = new Intent(SPNSelectedService.this,ProfileDetectedDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);

    }

     /**
      * Linear scan by equals; returns false when spn matches no entry.
      */
     boolean isInclude(String spnList[],String spn){
        Log.d("SPNSelected App","SPNSelectedReceiver-isInclude-");
        for(int i = 0;i < spnList.length;i++){
            if(spnList[i].equals(spn)){
                return true;
            }
        }
        return false;
    }

}
