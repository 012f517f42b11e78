package com.garraren.core.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.garraren.core.CoreApp;
import com.garraren.core.R;
import com.garraren.core.model.Contact;
import com.garraren.core.model.Contact.ContactType;
import com.garraren.core.model.User;
import com.garraren.core.task.APITaskListener;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.HttpTask.Method;
import com.garraren.core.util.HttpTask.Request;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton access to Facebook: sign-in through the SDK, the Graph call for friends, and profile
 * pictures from the address the facebook_picture_environment setting gives.
 */
public class FacebookAPI {

    /**
     * Placeholder: the app's Facebook app id is not in the tree.
     */
    private static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";

    /**
     * User.hasFacebookAuth requires both.
     */
    private static final String[] PERMISSIONS = new String[] { "offline_access", "publish_stream" };

    private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

    private static FacebookAPI sFacebookAPI = new FacebookAPI();

    private final Facebook mFacebook;

    private FacebookAPI() {
        mFacebook = new Facebook(FACEBOOK_APP_ID);
    }

    public static FacebookAPI getInstance() {
        return sFacebookAPI;
    }

    public void authorize(Activity activity, int requestCode, Facebook.DialogListener listener) {
        mFacebook.authorize(activity, PERMISSIONS, requestCode, listener);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    public String getAccessToken() {
        return mFacebook.getAccessToken();
    }

    /**
     * Runs on the caller's thread: APIRefreshAllContactsTask reads the outcome right after.
     */
    public void refreshFriends(APITaskListener listener) {
        URI url = URI.create(GRAPH_BASE_URL + "me/friends");
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", User.getInstance().getFacebookToken()));

        new HttpTask(url, Request.GET, params, listener).run(Method.SYNC);
    }

    /**
     * Parses a Graph friends reply, {"data":[{"id":..,"name":..},..]}.
     */
    public List<Contact> getContacts(JSONObject json) throws JSONException {
        List<Contact> contacts = new ArrayList<Contact>();

        JSONArray data = json.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject friend = data.getJSONObject(i);
            contacts.add(new Contact(ContactType.FB, friend.getString("id"), friend.getString("name")));
        }

        return contacts;
    }

    /**
     * An OAuthException means the stored token is expired or invalid, so the Facebook sign-in
     * is cleared.
     */
    public void handleAPIError(JSONObject json) throws JSONException {
        JSONObject error = json.getJSONObject("error");
        if ("OAuthException".equals(error.optString("type"))) {
            User.getInstance().clearFacebookAuth();
        }
    }

    public URI getFacebookThumbnailURI(String fid, String type) {
        return URI.create(CoreApp.getInstance().getString(R.string.facebook_picture_environment) + fid
                + "/picture?type=" + type);
    }

    public String getFacebookThumbnailRelativeFilePath(String fid, String type) {
        return fid + "_" + type;
    }
}
