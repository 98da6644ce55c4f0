/*
 * Home screen where the user picks a path after a fixed link prefix and asks the server to
 * activate it. The text box keeps that prefix locked. The button checks Google Play Services, then
 * starts RegistrationIntentService with the chosen path in the "URLID" extra. The service replies
 * by broadcasting on the "home_fragment" action, and a receiver registered only between onResume
 * and onPause shows that reply and, when present, the active link. On creation the last stored
 * path is read from shared preferences, so the link shows before any new request.
 */
package com.fendabex.pius.antivishing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Home page of application.
 * Uses 'RegistrationIntentService' to get unique token
 * and then stores and uploads it
 */
public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";

    /**
     * Preference key under which the active path is kept; RegistrationIntentService writes it, and
     * this fragment and MyPhoneStateListener read it.
     */
    public static final String PREF_KEY_URL_ID = "pref_key_url_id";

    private EditText etCustomURL;
    private Button btActivateURL;
    private TextView tvServerResponse;
    private TextView tvURLID;

    private BroadcastReceiver mMessageReceiver;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Prefix shown before every path, both in the edit box and wherever the link is displayed or
     * stored; it carries no scheme.
     */
    public final static String sFixedURL = "visitlink.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // These calls fill fields that later callbacks use: the click handler writes to
        // tvServerResponse, and onResume registers mMessageReceiver, both set by
        // addTextViewServerResponse.
        addEditTextCustomURL(view);
        addButtonActivate(view);
        addTextViewServerResponse(view);

        loadURLID(view);

        return view;
    }

    /**
     * Preinitializes the EditText and
     * ensures that the user does not delete
     * the fixed prefix at the beginning of the URL
     */
    private void addEditTextCustomURL(View view) {

        etCustomURL = (EditText) view.findViewById(R.id.etCustomURL);
        etCustomURL.setText(sFixedURL);
        // Puts the cursor after the prefix so typing appends the path.
        Selection.setSelection(etCustomURL.getText(), etCustomURL.getText().length());

        etCustomURL.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that breaks the prefix resets the box to the bare prefix and drops the
                // typed path too, e.g. deleting the slash in "visitlink.example/abc" leaves
                // "visitlink.example/". The reset's own change passes this check, so it does not
                // repeat.
                if (!s.toString().startsWith(sFixedURL)) {
                    etCustomURL.setText(sFixedURL);
                    Selection.setSelection(etCustomURL.getText(), etCustomURL.getText().length());
                }
            }
        });
    }

    /**
     * Add control to the activation button.
     * Disable it after click to prevent 'spam clicking'
     */
    private void addButtonActivate(View view) {

        btActivateURL = (Button) view.findViewById(R.id.btActivateURL);
        btActivateURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if device can use Google Play Services
                if (checkPlayServices()) {

                    // Re-enables the button after 5000 ms whether or not the service has answered,
                    // allowing at most one request per five seconds.
                    btActivateURL.setEnabled(false);
                    btActivateURL.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btActivateURL.setEnabled(true);
                        }
                    }, 5000);

                    tvServerResponse.setText(getString(R.string.sending_request));

                    // Start 'IntentService' (see 'RegistrationIntentService.java')
                    Intent intent = new Intent(getActivity(), RegistrationIntentService.class);

                    // Strips the prefix to get the bare path, e.g. "visitlink.example/abc" becomes
                    // "abc"; a box holding only the prefix sends an empty path.
                    String urlid = etCustomURL.getText().toString().replace(sFixedURL, "");
                    intent.putExtra("URLID", urlid);
                    getActivity().startService(intent);
                }
            }
        });
    }

    /**
     * Stores TextViews so that they can later be updated
     * when service completes
     */
    private void addTextViewServerResponse(View view) {
        tvServerResponse = (TextView) view.findViewById(R.id.tvServerResponse);
        tvURLID = (TextView) view.findViewById(R.id.tvURLID);

        // Created here but registered only in onResume, so replies that arrive while the fragment
        // is paused are not shown.
        mMessageReceiver = new BroadcastReceiver() {
            // Receives messages from 'RegistrationIntentService'
            @Override
            public void onReceive(Context context, Intent intent) {
                String sServerResponse = intent.getStringExtra("server_response");
                tvServerResponse.setText(sServerResponse);

                // The service adds "url_id" only when its reply held a quoted path, so other
                // replies leave the shown link unchanged.
                if (intent.hasExtra("url_id")) {
                    String sURLID = intent.getStringExtra("url_id");
                    tvURLID.setText(sFixedURL + sURLID);

                }
            }
        };
    }

    /**
     * Load URLID from sharedPreferences
     * if it has been set.
     * Display in TextView
     */
    private void loadURLID(View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sURLID = sharedPref.getString(PREF_KEY_URL_ID, "");
        if (!sURLID.equals("")) {
            TextView tvURLID = (TextView) view.findViewById(R.id.tvURLID);
            tvURLID.setText(sFixedURL + sURLID);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * User can change to enable it
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Any result other than SUCCESS returns false, so the click does nothing more; a fixable
        // problem shows the Play Services dialog, while an unfixable one closes the whole
        // activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the service's broadcasts by their action string; this must stay paired with
        // the unregister in onPause.
        getActivity().registerReceiver(mMessageReceiver, new IntentFilter("home_fragment"));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
}
