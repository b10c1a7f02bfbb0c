/*
 * Stand-in for the device's multi-SIM phone service ("phone_msim"), which is the vendor's and not
 * here: it keeps the APN groups that it is given and the selected one.
 */
package com.android.internal.telephony.msim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInPhoneMSim extends ITelephonyMSim.Stub {

    private final List<String> mApnGroupIds;
    private String mApnGroupId;

    public StandInPhoneMSim(String... apnGroupIds) {
        mApnGroupIds = new ArrayList<String>(Arrays.asList(apnGroupIds));
    }

    @Override
    public synchronized void setApnGroupId(String apnGroupId) {
        mApnGroupId = apnGroupId;
    }

    @Override
    public synchronized String getApnGroupId() {
        return mApnGroupId;
    }

    @Override
    public synchronized List<String> getApnGroupIdList() {
        return new ArrayList<String>(mApnGroupIds);
    }
}
