/*
 * Robolectric tests of the call reminder. A broadcast of a ringing phone state should post
 * notification 1 only when the reminder preference is ticked. The notification shows the stored
 * link or, when none is stored, a prompt to set one. The phone listener kept in PhoneReceiver is
 * cleared before each test.
 */
package com.fendabex.pius.antivishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static final String PREF_KEY_CALL_RECEIVED_NOTIFICATION = "pref_key_call_received_notification";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void setUp() {
        // the listener outlives a test's application
        PhoneReceiver.phoneListener = null;
    }

    @Test
    public void reminderTickedInSettingsShowsLinkWhenPhoneRings() {
        // The preference is ticked through the settings screen reached from the menu, so this also
        // checks that the settings key matches the one the reminder reads.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((CheckBoxPreference) settings.findPreference(PREF_KEY_CALL_RECEIVED_NOTIFICATION)).setChecked(true);
        // With alice stored, the reminder text shows it after the visitlink.example/ prefix.
        prefs.edit().putString(HomeFragment.PREF_KEY_URL_ID, "alice").commit();

        ring();

        Notification reminder = shadowOf(notificationManager).getNotification(1);
        assertEquals(app.getString(R.string.call_reminder), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your url is: visitlink.example/alice", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void reminderAsksForLinkWhenNoneAndStaysQuietWhenOff() {
        prefs.edit().putBoolean(PREF_KEY_CALL_RECEIVED_NOTIFICATION, true).commit();
        ring();
        Notification reminder = shadowOf(notificationManager).getNotification(1);
        assertEquals(app.getString(R.string.set_url_now), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The listener registered by the first ring is kept to check that the second ring, with
        // the reminder off, leaves the same listener in place.
        PhoneStateListener listener = shadowOf(telephonyManager).getListener();

        // Clearing notifications first makes the later null check depend only on the second ring.
        notificationManager.cancelAll();
        prefs.edit().putBoolean(PREF_KEY_CALL_RECEIVED_NOTIFICATION, false).commit();
        ring();
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertSame(listener, shadowOf(telephonyManager).getListener());
    }

    private void ring() {
        // setCallState only changes the state the shadow reports; the broadcast is what reaches
        // the app's receiver, and idling lets the main-thread work finish.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
