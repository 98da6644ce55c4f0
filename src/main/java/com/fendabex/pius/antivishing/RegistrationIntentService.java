package com.fendabex.pius.antivishing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs on the IntentService worker thread, one intent at a time, so the blocking network calls
 * here stay off the UI thread.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public static final String PREF_KEY_SERVER_URL = "pref_key_server_url";

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Service that handles getting instance token assigned
     * to application and uploading it to the server.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (isConnectedToInternet()) {

            // HomeFragment sends this value with the prefix already removed; it may be empty.
            String urlid = intent.getStringExtra("URLID");

            // If what is entered is 'thankyou', '404' or 'pleasewait' it may be a
            // variable in the server so intercept it before we upload anything
            if (urlid.equals("thankyou") ||
                    urlid.equals("404") ||
                    urlid.equals("pleasewait")) {
                // The reserved name is cleared rather than aborting, so registration still goes
                // ahead with an empty URLID after the invalid-url message.
                urlid = "";
                sendToHomeFragment(getString(R.string.invalid_url));
            }

            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // This call blocks and may throw. Any failure from here on is reported as
                // activation failed.
                String sToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                sendToServer(sToken, urlid);
            } catch (Exception e) {
                sendToHomeFragment(getString(R.string.activation_failed));
                Log.d(TAG, "Failed to complete token refresh", e);
            }
        } else {
            sendToHomeFragment(getString(R.string.no_internet));
        }
    }

    /**
     * Uploads the current token
     * and URLID to server using POST parameters
     */
    private void sendToServer(String token, String urlid) {
        // This unencoded form is used only if UTF-8 encoding throws.
        String toSend = "token=" + token + "&urlid=" + urlid;
        try {
            toSend = "token=" + URLEncoder.encode(token, "UTF-8") + "&urlid=" + URLEncoder.encode(urlid,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e.fillInStackTrace());
        }
        HttpURLConnection conn = null;
        try {
            String sServerURL = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(PREF_KEY_SERVER_URL, "https://visitlink.example/");
            URL url = new URL(sServerURL + "register.php");
            conn = (HttpURLConnection) url.openConnection();

            // A redirect response is read as the reply rather than followed.
            conn.setInstanceFollowRedirects( false );
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(toSend);
            writer.flush();
            writer.close();
            os.close();

            // An error status makes getInputStream throw IOException, which is reported as
            // activation failed.
            int responseCode = conn.getResponseCode();

            Log.d(TAG, "Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a multi-line reply is joined into one string.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            Log.d(TAG, response.toString());
            sendToHomeFragment(response.toString());

        } catch (MalformedURLException murle) {
            Log.e(TAG, "ERROR sending: " + murle.getMessage(), murle.fillInStackTrace());
            sendToHomeFragment(getString(R.string.activation_failed));
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR sending: " + ioe.getMessage(), ioe.fillInStackTrace());
            sendToHomeFragment(getString(R.string.activation_failed));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Creates an intent and passes it along to the homefragment so that the
     * TextViews can be updated with either the response from the server
     * or a generic error message ('no internet' / 'activation failed').
     *
     * URLID is also sent so that it can be saved in sharedPreferences
     */
    private void sendToHomeFragment(String message) {
        Intent intent = new Intent("home_fragment");
        intent.putExtra("server_response", message);

        // If the message contains ' then that means that the url was set, therefore
        // the new url should be displayed to the user. Grabbing the url from the
        // entire message is easy since it will always be inside ''
        if (message.indexOf("'") < message.lastIndexOf("'")) {
            String sURLID = message.substring(message.indexOf("'")+1, message.lastIndexOf("'"));

            intent.putExtra("url_id", sURLID);
            // The URLID is stored before broadcasting, so it survives even when HomeFragment is
            // paused and misses the broadcast.
            storeURL(sURLID);
        }

        sendBroadcast(intent);
    }

    /**
     * Stores new URLID to sharedPreferences
     */
    private void storeURL(String URLID) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(HomeFragment.PREF_KEY_URL_ID, URLID);
        // commit writes synchronously, which this worker thread can afford.
        editor.commit();
        Log.d(TAG, "STORED URLID: " + URLID);
    }

    /**
     * Checks if there is such thing as an active network
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Networks that are still connecting count too, so a later request can still fail.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }
}
