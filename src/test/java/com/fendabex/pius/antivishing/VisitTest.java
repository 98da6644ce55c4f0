/*
 * Robolectric tests of incoming visit messages. Each receive call builds a GCM receive intent that
 * carries a details string, checks that the manifest routes it to MyGcmListenerService, and starts
 * that service. Valid JSON details give a history row and a new_visit notification with id 0, and
 * tapping it opens MainActivity on the history list. Details that are not JSON give neither.
 */
package com.fendabex.pius.antivishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void visitsAreStoredNotifiedAndListedNewestFirst() throws Exception {
        receive(visit("1.2.3.4", "Paris", false, ""));
        receive(visit("5.6.7.8", "Berlin", true, "Known office"));

        // Ordering by _id gives insert order, so the first row is the Paris visit and the second
        // the Berlin one.
        Cursor rows = new HistoryDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT content FROM history ORDER BY _id", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        String first = rows.getString(0);
        assertTrue(first.startsWith(app.getString(R.string.url_used) + "visitlink.example/alice\n"));
        assertTrue(first.contains(app.getString(R.string.ip) + "1.2.3.4\n" + app.getString(R.string.city) + "Paris\n"));
        assertTrue(first.contains(app.getString(R.string.browser) + "Firefox\n"));
        rows.moveToNext();
        // The Berlin visit has a trusted label and proxy true, so its content starts with the
        // label and then the proxy_inuse line, while the first visit's content starts with
        // url_used.
        assertTrue(rows.getString(0).startsWith("Known office\n" + app.getString(R.string.proxy_inuse) + "\n"));

        // Notification id 0 is reused, so after two visits it holds the second one.
        Notification notification = lastVisitNotification();
        // The location reads city, comma, country, and the org line ends the text.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(
                app.getString(R.string.ip) + "5.6.7.8\n" + app.getString(R.string.loc) + "Berlin, Germany\n"
                        + app.getString(R.string.org) + "Example Org"));
        // The saved intent behind the content PendingIntent is started below to check that it
        // selects the history screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ListAdapter history = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListAdapter();
        assertEquals(2, history.getCount());
        assertTrue(history.getItem(0).toString().contains("5.6.7.8"));
        assertTrue(history.getItem(1).toString().contains("1.2.3.4"));
    }

    @Test
    public void detailsThatAreNotJsonAreNeitherStoredNorNotified() {
        receive("not json");

        assertEquals(0, new HistoryDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT * FROM history", null).getCount());
        // Id 0 is the one a visit notification uses, so null here means none was posted.
        assertNull(shadowOf(notificationManager).getNotification(0));
    }

    private void receive(String details) {
        // Restricting the intent to this package makes resolveService search only this app's
        // manifest.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        message.putExtra("from", "sender").putExtra("details", details);
        String service = app.getPackageManager().resolveService(message, 0).serviceInfo.name;
        assertEquals(MyGcmListenerService.class.getName(), service);
        // startCommand hands the intent to the service, whose extras other than from become the
        // message data.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private Notification lastVisitNotification() {
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals(app.getString(R.string.new_visit),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return notification;
    }

    /**
     * Builds visit JSON with the fields the tests check; every remaining key is filled with its
     * own name as its value, for example zip maps to zip.
     */
    private static String visit(String ip, String city, boolean proxy, String trusted) throws Exception {
        JSONObject details = new JSONObject()
                .put("proxy", proxy).put("urlid", "alice").put("query", ip).put("city", city)
                .put("country", "Germany").put("org", "Example Org").put("trusted", trusted)
                .put("browser", "Firefox");
        for (String key : new String[]{"as", "countryCode", "isp", "lat", "lon", "region", "regionName",
                "timezone", "zip", "lang", "os", "device", "screen", "javaEnabled", "cookiesEnabled"}) {
            details.put(key, key);
        }
        return details.toString();
    }
}
