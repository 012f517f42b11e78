// Stand-in for the old Facebook Android SDK (v1): a sign-in service that can't be had here.
// authorize() signs in at once with a newly generated access token.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

    private String mAccessToken;

    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }

    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        mAccessToken = UUID.randomUUID().toString().replace("-", "");

        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // authorize() has already completed; there is no result to take in.
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
