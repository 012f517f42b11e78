/*
 * Runs the home tab: a left side with a menu and a search list, and a right side with the
 * recording list. The two sides show together, or, when the layout has a flipper, one at a time
 * with a slide animation. The chosen collection and scroll position live in the User singleton.
 * storeCollectionPreference writes them and restoreCollectionPreference reads them back into the
 * list and the title, so hides, flips, menu picks and view teardown save, and shows restore.
 * Loaders for recordings, the queue banner and search restart when their list is shown and are
 * destroyed when it is hidden. The info box and auth callbacks clear the home intro flag.
 */
package com.garraren.base.maintab;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.menulist.MenuList;
import com.garraren.base.menulist.MenuListItem;
import com.garraren.base.recordinglist.RecordingList;
import com.garraren.base.searchlist.SearchList;
import com.garraren.base.view.InfoBox;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.Utils;

/**
 * Home tab.
 * 
 * MenuList and SearchList on the left. RecordingList on the right. On an already small screen,
 * left/right is implemented by ViewFlipper, which is controlled via the handle button in the top-left.
 */
public class HomeFragment extends Fragment
        implements MenuList.MenuListener, 
        InfoBox.InfoBoxListener, AuthActivity.AuthActivityListener {
    protected static final String TAG = "Spool" + HomeFragment.class.getSimpleName();
    
    // view objects
    protected View mLayout;
    protected TextView mTitle;
    protected View mOptionsButton;
    protected View mRefreshButton;
    protected RecordingList mRecordingList;
    protected View mOptions;
    protected EditText mSearchBox;
    protected View mSearchCancel;
    protected MenuList mOptionsMenuList;
    protected SearchList mOptionsSearchList;
    protected InfoBox mInfoBox;
    /**
     * Set only in single-pane layouts and left null otherwise; every read of it sits behind a true
     * mSinglePane.
     */
    protected ViewFlipper mFlipper;
    
    // animations
    protected Animation mSlideInAnimation;
    protected Animation mSlideOutAnimation;

    // other members
    protected boolean mSinglePane;
    protected int mOptionsDualPaneWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set layout
        mLayout = inflater.inflate(R.layout.home, container, false);

        // collect view objects
        mTitle = (TextView)mLayout.findViewById(R.id.home_title);
        mOptionsButton = mLayout.findViewById(R.id.home_show_options);
        mRefreshButton = mLayout.findViewById(R.id.home_refresh);
        mRecordingList = (RecordingList)mLayout.findViewById(R.id.home_recordings);
        // Needs both mRecordingList and mTitle, which are found just above; calling it any earlier
        // would reach null fields.
        restoreCollectionPreference();
        mOptions = mLayout.findViewById(R.id.home_options);
        mSearchBox = (EditText)mLayout.findViewById(R.id.home_options_search_box);
        mSearchCancel = mLayout.findViewById(R.id.home_options_search_cancel);
        mSearchCancel.setVisibility(View.GONE);
        mOptionsMenuList = (MenuList)mLayout.findViewById(R.id.home_options_menu_list);
        mOptionsMenuList.setMenuListener(this);
        mOptionsSearchList = (SearchList)mLayout.findViewById(R.id.home_options_search_list);
        mOptionsSearchList.setVisibility(View.GONE);
        mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        mInfoBox = (InfoBox)mLayout.findViewById(R.id.home_info_box_layout);
        
        // dual-pane setup
        View flipper = mLayout.findViewById(R.id.home_flipper);
        // A layout with a home_flipper view is the single-pane variant. Without one, both sides
        // show at once, so the options button that flips them is hidden.
        if (flipper != null) {
            // single pane: flip between the options and the recording list
            mFlipper = (ViewFlipper)flipper;
            // Moves the flipper off its first child at start. switchLists then compares the
            // current view with mRecordingList to choose showPrevious or showNext.
            mFlipper.showNext();
            mSearchBox.setHint(R.string.search_hint_medium);
            mSinglePane = true;
        } else {
            mOptionsButton.setVisibility(View.GONE);
            mSearchBox.setHint(R.string.search_hint_short);
            mSinglePane = false;
        }
        
        // set onClick listeners
        setupListeners();

        // return layout
        return mLayout;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // info box
        if (User.getInstance().shouldSeeHomeIntro()) {
            boolean authed = User.getInstance().isAuthenticated();
            int buttonText = (authed ? R.string.button_ok : R.string.button_log_in_to_spool);
            // Guests get a log-in button label and signed-in users a plain OK; onInfoButtonClick
            // branches on the same auth check.
            mInfoBox.hydrate(R.string.home_info_box_text, buttonText, this);
            mInfoBox.setVisibility(View.VISIBLE);
        } else {
            mInfoBox.setVisibility(View.GONE);
        }

        // bind cursor
        getLoaderManager().restartLoader(RecordingList.RECORDING_LIST_LOADER, null, mRecordingList);
        // Both loaders restart on every resume, with the recording list as their callbacks, so
        // data is rebound after returning from other screens. hideRecordingList destroys the same
        // two ids.
        getLoaderManager().restartLoader(RecordingList.QUEUE_BANNER_COUNTER, null, mRecordingList);

        // spool sync
        if (User.getInstance().isAuthenticated()) {
            // Signed-in users sync and refresh on each resume. Guests skip this and lose the
            // refresh and options buttons, so the header offers them no flip or refresh.
            SpoolApp.getInstance().syncList();
            mRecordingList.refresh();
            
            // The options button flips the single pane's lists; a dual pane shows both.
            mOptionsButton.setVisibility(mSinglePane ? View.VISIBLE : View.GONE);
            mRefreshButton.setVisibility(View.VISIBLE);
        } else {
            mOptionsButton.setVisibility(View.GONE);
            mRefreshButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecordingList != null) {
            // mRecordingList is set only in onCreateView, so this check covers a fragment
            // destroyed before its view was made.
            mRecordingList.recycleThumbnailBitmaps();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving here lets the next onCreateView's restoreCollectionPreference reopen the same
        // collection and position.
        storeCollectionPreference(mRecordingList.getCollectionType(), mRecordingList.getListPosition());
    }

    // telling children that back key was pressed
    public boolean onBackPressed() {
        // Returns the recording list's hideSwipeMenu result unchanged for the caller to act on.
        return mRecordingList.hideSwipeMenu();
    }
    
    // "private" (non-public)
    protected void setupListeners() {
        // top-left options button
        mOptionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In single pane this flips sides; in dual pane it only reapplies the stored
                // collection.
                switchLists();
            }
        });
        
        // top-right refresh button
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Refresh only triggers a sync; the recording list's loaders are not restarted
                // here.
                SpoolApp.getInstance().syncList();
            }
        });
        
        // search text field
        mSearchBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In dual pane the recording list is hidden, so only search results show beside
                // the menu, and the box takes the long hint. In single pane it takes the short
                // hint.
                if (!mSinglePane) {
                    // we have more space, and both lists are showing. clear the list for a clean search
                    hideRecordingList();
                    mSearchBox.setHint(R.string.search_hint_long);
                } else {
                    mSearchBox.setHint(R.string.search_hint_short);
                }
                showSearchList();
            }
        });
        mSearchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSearchList();
                // Undoes the search click. The hint returns to the one onCreateView set for each
                // mode: short for dual pane, medium for single pane.
                if (!mSinglePane) {
                    showRecordingList();
                    mSearchBox.setHint(R.string.search_hint_short);
                } else {
                    mSearchBox.setHint(R.string.search_hint_medium);
                }
            }
        });
        mSearchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Each edit re-runs the search with the full text, including the empty string left
                // by hideSearchList's setText.
                mOptionsSearchList.search(editable.toString());
            }
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {};
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {};
        });
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes these four actions so the editor's default handling does
                // not run. The keyboard is hidden only in landscape, and every other action
                // returns false.
                boolean eventHandled = false;
                // these actions hide the keyboard if we're in landscape
                if (actionId == EditorInfo.IME_NULL    || // enter key
                    actionId == EditorInfo.IME_ACTION_NEXT || // next key
                    actionId == EditorInfo.IME_ACTION_GO   || // go key
                    actionId == EditorInfo.IME_ACTION_DONE) { // done key
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Utils.hideKeyboard(getActivity(), mSearchBox);
                    }
                    eventHandled = true;
                }
                return eventHandled;
            }
        });
        
        // animations
        mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Fires as the recording side slides in. Search state is cleared first, then the
            // list's collection is restored and its loaders restarted.
            public void onAnimationStart(Animation animation) {
                // bind recording list when the slide begins
                hideSearchList();
                showRecordingList();
            }
            // currently unused
            public void onAnimationEnd(Animation animation) {};
            public void onAnimationRepeat(Animation animation) {}
        });
        mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Fires as the recording side slides out, saving its position and destroying its
            // loaders.
            public void onAnimationStart(Animation animation) {
                hideRecordingList();
            }
            // currently unused
            public void onAnimationEnd(Animation animation) {};
            public void onAnimationRepeat(Animation animation) {}
        });       
    }

    @Override
    public void onInfoButtonClick() {
        mInfoBox.setVisibility(View.GONE);
        // Signed-in users dismiss the intro for good. Guests go to AuthActivity with the AUTH
        // ordinal as the request code, and the intro flag stays set, so the box returns on the
        // next resume unless onAuthComplete clears it.
        if (User.getInstance().isAuthenticated()) {
            User.getInstance().setShouldSeeHomeIntro(false);
        } else {
            AuthActivity.spawnActivityForResult(getActivity(), MainTabActivity.ActivityResult.AUTH.ordinal());
        }
    }

    @Override
    public void onMenuItemSelected(MenuList list, MenuListItem.MenuItemType type) {
        // Picking a different collection saves it with position 0 so it opens at the top; picking
        // the current one keeps its saved position. Example: while showing FAVORITES, tapping
        // ARCHIVE stores (ARCHIVE, 0). In single pane, flipping from the options side starts the
        // slide-in, which calls showRecordingList and restores that pair. In dual pane,
        // switchLists restores it directly.
        switch (type) {
            case MY_SPOOL:
                if (mRecordingList.getCollectionType() != RecordingORM.CollectionType.MY_SPOOLS) {
                    storeCollectionPreference(RecordingORM.CollectionType.MY_SPOOLS, 0);
                }
                switchLists();
                break;
            case FAVORITES:
                if (mRecordingList.getCollectionType() != RecordingORM.CollectionType.FAVORITES) {
                    storeCollectionPreference(RecordingORM.CollectionType.FAVORITES, 0);
                }
                switchLists();
                break;
            case ARCHIVE:
                if (mRecordingList.getCollectionType() != RecordingORM.CollectionType.ARCHIVE) {
                    storeCollectionPreference(RecordingORM.CollectionType.ARCHIVE, 0);
                }
                switchLists();
                break;

            // other items need no handling here
            default:
                break;
        }
    }

    @Override
    public void onAuthComplete() {
        // user opted to log in. dismiss the home intro prompt
        User.getInstance().setShouldSeeHomeIntro(false);
    }

    // helper methods
    
    protected void switchLists() {
        if (mSinglePane) {
            // use flipper, ensure animations are set properly
            if (mFlipper.getCurrentView() == mRecordingList) {
                // Leaving the recording side: its position is saved, it slides out over a
                // stationary incoming side, and the title returns to the home title.
                storeCollectionPreference(mRecordingList.getCollectionType(), mRecordingList.getListPosition());
                mFlipper.setOutAnimation(mSlideOutAnimation);
                mFlipper.setInAnimation(getActivity(), R.anim.stationary);
                mFlipper.showPrevious();
                mTitle.setText(R.string.title_home);
            } else {
                // Entering the recording side: as the animation starts, the slide-in listener
                // restores the collection, restarts the loaders and resets the title through
                // restoreCollectionPreference.
                mFlipper.setOutAnimation(getActivity(), R.anim.stationary);
                mFlipper.setInAnimation(mSlideInAnimation);
                mFlipper.showNext();
            }
        } else {
            // dual pane: reload the recording list with the stored collection
            restoreCollectionPreference();
            // Both sides stay visible in dual pane, so only the stored collection is reapplied and
            // its loader restarted; the banner loader is left as it is.
            getLoaderManager().restartLoader(RecordingList.RECORDING_LIST_LOADER, null, mRecordingList);
        }
    }

    /**
     * Writes to the User singleton rather than to fragment state, so the values outlive view
     * teardown and are what every restore reads.
     */
    protected void storeCollectionPreference(RecordingORM.CollectionType collectionType, int position) {
        User.getInstance().setLastListSelection(collectionType);
        User.getInstance().setLastListPosition(position);
    }

    protected void restoreCollectionPreference() {
        // Applies the stored collection and position to the list, then sets the title to the name
        // RecordingORM gives the list's collection.
        mRecordingList.setCollectionType(
                User.getInstance().getLastListSelection(), User.getInstance().getLastListPosition());
        int title = RecordingORM.getInstance().getNameOfCollectionType(mRecordingList.getCollectionType());
        mTitle.setText(title);
    }
    
    protected void hideRecordingList() {
        mRecordingList.setVisibility(View.GONE);
        // The position is stored before the loaders are destroyed, so the restore in
        // showRecordingList can return to it.
        storeCollectionPreference(mRecordingList.getCollectionType(), mRecordingList.getListPosition());
        getLoaderManager().destroyLoader(RecordingList.RECORDING_LIST_LOADER);
        getLoaderManager().destroyLoader(RecordingList.QUEUE_BANNER_COUNTER);
    }

    protected void showRecordingList() {
        mRecordingList.setVisibility(View.VISIBLE);
        // collection type is not preserved if search list was open, so restore
        restoreCollectionPreference();
        // Restarting rebinds the list even after hideRecordingList has destroyed these loaders.
        getLoaderManager().restartLoader(RecordingList.RECORDING_LIST_LOADER, null, mRecordingList);
        getLoaderManager().restartLoader(RecordingList.QUEUE_BANNER_COUNTER, null, mRecordingList);
    }
    
    protected void hideSearchList() {
        mSearchCancel.setVisibility(View.GONE);
        // Clearing the text fires the TextWatcher, which searches the empty string before the
        // search loader is destroyed below.
        mSearchBox.setText("");
        Utils.hideKeyboard(getActivity(), mSearchBox);
        getLoaderManager().destroyLoader(SearchList.SEARCH_LIST_LOADER);
        mOptionsSearchList.setVisibility(View.GONE);
        mTitle.setText(R.string.title_home);
    }
    
    protected void showSearchList() {
        mSearchCancel.setVisibility(View.VISIBLE);
        getLoaderManager().restartLoader(SearchList.SEARCH_LIST_LOADER, null, mOptionsSearchList);
        mTitle.setText(R.string.title_home_search);
        // Searches with whatever text the box already holds, so reopening search does not wait for
        // the next keystroke.
        mOptionsSearchList.search(mSearchBox.getText().toString());
    }
}
