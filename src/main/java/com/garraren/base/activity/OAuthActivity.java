/*
 * Links the user's account on an external service by loading the server's OAuth page for the
 * chosen ServiceType in a WebView, with the user's token as a query parameter. Each page start is
 * checked against the success and failure paths under mBaseUrl. Success runs StoreAccessTask,
 * which fetches user settings and stores the returned auth; failure finishes with a toast. A
 * ProgressDialog shows while pages load and is hidden one second after progress reaches 100 by
 * DelayedHideDialogTask, and mShouldHideDialog lets a new load cancel that pending hide.
 */
package com.garraren.base.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.api.API;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.User;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Links an external service account through an OAuth web page
 */
public class OAuthActivity extends SpoolActivity {


    ///////////////////
    // Inner Classes //
    ///////////////////


    private class DelayedHideDialogTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sleeps on the background thread so the UI stays responsive; onPostExecute then runs on
         * the UI thread, where the dialog can be touched.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Hide dialog after 1 second
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                SpoolApp.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides only if no page load restarted during the second, since progress below 100
            // clears the flag. Resetting it here stops a second queued task from hiding again.
            if (mShouldHideDialog) {
                mShouldHideDialog = false;
                mLoadingDialog.hide();
            }
        }

    }

    private class StoreAccessTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written by the HttpTask listener and read in onPostExecute; reset to false before each
         * run.
         */
        protected boolean mStoreSucceeded;

        @Override
        protected void onPreExecute() {
            mLoadingDialog.show();
            mStoreSucceeded = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The user's token authorizes the settings request. onPostExecute reads whatever
            // mStoreSucceeded holds once this method returns.
            API.getInstance().userSettings(
                    User.getInstance().getToken(),
                    new HttpTask.HttpTaskListener() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(String data) {
                            // Store the access token with a check that the
                            // user data is valid
                            mStoreSucceeded = storeAccessToken(data);
                        }

                        // An error leaves mStoreSucceeded false, which leads to the link-failed
                        // toast.
                        @Override
                        public void onError(Exception e) {
                        }

                    }
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both branches dismiss the dialog and finish the activity; only the toast differs.
            if (mStoreSucceeded) {
                succeedAndFinish();
            } else {
                failAndFinish(R.string.toast_oauth_link_failed);
            }
        }

    }


    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this same view and returning true keeps every redirect of the
            // OAuth flow inside the WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Matched by prefix, so a query string after the path still matches; e.g. with a base
            // ending in oauth/facebook, that base plus /success?x=1 counts as success. Success and
            // failure pages skip the superclass call.
            if (url.startsWith(mBaseUrl + "/success")) {
                // Store access for success
                new StoreAccessTask().execute();

            } else if (url.startsWith(mBaseUrl + "/failure")) {
                // Fail the oauth authentication (remove loading dialog, close activity)
                failAndFinish(R.string.toast_oauth_failed);

            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Hide loading dialog with a delay if page has finished loading
            if (newProgress < 100) {
                // Example: progress 40 shows the dialog and clears the flag. Progress 100 sets the
                // flag and starts the one-second delayed hide, which a later progress below 100
                // cancels.
                mShouldHideDialog = false;
                mLoadingDialog.show();
            } else {
                mShouldHideDialog = true;
                new DelayedHideDialogTask().execute();
            }
        }

    }


    ///////////////
    // Constants //
    ///////////////

    private static final String TAG = "Spool" + OAuthActivity.class.getSimpleName();
    /**
     * Request code matched in onActivityResult to forward the result to FacebookAPI.
     */
    private static final int FACEBOOK_AUTH_REQUEST = 0x01;


    ///////////////
    // Members //
    ///////////////

    private User.ServiceType mType;
    /**
     * Built in onResume as the app base URL plus oauth/ and the lowercase service name; WebClient
     * compares page URLs against it.
     */
    private String mBaseUrl;
    private WebView mWebView;
    /**
     * True while a delayed hide is pending; ChromeClient sets it at full progress and clears it
     * when loading restarts.
     */
    private boolean mShouldHideDialog;
    private ProgressDialog mLoadingDialog;


    ///////////////////
    // Public Methods //
    ///////////////////

    public static void spawnActivity(Context context, User.ServiceType type) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("type", type.ordinal());
        context.startActivity(intent);
    }


    ///////////////////////////////
    // Lifecycle Methods //
    ///////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content of the view
        setContentView(R.layout.oauth_layout);

        // Set the type
        mType = User.ServiceType.values()[getIntent().getIntExtra("type", 0)];

        // Initialize the web view
        mWebView = (WebView) findViewById(R.id.oauth_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebClient());
        mWebView.setWebChromeClient(new ChromeClient());

        // Create loading dialog
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the dialog message
        String serviceName = mType.toString().toLowerCase();
        String dialogFormat = getResources().getString(R.string.dialog_oauth_progress);
        // The format receives the service name with its first letter capitalized, e.g. FACEBOOK
        // becomes facebook, then Facebook.
        String dialogText =
                String.format(
                        dialogFormat,
                        serviceName.substring(0, 1).toUpperCase()
                            + serviceName.substring(1));
        mLoadingDialog.setMessage(dialogText);

        // Set boolean indicating whether dialog should be hidden
        mShouldHideDialog = false;
    }

    @Override
    public void onResume() {
        // The URL is rebuilt and the page reloaded on every resume, so returning to this screen
        // restarts the OAuth page.
        super.onResume();

        // Base url
        mBaseUrl = SpoolApp.getInstance().getBaseUrl() + "oauth/" + mType.toString().toLowerCase();

        // Load web view
        ArrayList<NameValuePair> authParams = new ArrayList<NameValuePair>();

        // Auth token
        authParams.add(new BasicNameValuePair("token", User.getInstance().getToken()));

        // Display type
        if (mType == User.ServiceType.FACEBOOK) {
            authParams.add(new BasicNameValuePair("display", "wap"));
        }

        // Create the url here:
        URI url =
                URI.create(
                        mBaseUrl
                        + "?"
                        + URLEncodedUtils.format(authParams, "UTF-8"));
        // The token and display pairs are form-encoded, e.g. token abc for Facebook appends
        // ?token=abc&display=wap to mBaseUrl.
        mWebView.loadUrl(url.toString());

        // Hide any silly keyboard that likes to pop up on resume
        Utils.hideKeyboard(this, mWebView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FACEBOOK_AUTH_REQUEST:
                FacebookAPI.getInstance().authorizeCallback(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onPause() {
        // Hide dialog
        super.onPause();
        // hide keeps the dialog for reuse on the next resume, while succeedAndFinish and
        // failAndFinish dismiss it because the activity ends.
        mLoadingDialog.hide();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ignore configuration change
        super.onConfigurationChanged(newConfig);
    }


    /////////////////////
    // Private Methods //
    /////////////////////

    private boolean storeAccessToken(String data) {
        boolean storeSucceeded = false;
        try {
            JSONObject userJSON = new JSONObject(data);
            User.getInstance().storeAuth(userJSON);
            // Any exception, including unparseable JSON, returns false. A parsed body counts as
            // success only if it leaves auth stored for this activity's service type.
            if (User.getInstance().hasServiceAuth(mType)) {
                storeSucceeded = true;
            }
        } catch (Exception e) {
            SpoolApp.printStackTrace(e);
        }

        return storeSucceeded;
    }

    private void succeedAndFinish() {
        // Remove loading dialog, show success, finish activity
        mLoadingDialog.dismiss();
        SpoolToast.postToast(this, R.string.toast_success, Toast.LENGTH_SHORT);
        finish();
    }

    private void failAndFinish(int reasonId) {
        // Fail the oauth authentication (remove loading dialog, close activity)
        mLoadingDialog.dismiss();
        SpoolToast.postToast(this, reasonId, Toast.LENGTH_SHORT);
        finish();
    }

}
