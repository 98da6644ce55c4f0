/*
 * Chooses the first screen from the launch intent, then lets the action bar open the history or
 * the settings. A notification_message extra equal to history_fragment shows the history list; any
 * other value, or none, shows the home page.
 */
package com.fendabex.pius.antivishing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the home page, or the history when opened
 * from a visit notification
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a saved state the fragment manager restores the shown fragment itself, so adding
        // one again would put a second fragment over it.
        if (savedInstanceState == null) {
            String sMessage = getIntent().getStringExtra("notification_message");
            Fragment fragment = "history_fragment".equals(sMessage) ? new HistoryFragment() : new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_history:
                // The transaction goes on the back stack, so Back returns to the screen shown
                // before the history.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new HistoryFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
