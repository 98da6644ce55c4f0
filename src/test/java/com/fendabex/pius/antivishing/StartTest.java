/*
 * Starts the app as a launcher would, taking the activity from the package's launch intent instead
 * of naming it, and checks that the home page appears with the stored link id. The link field
 * starts as visitlink.example/ and keeps only that prefix when its text is replaced by one without
 * it.
 */
package com.fendabex.pius.antivishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithPrefixedFieldAndStoredLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The link id is stored before launch so the home page can show it in tvURLID.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HomeFragment.PREF_KEY_URL_ID, "alice").commit();
        // Reading the launcher class from the manifest makes the test fail if the launcher entry
        // opens an activity without HomeFragment.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HomeFragment);
        EditText etCustomURL = (EditText) activity.findViewById(R.id.etCustomURL);
        assertEquals("visitlink.example/", etCustomURL.getText().toString());
        assertEquals("visitlink.example/alice", ((TextView) activity.findViewById(R.id.tvURLID)).getText().toString());
        etCustomURL.setText("bob");
        assertEquals("visitlink.example/", etCustomURL.getText().toString());
    }
}
