/*
 * Listens for SIM state changes and hands the reported state string to SPNSelectedService, which
 * does all the work.
 */
package com.talletia.spnselected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;

public class SPNSelectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                TelephonyIntents.ACTION_SIM_STATE_CHANGED)) {
            Log.d("SPNSelected App","onReceive-ACTION_SIM_STATE_CHANGED..."
                    + intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE));
            handleMessage(context, intent);
        }

    }

    private void handleMessage(Context context, Intent intent) {
        Bundle b = new Bundle();
        // The key must match the one SPNSelectedService.onStart reads back.
        b.putString("message", intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE));
        // startService creates the service on first use, which starts its worker thread, and then
        // delivers this intent to onStart.
        context.startService(new Intent(context, SPNSelectedService.class)
                .putExtras(b));
    }


}
