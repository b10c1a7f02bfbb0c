/*
 * Stand-in for the device vendor's single-SIM phone service interface ("phone") with its APN-group
 * calls, which Android's own ITelephony lacks: only the calls that the app makes. It lets the app
 * compile; under Robolectric, Android's own ITelephony is loaded ahead of it.
 */
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ITelephony extends IInterface {

    String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

    void setApnGroupId(String apnGroupId) throws RemoteException;

    String getApnGroupId() throws RemoteException;

    List<String> getApnGroupIdList() throws RemoteException;

    class Stub {

        public static ITelephony asInterface(IBinder obj) {
            return obj == null ? null : (ITelephony) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
