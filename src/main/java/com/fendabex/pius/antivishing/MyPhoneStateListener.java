/*
 * Watches the phone's call state and, when a call starts ringing, posts a high-priority reminder
 * if the user has turned that on. The reminder shows the user's current link, or asks them to set
 * one when none is stored. Both settings are read from shared preferences at each ring, so changes
 * take effect on the next call.
 */
package com.fendabex.pius.antivishing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneStateListener extends PhoneStateListener {

    /**
     * Context given by PhoneReceiver; it is used for preferences, strings and the notification
     * service.
     */
    private Context context;

    public MyPhoneStateListener(Context context) {
        this.context = context;
    }

    /**
     * Read with a default of false, so reminders stay off until this preference is set to true.
     */
    private static final String PREF_KEY_CALL_RECEIVED_NOTIFICATION = "pref_key_call_received_notification";

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle and off-hook states are only logged; nothing else happens for them.
                Log.d("DEBUG", "IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                if (getAllowCallNotification()) {
                    // An empty stored path means no link has been activated yet.
                    if (getCustomURL().equals("")) {
                        sendNotification(context.getString(R.string.set_url_now));
                    } else {
                        // For a stored path "abc" the text reads "Your url is:
                        // visitlink.example/abc".
                        sendNotification("Your url is: " + HomeFragment.sFixedURL + getCustomURL());
                    }
                }
                break;
        }
    }

    /**
     * Returns the URLID set by the user,
     * or an empty string if none was set
     */
    private String getCustomURL() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String sURLID = sharedPref.getString(HomeFragment.PREF_KEY_URL_ID, "");
        return sURLID;
    }

    private boolean getAllowCallNotification() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bAllowCallNotification = sharedPref.getBoolean(PREF_KEY_CALL_RECEIVED_NOTIFICATION, false);
        return bAllowCallNotification;
    }

    private void sendNotification(String message) {
        // Tapping the reminder opens MainActivity without extras, unlike the visit notification.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_av)
                .setContentTitle(context.getString(R.string.call_reminder))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 1 keeps one reminder at a time, with each ring replacing the last, and keeps it
        // apart from visit notifications on id 0.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }
}
