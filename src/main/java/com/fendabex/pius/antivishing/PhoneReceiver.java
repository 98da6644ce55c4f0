/*
 * On the first broadcast it receives, registers one MyPhoneStateListener for call-state changes.
 * The static field keeps that listener for the life of the process, so later broadcasts do not add
 * a second one.
 */
package com.fendabex.pius.antivishing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

    static MyPhoneStateListener phoneListener;
    TelephonyManager telephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (phoneListener == null) {
            phoneListener = new MyPhoneStateListener(context);
            telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
