/*
 * Stand-in for the device vendor's android.telephony.MSimTelephonyManager, which Android's own
 * framework lacks: only the members that the app calls. It reads the device's state from the
 * system properties where the device (or a Robolectric run) sets it.
 */
package android.telephony;

import android.os.SystemProperties;

import com.android.internal.telephony.TelephonyProperties;

public class MSimTelephonyManager {

    // The IMSI of each subscription, comma separated in subscription order.
    static final String PROPERTY_SUBSCRIBER_ID = "gsm.sim.subscriber_id";

    private static final MSimTelephonyManager sInstance = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return sInstance;
    }

    public boolean isMultiSimEnabled() {
        String config = SystemProperties.get(TelephonyProperties.PROPERTY_MULTI_SIM_CONFIG, "");
        return config.equals("dsds") || config.equals("dsda") || config.equals("tsts");
    }

    public int getDefaultSubscription() {
        return SystemProperties.getInt(TelephonyProperties.PROPERTY_DEFAULT_SUBSCRIPTION, 0);
    }

    public String getSubscriberId(int subscription) {
        String[] ids = SystemProperties.get(PROPERTY_SUBSCRIBER_ID, "").split(",");
        return subscription < ids.length && !ids[subscription].isEmpty() ? ids[subscription] : null;
    }
}
