/*
 * Hosts three tab fragments (feed, home, profile) added in setupTabs. spawnActivity passes a
 * TabType ordinal as an extra, and onCreate either clamps that ordinal to the tab count or
 * restores the index saved by onSaveInstanceState. For an authenticated user, creation also starts
 * the server syncs. Each resume clears notifications and shows or hides an update banner, whose
 * click opens an update page chosen by the app's market. The class also supplies a cursor loader
 * for memos newer than the user's last-seen time, and passes an AUTH activity result to the
 * current fragment when that fragment implements the auth listener.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.maintab.FeedFragment;
import com.garraren.base.maintab.HomeFragment;
import com.garraren.base.maintab.ProfileFragment;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.CoreApp;
import com.garraren.core.model.Memo;
import com.garraren.core.model.User;
import com.garraren.core.notifier.Notifier;
import com.garraren.core.orm.DataProvider;
import com.garraren.core.util.Utils;

import net.hockeyapp.android.CheckUpdateTask;
import net.hockeyapp.android.VersionCache;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Landing container activity for a tabbed-group of screens:
 * <p/>
 * FeedFragment
 * HomeFragment
 * ProfileFragment
 */
public class MainTabActivity extends SpoolTabActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    ///////////////
    // Constants //
    ///////////////

    private static final String TAG = MainTabActivity.class.getSimpleName();

    /**
     * Intent extra key holding a TabType ordinal; onCreate reads it with HOME as the default.
     */
    public static final String EXTRAS_WHICH_TAB = "whichTab";
    public static final int MEMO_HIGHLIGHT_LOADER = 1;

    ///////////
    // Enums //
    ///////////

    public enum TabType {FEED, HOME, MEMOS, PROFILE}
    /**
     * Request codes handled in onActivityResult must be ordinals of this enum, because that method
     * indexes values() with them; AUTH is 0.
     */
    public enum ActivityResult {AUTH}

    ////////////////////
    // Public Methods //
    ////////////////////

    public static void spawnActivity(Context context, TabType whichTab) {
        Intent intent = new Intent(context, MainTabActivity.class);
        // If an instance already exists, it is brought forward instead of a new one being created,
        // and in that case onCreate does not run again to apply the extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The ordinal is used as the tab index, so FEED (0) and HOME (1) rely on the order in
        // setupTabs; MEMOS (2) and PROFILE (3) both open the last tab, the profile.
        intent.putExtra(EXTRAS_WHICH_TAB, whichTab.ordinal());
        context.startActivity(intent);
    }


    ////////////////////////////
    // Overridden Superclass  //
    // (SpoolTabActivity) Methods //
    ////////////////////////////


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Override to save current tab selection
        outState.putInt("tabSelection", mTabHost.getCurrentTab());
        // The key must match the one onCreate reads back from the saved state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast gives access to the app-specific sync and market methods. The foreground flag
        // set below is cleared again in onDestroy.
        SpoolApp app = (SpoolApp) SpoolApp.getInstance();

        // Set context to in foreground
        app.setInForeground(true);

        // Set current tab
        int tabSelection;
        // Saved state takes priority over the intent extra, so a restored activity keeps the tab
        // the user was on.
        if (savedInstanceState != null) {
            // Restored from instance
            tabSelection = savedInstanceState.getInt("tabSelection");
        } else {
            // Use the requested tab; otherwise go to home. PROFILE's ordinal is past the last tab.
            tabSelection = Math.min(getIntent().getIntExtra(EXTRAS_WHICH_TAB, TabType.HOME.ordinal()),
                    mTabHost.getTabWidget().getTabCount() - 1);
        }
        // With no extra the default is HOME, ordinal 1, and min(1, 2) = 1 selects the home tab.
        mTabHost.setCurrentTab(tabSelection);
        mTabHost.setCurrentTab(tabSelection);

        // Sync all with server
        if (User.getInstance().isAuthenticated()) {
            // These six sync and refresh calls are made only for an authenticated user.
            app.syncList();
            app.syncMemos();
            app.checkUserSettings();
            app.sendDeviceSettings();
            app.refreshContacts();
            app.upgradeRecordings();
        }

        // Check for update if designed for a market that uses HockeyApp
        if (app.isMarketHockey()) {
            // Builds for other markets skip this check.
            app.checkForHockeyUpdate();
        }

    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        // The layout must contain update_banner, because the lookup result below is used without a
        // null check.
        setContentView(R.layout.main_tab_container);

        // Set view for update banner
        mUpdateBanner = findViewById(R.id.update_banner);
        mUpdateBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUpdateIntent();
            }
        });
    }

    /**
     * Tab indices follow the order of the addTab calls: FEED 0, HOME 1, PROFILE 2. The enum name
     * is each tab's tag, which onBackPressed uses to find the home fragment.
     */
    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        // Override this with appropriate tabs
        addTab(
                TabType.FEED.toString(),
                FeedFragment.class.getName(),
                R.layout.main_tab_item_left,
                R.id.tab_icon,
                R.drawable.tab_icon_feed,
                null);
        addTab(
                TabType.HOME.toString(),
                HomeFragment.class.getName(),
                R.layout.main_tab_item_middle,
                R.id.tab_icon,
                R.drawable.tab_icon_spool,
                null);
        addTab(
                TabType.PROFILE.toString(),
                ProfileFragment.class.getName(),
                R.layout.main_tab_item_right,
                R.id.tab_icon,
                R.drawable.tab_icon_profile,
                null);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the front, so notifications are cleared and the update checks
        // repeat each time.
        super.onResume();

        // Clear all notifications
        Notifier.getInstance().hideNotifications();

        // Post alert dialog to user if update is needed
        ((SpoolApp) SpoolApp.getInstance()).postSystemUpdate(this);

        // Check whether should show the update banner
        checkToShowUpdateBanner();
    }

    @Override
    public void onDestroy() {
        // Clears the foreground flag set in onCreate and flushes metrics.
        super.onDestroy();
        SpoolApp.getInstance().setInForeground(false);
        SpoolApp.getInstance().getMetricsObject().flush();
    }

    @Override
    public void onBackPressed() {
        // Only the home tab (index 1) gets first chance at the back press. If its fragment returns
        // true the activity stays; otherwise the superclass handles back.
        boolean backPressHandled = false;
        if (mTabHost.getCurrentTab() == TabType.HOME.ordinal()) {
            // The cast relies on setupTabs registering HomeFragment under the HOME tag.
            HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TabType.HOME.toString());
            backPressHandled = home.onBackPressed();
        }

        if (!backPressHandled) {
            super.onBackPressed();
        }
    }


    ///////////////////////////////////
    // Overridden Superclass Methods //
    ///////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the shared app menu; returning true lets it be shown.
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }

    @Override
    public void onTabChanged(String tabId) {

        super.onTabChanged(tabId);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Starts as true so the two items handled here report the event as consumed; any other
        // item takes the superclass onOptionsItemSelected result.
        boolean handled = true;

        if (item.getItemId() == R.id.app_menu_report_issue) {
            // Launch email intent to support if user wants to report an issue
            Intent reportIssueIntent = Utils.getEmailIntent(
                    this, "support@app-support.example", "",
                    "Feedback on Spool for Android - reported by: " + User.getInstance().getEmail(), "");
            startActivity(reportIssueIntent);

        } else if (item.getItemId() == R.id.app_menu_settings) {
            // Launch settings activity if user wants to modify the app settings
            if (!User.getInstance().isAuthenticated()) {
                // Settings need an authenticated user; anyone else is offered the login dialog
                // instead.
                UserRequestHandler.getInstance().showGoToLoginDialog(this);
            } else {
                SettingsActivity.spawnActivity(this, SettingsActivity.SettingsType.CACHE);
            }

        } else {
            // Handle the event otherwise
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must be a valid ActivityResult ordinal for the lookup below; code 0
        // selects AUTH.
        super.onActivityResult(requestCode, resultCode, data);

        // Retrieve the enum
        final ActivityResult activityResult = ActivityResult.values()[requestCode];

        // Handle auth activity result
        switch (activityResult) {
            case AUTH:
                // Only a RESULT_OK auth result is forwarded, and only if the current tab's
                // fragment implements AuthActivityListener; other results are ignored.
                if (resultCode == RESULT_OK) {
                    // Call the listener if fragment implements it
                    if (mCurrTabInfo.mFragment instanceof AuthActivity.AuthActivityListener) {
                        ((AuthActivity.AuthActivityListener) mCurrTabInfo.mFragment).onAuthComplete();
                    }
                }
                break;
        }
    }


    public void setHighlight(TabType whichTab, boolean apply) {
    }


    /////////////
    // Members //
    /////////////
    protected View mUpdateBanner;

    private void checkToShowUpdateBanner() {
        // The banner shows when the running version number is below the latest one stored for the
        // user, e.g. 41 < 42 shows it and 42 < 42 hides it.
        boolean shouldShowBanner =
                (SpoolApp.getInstance().getAppVersionNumber() <
                        User.getInstance().getLatestVersionUpdate());

        mUpdateBanner.setVisibility((shouldShowBanner) ? View.VISIBLE : View.GONE);
    }

    private void launchUpdateIntent() {
        // Markets are checked in the order Android, Amazon, HockeyApp. If none matches, or the
        // cached version info is not a valid JSON array, launchIntent stays null and nothing is
        // started.
        Intent launchIntent = null;
        if (SpoolApp.getInstance().isMarketAndroid()) {
            launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + SpoolApp.getInstance().getPackageName()));

        } else if (SpoolApp.getInstance().isMarketAmazon()) {
            launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" +
                            SpoolApp.getInstance().getPackageName()));

        } else if (SpoolApp.getInstance().isMarketHockey()) {
            try {
                // Builds the intent from the version info held in the HockeyApp VersionCache.
                launchIntent = CheckUpdateTask.getUpdateIntent(this,
                        "https://rink.hockeyapp.net/", SpoolApp.HOCKEY_APP_ID,
                        new JSONArray(VersionCache.getVersionInfo(CoreApp.getInstance())));
            } catch (JSONException e) {
                SpoolApp.printStackTrace(e);
            }
        }

        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    // LoaderCallback Implementation
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Any unknown loader id returns null.
        CursorLoader loader = null;

        switch (loaderId) {
            //LOAD: new memos last time this user has seen them
            case MEMO_HIGHLIGHT_LOADER:
                String[] memoProjection = new String[] {"_id", "created_at"};
                String memoSelection = "created_at>?";
                String[] memoSelectionArgs = new String[] {
                        "" + User.getInstance().getMemoLastSeenAt()};
                // Newest first, so onLoadFinished only needs the first row. For a last-seen time
                // of 1000, only memos with created_at above 1000 are returned.
                String memoOrderBy = "created_at DESC";
                loader = new CursorLoader(
                        this, DataProvider.MEMO_URI, memoProjection, memoSelection,
                        memoSelectionArgs, memoOrderBy);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {

            // LOAD: new memos last time this user has seen them
            case MEMO_HIGHLIGHT_LOADER:
                // An empty cursor means no newer memos, and the highlight is left unchanged.
                if (cursor.moveToFirst()) {
                    final Memo latestMemo = new Memo(cursor);
                    final long latestNotification = latestMemo.getCreatedAt();
                    // Compares against the same last-seen time the query used as its selection
                    // argument.
                    setHighlight(TabType.MEMOS, latestNotification > User.getInstance().getMemoLastSeenAt());
                }
                break;
            default:
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
}
