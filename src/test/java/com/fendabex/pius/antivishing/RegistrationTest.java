/*
 * Robolectric tests of reserving a custom link. Before each test a loopback registration server
 * starts on a free port, the server-URL preference is pointed at it, and the main activity is
 * opened. Each test runs the registration intent service by hand with an intent, then flushes the
 * main looper so the reply reaches the home page and the stored preferences.
 */
package com.fendabex.pius.antivishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import visitlink.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private RegistrationServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back for the URL.
        server = new RegistrationServer(0);
        prefs.edit().putString(RegistrationIntentService.PREF_KEY_SERVER_URL,
                "http://127.0.0.1:" + server.getPort() + "/").commit();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activateReservesLinkWithServer() {
        installPlayServices();
        Button btActivateURL = (Button) activity.findViewById(R.id.btActivateURL);
        ((EditText) activity.findViewById(R.id.etCustomURL)).setText("visitlink.example/alice");

        // The click disables the button and shows the sending text at once; the service is only
        // recorded as started, so register runs it with the recorded intent.
        btActivateURL.performClick();

        assertFalse(btActivateURL.isEnabled());
        assertEquals(app.getString(R.string.sending_request), text(R.id.tvServerResponse));
        Intent started = shadowOf(app).getNextStartedService();
        // From the field text visitlink.example/alice the service receives only alice, without the
        // prefix.
        assertEquals("alice", started.getStringExtra("URLID"));
        register(started);
        assertEquals("Your link is now 'alice'", text(R.id.tvServerResponse));
        assertEquals("visitlink.example/alice", text(R.id.tvURLID));
        assertEquals("alice", prefs.getString(HomeFragment.PREF_KEY_URL_ID, ""));
        // Advancing the main looper's clock by five seconds lets the delayed re-enable of the
        // button run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(btActivateURL.isEnabled());
    }

    @Test
    public void linkHeldByAnotherTokenIsRefused() {
        // Calling register directly makes another token hold alice before the app asks for it.
        server.register("another-token", "alice");

        register(new Intent(app, RegistrationIntentService.class).putExtra("URLID", "alice"));

        assertTrue(text(R.id.tvServerResponse).contains("taken"));
        assertEquals("", text(R.id.tvURLID));
        assertFalse(prefs.contains(HomeFragment.PREF_KEY_URL_ID));
    }

    @Test
    public void reservedWordAndMissingNetworkAreReported() {
        // The server would accept any non-empty id, so the invalid_url reply for thankyou comes
        // from the app; it is read from the server_response extra of the first broadcast.
        register(new Intent(app, RegistrationIntentService.class).putExtra("URLID", "thankyou"));
        Intent first = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getString(R.string.invalid_url), first.getStringExtra("server_response"));
        assertFalse(prefs.contains(HomeFragment.PREF_KEY_URL_ID));

        // With no active network the service reports no_internet to the home page.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        register(new Intent(app, RegistrationIntentService.class).putExtra("URLID", "alice"));
        assertEquals(app.getString(R.string.no_internet), text(R.id.tvServerResponse));
    }

    @Test
    public void missingPlayServicesShowsDialogAndSendsNothing() {
        // Without installPlayServices the package check fails.
        activity.findViewById(R.id.btActivateURL).performClick();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The Play services check looks for an installed package named com.google.android.gms.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private void register(Intent intent) {
        // The service runs apart from the activity; idling the main looper lets the views and
        // preferences receive its result.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
