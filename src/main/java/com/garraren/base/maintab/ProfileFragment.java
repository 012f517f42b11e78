/*
 * Shows the profile tab: the user's name and avatar, entries that open settings and memos for
 * signed-in users, and a one-time intro box. The avatar comes from a BitmapCache keyed by Facebook
 * id. fetchBitmap returns a bitmap or null, setAvatar shows a spinner for null, and
 * onBitmapFetched later swaps in the loaded bitmap. onResume redraws all of this from the User
 * singleton each time and resets views that a guest should not see.
 */
package com.garraren.base.maintab;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.MemosActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.base.profile.ProfileListItem;
import com.garraren.base.util.BitmapCache;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.InfoBox;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.User;
import com.garraren.core.util.Utils;

import java.net.URI;

public class ProfileFragment extends Fragment implements BitmapCache.BitmapCacheListener,
        InfoBox.InfoBoxListener, AuthActivity.AuthActivityListener {
    protected static final String TAG = "Spool" + ProfileFragment.class.getSimpleName();
    
    // view objects
    protected View mLayout;
    protected TextView mUserName;
    protected ImageView mAvatar;
    protected ProgressBar mAvatarLoading;
    protected ProfileListItem mSettings;
    protected ProfileListItem mMemos;
    protected InfoBox mInfoBox;
    
    // members
    protected BitmapCache mThumbnailCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set layout
        mLayout = inflater.inflate(R.layout.profile, container, false);

        // collect view objects
        mUserName = (TextView)mLayout.findViewById(R.id.profile_user_name);
        mAvatar = (ImageView)mLayout.findViewById(R.id.profile_avatar);
        mAvatarLoading = (ProgressBar)mLayout.findViewById(R.id.profile_avatar_loading);
        mSettings = (ProfileListItem)mLayout.findViewById(R.id.profile_settings);
        mMemos = (ProfileListItem)mLayout.findViewById(R.id.profile_memos);
        mInfoBox = (InfoBox)mLayout.findViewById(R.id.profile_info_box_layout);
        
        // hydrate textlists
        mSettings.hydrate(ProfileListItem.ProfileItemType.SETTINGS);
        mMemos.hydrate(ProfileListItem.ProfileItemType.MEMOS);

        mSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Guests get a log-in dialog from ensureAuthenticated and no settings screen; the
                // memos entry below works the same way.
                boolean authed = ensureAuthenticated();
                if (authed) {
                    SettingsActivity.spawnActivity(getActivity(), SettingsActivity.SettingsType.CACHE);
                }
            }
        });

        mMemos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean authed = ensureAuthenticated();
                if (authed) {
                    MemosActivity.spawnActivity(getActivity());
                }
            }
        });
        
        // Created with the view, with this fragment as listener, so onBitmapFetched calls land
        // here; onResume relies on it already existing.
        mThumbnailCache = new BitmapCache(this);
        
        return mLayout;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // info box
        if (User.getInstance().shouldSeeProfileIntro()) {
            boolean authed = User.getInstance().isAuthenticated();
            int buttonText = (authed ? R.string.button_ok : R.string.button_register_log_in);
            mInfoBox.hydrate(R.string.profile_info_box_text, buttonText, this);
            mInfoBox.setVisibility(View.VISIBLE);
        } else {
            mInfoBox.setVisibility(View.GONE);
        }
        
        if (!User.getInstance().isAuthenticated()) {
            // guest user; a kept view may still show a signed-in user's name or spinner
            mUserName.setText("");
            mAvatar.setImageResource(R.drawable.profile_avatar);
            mAvatarLoading.setVisibility(View.GONE);
            mAvatar.setVisibility(View.VISIBLE);
        } else {
            // Spool user
            // get display name
            String name = User.getInstance().getName();
            // An empty name falls back to the email address for the header text.
            if (name.length() == 0) {
                // use email address if no name is available
                name = User.getInstance().getEmail();
            }
            mUserName.setText(name);
            
            // get user photo
            String facebookId = User.getInstance().getFacebookId();
            // Only a non-empty Facebook id leads to a picture fetch, which requests the large
            // thumbnail and passes Utils.BITMAP_SMALL to the cache.
            if (!"".equals(facebookId)) {
                URI thumbnailURI = FacebookAPI.getInstance().getFacebookThumbnailURI(facebookId, "large");
                String thumbnailFilePath =
                        DownloadManager.getInstance().getTempFacebookThumbnailFilePath(facebookId, "large");
                
                // A bitmap already in the cache shows at once; null leaves the spinner up until
                // onBitmapFetched.
                Bitmap avatar = mThumbnailCache.fetchBitmap(
                        facebookId, thumbnailURI, thumbnailFilePath, Utils.BITMAP_SMALL);
                setAvatar(avatar);
            } else {
                mAvatar.setImageResource(R.drawable.profile_avatar);
                // An unlinked Facebook picture may have left the spinner in its place.
                mAvatarLoading.setVisibility(View.GONE);
                mAvatar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBitmapFetched(BitmapCache fetcher, String key) {
        // get bitmaps
        Bitmap bitmap = mThumbnailCache.getBitmap(key);
        
        setAvatar(bitmap);
    }

    // public methods
    public void recycleThumbnailBitmaps() {
        // Lets an owner release the cache's bitmaps; mThumbnailCache exists only after
        // onCreateView.
        mThumbnailCache.recycleBitmaps();
    }
    
    // "private (non-public) methods"
    private void setAvatar(Bitmap avatar) {
        // Null means no bitmap yet, so the image is swapped for the progress bar; a real bitmap
        // reverses the swap.
        if (avatar != null) {
            mAvatarLoading.setVisibility(View.GONE);
            mAvatar.setVisibility(View.VISIBLE);
            mAvatar.setImageBitmap(avatar);
        } else {
            mAvatar.setVisibility(View.GONE);
            mAvatarLoading.setVisibility(View.VISIBLE);
        }
    }
    
    protected boolean ensureAuthenticated() {
        // Returns the auth state unchanged and, for guests, also shows the go-to-login dialog, so
        // callers need only the boolean.
        boolean authenticated = User.getInstance().isAuthenticated();
        if (!authenticated) {
            UserRequestHandler.getInstance().showGoToLoginDialog(getActivity());
        }
        return authenticated;
    }

    @Override
    public void onAuthComplete() {
        // user opted to log in. dismiss the profile intro prompt
        User.getInstance().setShouldSeeProfileIntro(false);
    }

    @Override
    public void onInfoButtonClick() {
        mInfoBox.setVisibility(View.GONE);
        // Same split as the home tab: signed-in users clear the profile intro flag, and guests are
        // sent to AuthActivity while the flag stays set until onAuthComplete.
        if (User.getInstance().isAuthenticated()) {
            User.getInstance().setShouldSeeProfileIntro(false);
        } else {
            AuthActivity.spawnActivityForResult(getActivity(), MainTabActivity.ActivityResult.AUTH.ordinal());
        }
    }
}
