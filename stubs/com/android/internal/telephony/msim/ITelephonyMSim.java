/*
 * Stand-in for the device vendor's multi-SIM phone service interface ("phone_msim"), which
 * Android's own framework lacks: only the APN-group calls that the app makes. Stub.asInterface
 * hands back the service registered in this process.
 */
package com.android.internal.telephony.msim;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ITelephonyMSim extends IInterface {

    String DESCRIPTOR = "com.android.internal.telephony.msim.ITelephonyMSim";

    void setApnGroupId(String apnGroupId) throws RemoteException;

    String getApnGroupId() throws RemoteException;

    List<String> getApnGroupIdList() throws RemoteException;

    abstract class Stub extends Binder implements ITelephonyMSim {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephonyMSim asInterface(IBinder obj) {
            return obj == null ? null : (ITelephonyMSim) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
