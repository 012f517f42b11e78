/*
 * Offers ways to share a recording: with followers, only while it is private, and with another
 * app. The constructor starts a GetShareLinkTask at once, so the link can arrive while the user
 * reads the choices. The task reports back through onShareLinkRetrieved, and the another-app
 * button later reads the link through getShareLink. Both methods are synchronized on the dialog,
 * so the write and the read stay ordered even if they happen on different threads.
 */
package com.garraren.base.dialog;

import android.content.Context;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.util.GetShareLinkTask;
import com.garraren.base.util.UserRequestHandler;

import java.util.ArrayList;

public class ShareOptionDialog extends SpoolOptionDialog implements GetShareLinkTask.GetShareLinkListener {

    public static enum ShareOption { CANCEL, WITH_FOLLOWERS, WITH_ANOTHER_APP }
    
    public static interface ShareOptionsListener {
        public void onShareWithFollowers();
        public void onShareWithAnotherApp();
    }

    private static final Integer OPTION_SHARE_WITH_FOLLOWERS = R.string.options_share_with_followers;
    private static final Integer OPTION_SHARE_WITH_ANOTHER_APP = R.string.options_share_with_another_app;

    protected String mRecordingUuid;
    protected String mVisibility;
    protected String mTitle;
    protected String mSourceUrl;
    protected String mShareLink = null;
    protected ShareOptionsListener mListener;

    public ShareOptionDialog(Context context, String recordingUuid,
            String visibility, String title, String sourceUrl, ShareOptionsListener listener) {
        super(context, R.string.options_share_with);

        mRecordingUuid = recordingUuid;
        mVisibility = visibility;
        mTitle = title;
        mSourceUrl = sourceUrl;
        mListener = listener;

        // Start retrieving the share link
        new GetShareLinkTask(mRecordingUuid, this).execute();

        ArrayList<Integer> options = new ArrayList<Integer>();
        
        // Calls equals on mVisibility, so visibility must not be null. A public recording gets
        // only the another-app button.
        if (mVisibility.equals("private")) {
            options.add(OPTION_SHARE_WITH_FOLLOWERS);
        }
        options.add(OPTION_SHARE_WITH_ANOTHER_APP);

        addOptions(options);
        
        setupListeners();
    }

    protected void setupListeners() {
        if (mButtons.containsKey(OPTION_SHARE_WITH_FOLLOWERS)) {
            mButtons.get(OPTION_SHARE_WITH_FOLLOWERS).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onShareWithFollowers();
                    }

                    dismiss();
                }
            });
        }

        // This button is added in every case, so it is looked up without a containsKey check.
        mButtons.get(OPTION_SHARE_WITH_ANOTHER_APP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShareWithAnotherApp();
                }

                // getShareLink returns whatever link has arrived by the time of the tap, or null
                // if the task has not reported yet.
                UserRequestHandler.getInstance().sendLink(getContext(), mSourceUrl, getShareLink());
                dismiss();
            }
        });
    }

    protected synchronized String getShareLink() {
        return mShareLink;
    }
    
    @Override
    public synchronized void onShareLinkRetrieved(String shareLink) {
        this.mShareLink = shareLink;
    }
}
