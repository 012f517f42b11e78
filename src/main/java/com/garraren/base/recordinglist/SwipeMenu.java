/*
 * Backs the action menu revealed by swiping a recording row, with download-or-cancel, share, more
 * and trash options. onFinishInflate finds the download views and attaches touch listeners.
 * hydrate must then supply the recording, and setSwipeMenuListener the callback, before any option
 * is tapped, because the handlers read both fields without null checks. hydrate chooses which
 * download icon is visible from the cache status, and the download handler branches on that
 * visibility. Share, more and trash open dialogs through UserRequestHandler with this menu as
 * their listener.
 */
package com.garraren.base.recordinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.dialog.OtherOptionDialog;
import com.garraren.base.dialog.ShareOptionDialog;
import com.garraren.base.dialog.TrashOptionDialog;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.util.Utils;

public class SwipeMenu extends RelativeLayout implements OtherOptionDialog.OtherOptionsListener, TrashOptionDialog.TrashOptionListener, ShareOptionDialog.ShareOptionsListener {

    private static final String TAG = "Spool" + SwipeMenu.class.getSimpleName();

    /**
     * Notified when an action finishes so the owner can close the menu. It is set through
     * setSwipeMenuListener.
     */
    private SwipeMenuListener mListener;
    private Recording mRecording;

    private View mDownloadOption;
    private View mDownloadIcon;
    private View mCancelDownloadIcon;
    private TextView mDownloadSize;

    public interface SwipeMenuListener {
        void onHideSwipeMenu(SwipeMenu swipeMenu);
    }

    public SwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mDownloadOption = findViewById(R.id.swipe_menu_download_option);
        mDownloadIcon = findViewById(R.id.swipe_menu_download_icon);
        mCancelDownloadIcon = findViewById(R.id.swipe_menu_cancel_download_icon);
        mDownloadSize = findViewById(R.id.swipe_menu_download_size);

        // Listeners are attached here because the child views only exist once inflation has
        // finished.
        setupListeners();
    }

    public void setSwipeMenuListener(SwipeMenuListener listener) {
        mListener = listener;
    }

    /**
     * The four listeners share one pattern. Returning true on ACTION_DOWN keeps the rest of the
     * gesture coming to this view. Both ACTION_UP and ACTION_CANCEL clear the pressed state; only
     * ACTION_UP runs the action, since a cancel (a parent taking the gesture to scroll) means the
     * user never tapped the option. Other actions return false.
     */
    private void setupListeners() {
        OnTouchListener downloadListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventHandled = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);

                        // Icon visibility, set by hydrateDownloadAction, stands in for the cache
                        // status. A visible download icon starts a user-requested download and a
                        // visible cancel icon cancels one; if neither is visible, only the menu is
                        // closed.
                        if (mDownloadIcon.getVisibility() == View.VISIBLE) {
                            UserRequestHandler.getInstance().download(mRecording.getUuid(), DownloadRequest.RequestType.USER_REQUEST);
                        } else if (mCancelDownloadIcon.getVisibility() == View.VISIBLE) {
                            UserRequestHandler.getInstance().cancelDownload(mRecording.getUuid());
                        }
                        // The menu closes on every tap of this option, whether or not a request
                        // was sent.
                        mListener.onHideSwipeMenu(SwipeMenu.this);

                        eventHandled = true;
                        break;
                }

                return eventHandled;
            }
        };

        // The same listener goes on the option and both icons, so a tap on any of them runs the
        // one download handler.
        mDownloadOption.setOnTouchListener(downloadListener);
        mDownloadIcon.setOnTouchListener(downloadListener);
        mCancelDownloadIcon.setOnTouchListener(downloadListener);

        OnTouchListener shareListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventHandled = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        // The menu stays open here; onShareWithFollowers opens the share dialog
                        // but does not close it.
                        UserRequestHandler.getInstance().showShareOptions(getContext(), mRecording, SwipeMenu.this);
                        eventHandled = true;
                        break;
                }

                return eventHandled;
            }
        };

        findViewById(R.id.swipe_menu_share).setOnTouchListener(shareListener);
        findViewById(R.id.swipe_menu_share_icon).setOnTouchListener(shareListener);

        OnTouchListener moreListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventHandled = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        // Closing is left to onOtherOptionSelected, which runs once the user picks
                        // an option in the dialog.
                        UserRequestHandler.getInstance().showMoreOptions(getContext(), mRecording, SwipeMenu.this);
                        eventHandled = true;
                        break;
                }

                return eventHandled;
            }
        };

        findViewById(R.id.swipe_menu_more).setOnTouchListener(moreListener);
        findViewById(R.id.swipe_menu_more_icon).setOnTouchListener(moreListener);


        OnTouchListener trashListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventHandled = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        // Closing is left to onTrashOptionSelected, which runs after a choice in
                        // the trash dialog.
                        UserRequestHandler.getInstance().showTrashOptions(getContext(), mRecording, SwipeMenu.this);
                        eventHandled = true;
                        break;
                }

                return eventHandled;
            }
        };

        findViewById(R.id.swipe_menu_trash).setOnTouchListener(trashListener);
        findViewById(R.id.swipe_menu_trash_icon).setOnTouchListener(trashListener);
    }

    /**
     * Can be called again for another recording. Each call resets the download views and size text
     * from the new recording's state.
     */
    public void hydrate(Recording recording) {
        mRecording = recording;

        hydrateDownloadAction();
    }

    private void hydrateDownloadAction() {
        // QUEUED and CACHING both offer cancel. CACHED keeps the download icon visible but
        // disabled, and Android does not pass touches to the OnTouchListener of a disabled view,
        // so taps on that option and icon then do nothing.
        switch (mRecording.getCacheStatus()) {
            case NOT_CACHED:
            case EXPIRED:
                showDownloadAction(true);
                break;
            case QUEUED:
            case CACHING:
                showCancelDownloadAction();
                break;
            case CACHED:
                showDownloadAction(false);
                break;
        }

        // The size is shown for every status, including cached ones, and comes from the
        // recording's total content length.
        long bytesToDownlaod = mRecording.getTotalContentLength();
        mDownloadSize.setText(Utils.getBestContentLengthString(bytesToDownlaod));
    }

    private void showDownloadAction(boolean enabled) {
        mDownloadOption.setEnabled(enabled);
        mDownloadIcon.setEnabled(enabled);
        mDownloadIcon.setVisibility(VISIBLE);
        mCancelDownloadIcon.setVisibility(GONE);
    }

    private void showCancelDownloadAction() {
        // The option is re-enabled because an earlier CACHED hydrate may have disabled it. The
        // hidden download icon keeps whatever enabled state it had.
        mDownloadOption.setEnabled(true);
        mDownloadIcon.setVisibility(GONE);
        mCancelDownloadIcon.setVisibility(VISIBLE);
    }

    @Override
    public void onOtherOptionSelected(OtherOptionDialog.OtherOption option) {
        // Any choice in the more dialog closes the menu; the chosen option itself is not used
        // here.
        mListener.onHideSwipeMenu(this);
    }

    @Override
    public void onTrashOptionSelected(TrashOptionDialog.TrashOption option) {
        // Any trash choice likewise closes the menu.
        mListener.onHideSwipeMenu(this);
    }

    @Override
    public void onShareWithAnotherApp() {

    }

    @Override
    public void onShareWithFollowers() {
        // Opens the share dialog for the recording's UUID, passing null as the last argument, and
        // leaves the menu open.
        UserRequestHandler.getInstance().showShareDialog(getContext(), mRecording.getUuid(), null);
    }
}
