/*
 * Handles a push message that describes one visit to the user's link. The "details" string is
 * parsed as JSON into a short text for the notification and a long text for the history table. If
 * any expected key is absent or the JSON is malformed, the message is dropped before anything is
 * stored or shown. A message that parses is written to the database with a local timestamp and
 * then shown as a notification that opens MainActivity.
 */
package com.fendabex.pius.antivishing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // The whole visit record arrives as a JSON string in the "details" field.
        String message = data.getString("details");

        String sNotificationMessage = "";
        String sStoreMessage = "";

        try {
            JSONObject jObject = new JSONObject(message);
            // Each getter here throws JSONException when its key is missing, so every key listed
            // must be present in each message.
            Boolean isProxy = jObject.getBoolean("proxy");
            String sUrlIdUsed = jObject.getString("urlid");

            String sIP = jObject.getString("query");
            String sAS = jObject.getString("as");
            String sCity = jObject.getString("city");
            String sCountry = jObject.getString("country");
            String sCountryCode = jObject.getString("countryCode");
            String sISP = jObject.getString("isp");
            String sLat = jObject.getString("lat");
            String sLon = jObject.getString("lon");
            String sOrg = jObject.getString("org");
            String sRegion = jObject.getString("region");
            String sRegionName = jObject.getString("regionName");
            String sTimeZone = jObject.getString("timezone");
            String sZip = jObject.getString("zip");
            String sTrusted = jObject.getString("trusted");
            String sLanguage = jObject.getString("lang");
            String sBrowser = jObject.getString("browser");
            String sOS = jObject.getString("os");
            String sDevice = jObject.getString("device");
            String sScreen = jObject.getString("screen");
            String sJava = jObject.getString("javaEnabled");
            String sCookies = jObject.getString("cookiesEnabled");

            // A non-empty "trusted" value, then a proxy line when "proxy" is true, head both
            // texts, so these warnings come before the address.
            if (!sTrusted.equals("")) {
                sNotificationMessage += sTrusted + "\n";
                sStoreMessage += sTrusted + "\n";
            }

            if (isProxy) {
                sNotificationMessage += getString(R.string.proxy_inuse) + "\n";
                sStoreMessage += getString(R.string.proxy_inuse) + "\n";
            }

            // The notification gets three lines: address, "city, country" and organisation; the
            // full set of fields goes only into the stored text below.
            sNotificationMessage += getString(R.string.ip) + sIP + "\n" +
                    getString(R.string.loc) + sCity + ", " + sCountry + "\n" +
                    getString(R.string.org) + sOrg;

            // The stored text also names the link that was visited, rebuilt as the prefix plus the
            // "urlid" value, e.g. "visitlink.example/abc".
            sStoreMessage += getString(R.string.url_used) + HomeFragment.sFixedURL + sUrlIdUsed + "\n" +
                    getString(R.string.ip) + sIP + "\n" +
                    getString(R.string.city) + sCity + "\n" +
                    getString(R.string.region) + sRegionName + ", " + sRegion + "\n" +
                    getString(R.string.country) + sCountry + ", " + sCountryCode + "\n" +
                    getString(R.string.zip) + sZip + "\n" +
                    getString(R.string.timezone) + sTimeZone + "\n" +
                    getString(R.string.location) + sLat + ", " + sLon + "\n" +
                    getString(R.string.organisation) + sOrg + "\n" +
                    getString(R.string.isp) + sISP + "\n" +
                    getString(R.string.as) + sAS + "\n" +
                    getString(R.string.language) + sLanguage + "\n" +
                    getString(R.string.browser) + sBrowser + "\n" +
                    getString(R.string.os) + sOS + "\n" +
                    getString(R.string.device) + sDevice + "\n" +
                    getString(R.string.screen_size) + sScreen + "\n" +
                    getString(R.string.java_enabled) + sJava + "\n" +
                    getString(R.string.cookies_enabled) + sCookies;

        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here skips both storing and notifying, so a bad message leaves nothing but
            // the logged stack trace.
            return;
        }
        // Stores first and notifies second, so the history already holds the record by the time
        // the notification can be tapped.
        storeMessage(getDateAndTime(), sStoreMessage);
        sendNotification(sNotificationMessage);
    }

    /**
     * Stores the details of the geoip request in the sqlite database
     */
    private void storeMessage(String dateAndTime, String message) {
        HistoryDbHelper mDbHelper = new HistoryDbHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Values are positional: the leading null fills the first column, and the date and text
        // fill the next two in table order. Both are bound as parameters rather than pasted into
        // the SQL.
        db.execSQL("INSERT INTO history VALUES(null,?,?);", new Object[]{dateAndTime, message});
        mDbHelper.close();
    }

    /**
     * Create and show a simple notification with the received details of the
     * geoip request
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notification_message", "history_fragment");
        // FLAG_ONE_SHOT lets this pending intent be sent only once; the extra goes to MainActivity
        // when the notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_av)
                .setContentTitle(getString(R.string.new_visit))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 means each new visit replaces the previous visit notification, while the call
        // reminder uses id 1 and stays separate.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * get the current date and time
     */
    private String getDateAndTime() {
        Calendar c = Calendar.getInstance();
        // The pattern gives a two-digit day, the full month name, the year and a 12-hour time with
        // an AM/PM marker, in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
        return sdf.format(c.getTime());
    }
}
