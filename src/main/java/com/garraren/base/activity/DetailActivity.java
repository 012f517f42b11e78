package com.garraren.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.detail.DetailFontMenu;
import com.garraren.base.detail.DetailMenu;
import com.garraren.base.detail.DetailSourceMenu;
import com.garraren.base.detail.DetailWebView;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.base.dialog.SendLinkOptionDialog;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.SlidingLayout;
import com.garraren.base.view.SpoolToast;
import com.garraren.core.metrics.MetricLog;
import com.garraren.core.model.Feed;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingContent;
import com.garraren.core.model.RecordingContentPDF;
import com.garraren.core.model.RecordingContentVideo;
import com.garraren.core.model.User;
import com.garraren.core.orm.DataProvider;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.orm.UserPrefs;
import com.garraren.core.util.Exceptions;
import com.garraren.core.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one recording, built either from the database by UUID or in memory from a feed JSON
 * object. A database version of -1 marks a feed item throughout: such recordings get no loader, no
 * progress or read updates, and no saving of PDF or video results.
 */
public class DetailActivity extends SpoolActivity
		implements LoaderManager.LoaderCallbacks<Cursor>,
					DetailWebView.DetailWebViewListener, DetailFontMenu.FontMenuListener,
					DetailMenu.DetailMenuListener, DetailSourceMenu.DetailSourceMenuListener {
	
	// Activity related tags and constants
    private static final String TAG = "Spool" + DetailActivity.class.getSimpleName();
	public static final String EXTRAS_RECORDING_UUID = "uuid";
	public static final String EXTRAS_RECORDING_JSON = "json";
    /**
     * Request codes are the ordinals of these constants, and onActivityResult maps a code back
     * through values(). Reordering the constants changes the codes, and any request code must be a
     * valid ordinal here.
     */
    private enum ActivityResult { PDF_VIEWED, VIDEO_VIEWED }
	
	// Loader IDs
	private static final int RECORDING_LOADER = 1;
	
	// GUI members
	private DetailWebView mWebView;
	private View mLoadingContainer;
	private SlidingLayout mSourcePanel;
	private DetailMenu mMenu;
	
	// Other members
	private Recording mRecording;
	
	public static void spawnActivity(Context context, JSONObject recordingJson) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra(EXTRAS_RECORDING_JSON,recordingJson.toString());
		context.startActivity(intent);
	}
	
	public static void spawnActivity(Context context, String recordingUuid) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra(EXTRAS_RECORDING_UUID, recordingUuid);
		context.startActivity(intent);
	}

    /**
     * When buildRecording finds nothing, mRecording stays null and no listeners or loader are set
     * up. onPause, onActivityResult and the menu callbacks check for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Call super
        super.onCreate(savedInstanceState);
		
		// Load layout
        setContentView(R.layout.detail);
		
		// Instantiate in-layout references
		mWebView = (DetailWebView) findViewById(R.id.detail_html);
        mLoadingContainer = findViewById(R.id.detail_loading_container);
		mSourcePanel = (SlidingLayout) findViewById(R.id.detail_contributor_menu);
		mMenu = (DetailMenu) findViewById(R.id.detail_menu);
		
		// Build recording if possible (this is how we get it into the activity!)
		if ((mRecording = buildRecording()) != null)
			loadRecording();
	}
	
	protected void onResume() {
		// Call super
		super.onResume();
		
		// Update member layouts
		updateSourcePanel();
		updateMenu();
	}
	
	/**
	 * The UUID extra is checked first, so it wins when both extras are present. Returns null when
	 * neither is present. A JSON parse failure is rethrown unchecked rather than returning null.
	 */
	private Recording buildRecording() {
		// Prepare local variables
		Recording recording = null;
		Intent intent = getIntent();
		
		// Check cases in order until the recording is found
		if (intent.hasExtra(EXTRAS_RECORDING_UUID)) {
			// Pull a recording by the specified UUID from the database
			String recordingUuid = getIntent().getStringExtra(EXTRAS_RECORDING_UUID);
			recording = RecordingORM.getInstance().loadRecording(recordingUuid);
			
			// Let the recording know to check for a local copy
			recording.checkLocalCopy();
			
		} else if (intent.hasExtra(EXTRAS_RECORDING_JSON)) {
			// Build a recording in memory with the JSON we've passed in
			String json = intent.getStringExtra(EXTRAS_RECORDING_JSON);
			try {
				recording = new Recording(new JSONObject(json));
			} catch (JSONException e) {
				throw Exceptions.convert(e);
			}
		}
		
		return recording;
	}
	
	/**
	 * Listeners are set before the web view loads, so load callbacks reach this activity. The
	 * cursor loader is started only for database recordings; a feed item keeps the in-memory copy
	 * it was built with.
	 */
	private void loadRecording() {
		// Set the listeners and initialize data on member objects
		mWebView.setListener(this);
		mSourcePanel.initialize(1,0,200,200);
		mMenu.setListener(this);
		mMenu.setFontListener(this);
		
		// Load the recording into the webview
		mWebView.loadRecording(mRecording);
		
		// Register callback to get updates from database
		if (mRecording.getDbVersion() != Recording.NOT_IN_DB) {
			getSupportLoaderManager().initLoader(RECORDING_LOADER, null, this);
			MetricLog.logEvent("recording:opened", "uuid", mRecording.getUuid());
		} else
			MetricLog.logEvent("feed:item:opened", "uuid", mRecording.getUuid());
		
		// Display loading views
		showLoadingContainer();
	}
	
	private void showLoadingContainer() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        if (User.getInstance().getLayoutColorPreference() == UserPrefs.LAYOUT_COLOR_LIGHT) {
        	mLoadingContainer.setBackgroundResource(R.color.light_gray);
        	findViewById(R.id.detail_loading_progress_light).setVisibility(View.VISIBLE);
        }
        else {
        	mLoadingContainer.setBackgroundResource(R.color.dark_gray);
        	findViewById(R.id.detail_loading_progress_dark).setVisibility(View.VISIBLE);
        }
        if (mRecording.getCacheStatus() != Recording.CacheStatus.CACHED) {
        	TextView loadingText = (TextView) findViewById(R.id.detail_loading_text);
        		loadingText.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * The panel's main view is inflated only once and then reused. It is hydrated on every call,
	 * because the loader or an enqueue may have replaced or changed mRecording since.
	 */
	private void updateSourcePanel() {
		boolean showFeedOptions = DetailSourceMenu.shouldShowMenu(mRecording);
		if ( showFeedOptions ) {
			// Inflate the contributor menu the first time it's needed
			View view = mSourcePanel.getMainView();
			if (view == null) {
				view = LayoutInflater.from(this).inflate(R.layout.detail_source_menu, mSourcePanel, false);
				mSourcePanel.setMainView(view, true);
			}
			
			// Hydrate the main view (could be new or existing between config changes)
			DetailSourceMenu sourceMenu = (DetailSourceMenu) view;
			sourceMenu.setListener(this);
			sourceMenu.hydrate(mRecording);
			
			// Show the contributor menu
			mSourcePanel.setShowing(true);
		} else
			// Hide the contributor menu
			mSourcePanel.setShowing(false);
	}
	
	private void updateMenu() {
		if (mRecording.getDbVersion() == Recording.NOT_IN_DB) {
			// This recording came from the feed
			mMenu.showFeedOptions();
			mMenu.setSpoolButtonEnabled(!mRecording.isSpooledFromFeed());
			
		} else {
			// This recording came from your list
			mMenu.showListOptions();
			mMenu.setRecording(mRecording);
		}
		
		// Set the color mode on the menu
		mMenu.setColorMode(User.getInstance().getLayoutColorPreference());
	}
	
    /**
     * Feed items (version -1) and activities with no recording return early. The scroll percent is
     * rounded to a whole number before it is sent.
     */
    @Override
    public void onPause() {
    	// Call super
    	super.onPause();
    	
    	// Check to avoid case where recording hasn't loaded
    	if ((mRecording == null) || (mRecording.getDbVersion() == Recording.NOT_IN_DB))
    		return;
    	
    	// Update the backend about the scroll position
        UserRequestHandler.getInstance().saveRecordingProgress(
        		mRecording.getUuid(),
        		Math.round(mWebView.getScrollPercent())
        	);
        
        // Mark the recording as read
        UserRequestHandler.getInstance().markRead(mRecording.getUuid());
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Call super
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mRecording == null)
			return;
		
		// requestCode is looked up as an ordinal of ActivityResult, so only codes sent as
		// ActivityResult.X.ordinal() may reach this switch.
		switch(ActivityResult.values()[requestCode]) {
		case PDF_VIEWED:
            if ((resultCode == Activity.RESULT_OK) && (mRecording.getDbVersion() != Recording.NOT_IN_DB)) {
            	// Get reference to changed pdf and selection index from extras
            	String contentId = data.getStringExtra("contentId");
            	// Defaults to page 0 when the viewer returns no index.
            	int selectionIndex = data.getIntExtra("selectionIndex", 0);
            	
            	// Update the last page viewed
            	((RecordingContentPDF) mRecording.getContent(contentId)).setLastPageViewed(selectionIndex);
            	
            	// Let the recording know to check for a local copy
        		mRecording.checkLocalCopy();
            	
            	// Save the recording (we don't save to server until we leave)
            	RecordingORM.getInstance().saveRecording(mRecording);
            }
			break;
		case VIDEO_VIEWED:
            if ((resultCode == Activity.RESULT_OK) && (mRecording.getDbVersion() != Recording.NOT_IN_DB)) {
            	// Get reference to changed video and playhead position from extras
            	String videoId = data.getStringExtra("videoId");
            	int playhead = data.getIntExtra("playhead", 0);
            	
            	// Update the playhead position
            	((RecordingContentVideo) mRecording.getContent(videoId)).setPlayheadPosition(playhead);
            	
            	// Let the recording know to check for a local copy
        		mRecording.checkLocalCopy();
            	
            	// Save the recording to the database
            	RecordingORM.getInstance().saveRecording(mRecording);
            }
			break;
		default:
			// If we don't know what activity this is for, do nothing
		}
	}

    // Setup optionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only once a recording exists. Returning true either way still lets
        // the (possibly empty) menu be shown.
        if (mRecording != null) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.app_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Report-issue is handled only when a recording exists. Otherwise that item falls through
    	// to the superclass like any unknown item.
    	boolean handled = true;
    	
    	// Generate an appropriate email if we've clicked the report issue button
        if ((mRecording != null) && (item.getItemId() == R.id.app_menu_report_issue)) {
        	Intent emailIntent = Utils.getEmailIntent(this, "feedback@app.example", "",
        			"Feedback on Spool for Android - reported by: " + User.getInstance().getEmail(),
					"<html><br/><br/><br/>In reference to: " +
							mRecording.getUuid() + "<br/>" +
							mRecording.getSourceUrl() + "</html>");
        	startActivity(emailIntent);
        }
        
        else if (item.getItemId() == R.id.app_menu_settings)
			SettingsActivity.spawnActivity(this, SettingsActivity.SettingsType.CACHE);

        // Otherwise, handle seperate item
        else
        	handled = super.onOptionsItemSelected(item);

        return handled;
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open submenu of a visible menu, and only then leaves the activity.
    	if ((mMenu.getVisibility() == View.VISIBLE) && (mMenu.getSubMenuType() != DetailMenu.SubMenuType.NONE))
    		mMenu.dismissSubMenu();
    	else
    		super.onBackPressed();
    }

	// Load recording from database
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The UUID is passed as a bound argument, so it is never spliced into the SQL text.
        String selection = "uuid=?";
        String[] selectionArgs = { mRecording.getUuid() };
        return new CursorLoader(this, DataProvider.RECORDING_URI,
                null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor leaves the current recording in place. Otherwise the recording is
		// rebuilt from the row, and the panel and menu are refreshed because their state depends
		// on it.
		if (cursor.moveToFirst()) {
			// Replace the existing recording with the updated recording
			mRecording = new Recording(cursor);
			
			// Update GUI elements (had to load recording first)
			updateSourcePanel();
			updateMenu();
		}
	}
    
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public void onLoadFinished(DetailWebView wv) {
		if (mLoadingContainer.getVisibility() == View.VISIBLE)
			mLoadingContainer.setVisibility(View.GONE);
	}
	
	// When we get a long link click intent
	@Override
	public void onLongClickLink(DetailWebView wv, String url) {
		if (url.startsWith("mailto:"))
			Utils.handleMailToUrl(this, url);
		else
			new SendLinkOptionDialog(this, url).show(); // Show the link options dialog
	}

	// When we get a click event from a spool link
	@Override
	public void onClickSpoolLink(DetailWebView wv, String url) {
		// String.replace removes every occurrence of "link/" or "content/", not just the leading
		// one. For example "link/a.com/link/b" becomes "a.com/b".
		if (url.startsWith("link")) {
			// Open URL in new activity
            BrowserActivity.spawnActivity(this, url.replace("link/", ""));
		} else if (url.startsWith("content")) {
			// Open content (embed, image, video, pdf) in a fullscreen viewer
			String contentId = url.replace("content/", "");
			RecordingContent rc = mRecording.getContent(contentId);
			switch (rc.getType()) {
			case EMBED:
				ViewEmbedActivity.spawnActivity(this, mRecording.getContent(contentId).getPermalink());
				break;

			// selectionIndex is the clicked image's position among the recording's images. For
			// example, clicking the third of five images gives 2; the index stays 0 if the ID is
			// not found.
			case IMAGE:
				// Reveal screen
				ArrayList<RecordingContent> images = mRecording.getImages();
				ArrayList<String> remoteLocations = new ArrayList<String>();
				RecordingContent image;
				int selectionIndex = 0;
				for (int i=0; i < images.size(); i++) {
					image = images.get(i);
					remoteLocations.add(image.getRemoteLocation());
					if (image.getId().equals(contentId)) selectionIndex = i;
				}
				// The last argument is true only for database recordings.
				ViewImageSetActivity.spawnActivity(this, mRecording.getUuid(), contentId, remoteLocations, selectionIndex, mRecording.getDbVersion() != Recording.NOT_IN_DB);
				MetricLog.logEvent("recording:image:viewed", new String [] {"uuid",
					"contentId"}, new String[] {mRecording.getUuid(),contentId});
				break;

			// Exactly one of remoteUri or localFilePath is non-null, depending on whether the
			// video is already downloaded.
			case VIDEO:
				// Reveal screen
                String remoteUri = null;
                String localFilePath = null;
                RecordingContentVideo video = (RecordingContentVideo) mRecording.getContent(contentId);
                
                // Let the recording know to check for a local copy
                video.checkLocalCopy();
                
                // Get the URI or local file path
                if (!video.isDownloaded())
                    remoteUri = video.getRemoteLocation();
                else
                    localFilePath = video.getLocalFilePath();
                
                // Spawn the view video activity with the appropriate arguments
				ViewVideoActivity.spawnActivityForResult(this, mRecording.getUuid(), contentId, video.getPlayheadPosition(), remoteUri, localFilePath, ActivityResult.VIDEO_VIEWED.ordinal());
				MetricLog.logEvent("recording:video:play", new String [] {"uuid",
					"contentId"}, new String[] {mRecording.getUuid(),contentId});
				break;

			// A PDF opens only once downloaded, and then resumes at its last viewed page.
			// Otherwise a toast asks for the download.
			case PDF:
                RecordingContentPDF pdf = (RecordingContentPDF) mRecording.getContent(contentId);
                if (pdf.isDownloaded()) {
                    // Reveal the pages with ViewImageSetActivity
                    ViewImageSetActivity.spawnActivityForResult(
                            this,
                            mRecording.getUuid(),
                            contentId,
                            pdf.getRemoteLocationsForPages(),
                            pdf.getLastPageViewed(),
                            true,
                            ActivityResult.PDF_VIEWED.ordinal());
                    MetricLog.logEvent("recording:pdf:viewed", new String[]{"uuid",
                            "contentId"}, new String[]{mRecording.getUuid(), contentId});

                } else
                    SpoolToast.postToast(DetailActivity.this,R.string.toast_download_needed_to_view,Toast.LENGTH_LONG);
				break;

            default:
                break;
            }
		}
	}

	@Override
	public void onBrightnessChanged(float value) {
		// Change the actual display brightness
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (value*255));
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = value;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onFontSizeChanged(boolean up) {
		// Size is kept within 0..5. Pressing up at 5 or down at 0 leaves it unchanged, and %6
		// never alters a value in that range.
		int size = User.getInstance().getLayoutSizePreference();
		if ( up && (size < 5))
			size = (size+1)%6;
		else if ((!up) && (size > 0))
			size = (size-1)%6;
		User.getInstance().setLayoutSizePreference(size);
		mWebView.updateLayoutStyle();
	}
	
	@Override
	public void onFontColorChanged(int colorMode) {
		// Set the color mode on the menu
		User.getInstance().setLayoutColorPreference(colorMode);
		mMenu.setColorMode(colorMode);
		mWebView.updateLayoutStyle();
	}
	
	@Override
	public void onMakeRecordingPublic(DetailSourceMenu sm) {
		UserRequestHandler.getInstance().showShareDialog(this, mRecording.getUuid(), null);
	}

	@Override
	public void onMakeRecordingPublic(DetailMenu drm) {
		UserRequestHandler.getInstance().showShareDialog(this, mRecording.getUuid(), null);
	}

	@Override
	public void onMakeRecordingPrivate(DetailMenu drm) {
	}

	/**
	 * The recording leaves the current view, so the activity closes.
	 */
	@Override
	public void onMoveRecording(DetailMenu drm) {
		finish();
	}

	@Override
	public void onDeleteRecording(DetailMenu drm) {
		finish();
	}

	@Override
	public void onSpoolRecording(DetailMenu drm) {
		// On enqueue, the feed entry and the in-memory recording are both marked spooled, then the
		// panel and menu are refreshed so the spool button is disabled.
		UserRequestHandler.getInstance().showEnqueueDialog(this, mRecording.getUuid(), mRecording.getSourceUrl(), new EnqueueDialog.EnqueueDialogListener() {
			@Override
			public void onEnqueue(EnqueueDialog dialog) {
				Feed.getInstance().setSpooled(mRecording.getUuid(), true);
				mRecording.setSpooledFromFeed(true);
				updateSourcePanel();
				updateMenu();
			}
			@Override
			public void onCancel(EnqueueDialog dialog) {}
		});
		
	}

    @Override
    public void onVerticalScroll(DetailWebView webView, int oldVerticalScroll, int newVerticalScroll) {
        // Any exception from sliding is logged and swallowed, so scroll callbacks never propagate
        // a failure.
        try {
            if (DetailSourceMenu.shouldShowMenu(mRecording)) {
                // The gap between 4 and 8 leaves the panel as it is. Small scroll jitter near the
                // top therefore does not make it slide in and out repeatedly.
                if (newVerticalScroll < 4)
                    mSourcePanel.slideDownIn(null);
                else if (newVerticalScroll > 8)
                    mSourcePanel.slideUpOut(null);
            }
        } catch (Exception e) {
            SpoolApp.printStackTrace(e);
        }
    }

    @Override
    public void onVerticalScrollToTop(DetailWebView webView) {
        try {
            if (DetailSourceMenu.shouldShowMenu(mRecording))
                mSourcePanel.slideDownIn(null);
        } catch (Exception e) {
            SpoolApp.printStackTrace(e);
        }
    }
}
