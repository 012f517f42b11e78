/*
 * Hosts the main feed screen: a FeedList, an intro info box, and sign-up and refresh buttons.
 * onResume sets the info box and sign-up button visibility from the User singleton. It then
 * registers this fragment as the Feed's listener and asks for a refresh. onPause saves the scroll
 * position and unregisters, so feed updates reach the list only while the fragment is resumed.
 * Each update is handed to FeedList.setItems. onDestroy recycles the list's thumbnail bitmaps.
 */
package com.garraren.base.maintab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.base.R;
import com.garraren.base.activity.AuthActivity;
import com.garraren.base.feedlist.FeedList;
import com.garraren.base.view.InfoBox;
import com.garraren.core.model.Feed;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;

import java.util.List;

/**
 * Generates the main feed view presented to authenticated- and non-authenticated users in the app.
 */

public class FeedFragment extends Fragment implements InfoBox.InfoBoxListener,
        Feed.FeedListener {

    protected final static String TAG = "Spool" + FeedFragment.class.getSimpleName();

    private View mLayout;
    private FeedList mFeedList;
    private InfoBox mInfoBox;
    private View mSignUpButton;
    protected View mRefreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.feed, container, false);

        mSignUpButton = mLayout.findViewById(R.id.feed_sign_up);
        mRefreshButton = mLayout.findViewById(R.id.feed_refresh);
        mFeedList = (FeedList) mLayout.findViewById(R.id.feed_list_layout);
        mInfoBox = (InfoBox) mLayout.findViewById(R.id.feed_info_box_layout);

        setupListeners();

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (User.getInstance().shouldSeeFeedIntro()) {
            mInfoBox.hydrate(R.string.feed_info_box_text, R.string.button_ok, this);
            mInfoBox.setVisibility(View.VISIBLE);
        } else {
            mInfoBox.setVisibility(View.GONE);
        }

        // The sign-up button is only hidden here; nothing in this class shows it again.
        if (User.getInstance().isAuthenticated()) {
            mSignUpButton.setVisibility(View.GONE);
        }

        // The listener is registered before refresh so that the result of this refresh is
        // delivered to this fragment.
        Feed.getInstance().setListener(this);
        Feed.getInstance().refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved here, and FeedList.onFinishInflate and setItems restore it.
        mFeedList.storeLastFeedPosition();
        Feed.getInstance().removeListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers onDestroy running when onCreateView never created the view.
        if (mFeedList != null) {
            mFeedList.recycleThumbnailBitmaps();
        }
    }

    private void setupListeners() {
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthActivity.spawnActivity(getActivity());
            }
        });

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feed.getInstance().refresh();
            }
        });
    }

    /**
     * Called when the user presses the information box's button.
     */
    @Override
    public void onInfoButtonClick() {
        mInfoBox.setVisibility(View.GONE);
        // The flag is persisted through User, so the next onResume keeps the box hidden.
        User.getInstance().setShouldSeeFeedIntro(false);
    }

    @Override
    public void onFeedUpdate(List<Recording> items) {
        // FeedList.setItems defers its work through post, so this callback only passes the list
        // on.
        mFeedList.setItems(items);
    }
}
