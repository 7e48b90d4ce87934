/*
 * Shows a help page in a WebView with JavaScript on, appending one URL-encoded string of device
 * and session details to the base URL passed in the intent. If no device ID was passed, it shows
 * an alert with the no-device-ID message instead of loading a page.
 */
package com.calritec.uyaniktvlib;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;

public class HelpViewActivity extends FragmentActivity {

    private WebView helpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_helpview);

        this.helpView = (WebView) findViewById(R.id.helpView);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // off to another app.
        this.helpView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = helpView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        String manufacturer = "";
        String model = "";
        try {
            // These values are encoded here and the whole string is encoded again below, so they
            // end up double-encoded. For example, a space becomes "+" and then "%2B".
            manufacturer = "Manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
            model = "Model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception ex) {
            Log.e("HelpViewActivity", ex.toString());
        }
        String os = "OS=" + Build.VERSION.RELEASE;
        String appVersion = "AppVersion=";
        try {
            // On failure the value stays as the bare "AppVersion=".
            appVersion += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Log.e("ChannelList", "Error getting version");
        }

        Bundle extras = getIntent().getExtras();
        String baseHelpUrl = extras.getString("com.calritec.uyaniktvlib.BASE_HELP_URL");
        String uniqueDeviceID = extras.getString("com.calritec.uyaniktvlib.UNIQUE_DEVICE_ID");
        String loggedInUserID = extras.getString("com.calritec.uyaniktvlib.LOGGEDIN_USERID");
        // getBoolean returns false when the extra is absent, giving "so=false".
        String serverOptimization = "so=" + extras.getBoolean(Constants.CommonExtra.SERVER_OPTIMIZATION);
        // A null or empty device ID skips loading and shows the alert instead.
        if (uniqueDeviceID != null && uniqueDeviceID.length() != 0) {
            String params = uniqueDeviceID;
            try {
                // The fields are joined with ";" and encoded as one value, so ";" becomes "%3B"
                // and "=" becomes "%3D". A missing user ID appears as the text "null".
                params = URLEncoder.encode(uniqueDeviceID + ";" + loggedInUserID + ";" + manufacturer + ";" + model + ";"
                        + os + ";" + appVersion + ";" + serverOptimization , "UTF-8");
            } catch (Exception ex) {
                Log.e("HelpViewActivity", ex.toString());
            }
            // The encoded value is appended with no separator, so baseHelpUrl must already end
            // with whatever text should come before it.
            String finalUrl = baseHelpUrl + params;
            helpView.loadUrl(finalUrl);
        } else {
            DialogFragment resultMessageFragment = UserAlertDialogFragment.newReturningInstance(getString(R.string.usermessage_no_uid), this, true);
            resultMessageFragment.show(getSupportFragmentManager(), "dialog");
        }
    }
}
