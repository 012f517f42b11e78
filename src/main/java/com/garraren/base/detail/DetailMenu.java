/*
 * Bottom action bar for a recording's detail view, with a sliding area below it that holds the
 * font menu, the download menu or an empty placeholder. onFinishInflate finds the icons, builds
 * the sub-menus and wires the click handlers. Share, more and trash taps open UserRequestHandler
 * dialogs, whose choices come back through the three dialog listener interfaces and are forwarded
 * to the DetailMenuListener. Font and download taps toggle a sub-menu, and mSelectedSubMenu, kept
 * in step with icon selection by setSubMenu, tracks which one is current. setRecording must be
 * called before the share, more, trash or download-button handlers run, since they read
 * mRecording.
 */
package com.garraren.base.detail;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.dialog.OtherOptionDialog;
import com.garraren.base.dialog.ShareOptionDialog;
import com.garraren.base.dialog.TrashOptionDialog;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.SlidingLayout;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.UserPrefs;

public class DetailMenu extends LinearLayout implements OtherOptionDialog.OtherOptionsListener,
		TrashOptionDialog.TrashOptionListener, ShareOptionDialog.ShareOptionsListener {

	/**
	 * NONE means the sliding area is empty of a chosen menu. DUMMY is set only during
	 * onFinishInflate.
	 */
	public static enum SubMenuType {
		NONE,
		DUMMY,
		DOWNLOAD,
		FONT
	}
	
	public interface DetailMenuListener {
		public void onSpoolRecording(DetailMenu view);
		public void onDeleteRecording(DetailMenu view);
		public void onMoveRecording(DetailMenu view);
		public void onMakeRecordingPublic(DetailMenu view);
		public void onMakeRecordingPrivate(DetailMenu view);
	}
	
	/**
	 * Set by setRecording and read by the click handlers and dialog callbacks.
	 */
	private Recording mRecording;
	private DetailMenuListener mListener;

	private ImageView mMoreIcon;
	private ImageView mTrashIcon;
	private ImageView mShareIcon;
	private ImageView mFontIcon;
	private ImageView mDownloadIcon;
	private Button mSpoolButton;
	
	/**
	 * An empty placeholder with a height of 48 raw pixels, not dp.
	 */
	private View mDummyMenu;
	private DetailDownloadMenu mDownloadMenu;
	private DetailFontMenu mFontMenu;
	private View mMainMenu;
	private SlidingLayout mSubMenu;
	private View mDownloadButton;
	
	/**
	 * Which sub-menu is current. It becomes NONE as soon as a dismiss starts, before the slide-out
	 * animation ends.
	 */
	private SubMenuType mSelectedSubMenu;
	
	public DetailMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(DetailMenuListener listener) {
		mListener = listener;
	}

	/**
	 * Must be called after onFinishInflate, because mFontMenu is created there.
	 */
	public void setFontListener(DetailFontMenu.FontMenuListener listener) {
		mFontMenu.setListener(listener);
	}
	
	/**
	 * Feed mode keeps only the font icon and the spool button. INVISIBLE still reserves the hidden
	 * icons' space, so the bar does not reflow.
	 */
	public void showFeedOptions() {
		mFontIcon.setVisibility(View.VISIBLE);
		mDownloadIcon.setVisibility(View.INVISIBLE);
		mMoreIcon.setVisibility(View.INVISIBLE);
		mTrashIcon.setVisibility(View.INVISIBLE);
		mShareIcon.setVisibility(View.INVISIBLE);
		mSpoolButton.setVisibility(View.VISIBLE);
	}
	
	public void showListOptions() {
		mFontIcon.setVisibility(View.VISIBLE);
		mDownloadIcon.setVisibility(View.VISIBLE);
		mMoreIcon.setVisibility(View.VISIBLE);
		mTrashIcon.setVisibility(View.VISIBLE);
		mShareIcon.setVisibility(View.VISIBLE);
		mSpoolButton.setVisibility(View.INVISIBLE);
	}
	
	public void setSpoolButtonEnabled(boolean enabled) {
		mSpoolButton.setEnabled(enabled);
		mSpoolButton.setText(enabled ? R.string.button_spool : R.string.button_spooled);
	}
	
	public void setRecording(Recording recording) {
		mRecording = recording;
		
		// Progress is refreshed on every call, so calling this again with an updated recording
		// updates the download sub-menu.
		mDownloadMenu.setDownloadProgress(mRecording.getCacheStatus(), mRecording.getLocalCopyStats());
		
		// Once the recording is cached there is nothing left to start, so the download icon is
		// disabled and an open download sub-menu is closed.
		if (mRecording.getCacheStatus() == Recording.CacheStatus.CACHED) {
			mDownloadIcon.setEnabled(false);
			if (mSelectedSubMenu == SubMenuType.DOWNLOAD) {
				dismissSubMenu();
			}
			
		} else {
			mDownloadIcon.setEnabled(true);
		}
	}
	
	/**
	 * Any value other than LAYOUT_COLOR_LIGHT falls through to the dark resources.
	 */
	public void setColorMode(int whichMode) {
		if (whichMode == UserPrefs.LAYOUT_COLOR_LIGHT) {
			mMainMenu.setBackgroundResource(R.drawable.bottom_bar_light_background);
			mFontIcon.setImageResource(R.drawable.detail_menu_font);
			mDownloadIcon.setImageResource(R.drawable.detail_menu_download);
			mMoreIcon.setImageResource(R.drawable.detail_menu_more);
			mTrashIcon.setImageResource(R.drawable.detail_menu_trash);
			mShareIcon.setImageResource(R.drawable.detail_menu_share);
			
		} else {
			mMainMenu.setBackgroundResource(R.drawable.bottom_bar_dark_background);
			mFontIcon.setImageResource(R.drawable.detail_menu_dark_font);
			mDownloadIcon.setImageResource(R.drawable.detail_menu_dark_download);
			mMoreIcon.setImageResource(R.drawable.detail_menu_dark_more);
			mTrashIcon.setImageResource(R.drawable.detail_menu_dark_trash);
			mShareIcon.setImageResource(R.drawable.detail_menu_dark_share);
		}
	}
	
	public SubMenuType getSubMenuType() {
		return mSelectedSubMenu;
	}
	
	public void dismissSubMenu() {
		// The state is reset right after the slide-out starts. A second dismiss during the
		// animation therefore does nothing.
		if (mSelectedSubMenu != SubMenuType.NONE) {
			mSubMenu.slideDownOut(null);
			setSubMenu(SubMenuType.NONE, false);
		}
	}
	
	@Override
	public void onFinishInflate() {
		mMainMenu = findViewById(R.id.detail_menu_list);
		mFontIcon = (ImageView)findViewById(R.id.detail_menu_font_icon);
		mDownloadIcon = (ImageView)findViewById(R.id.detail_menu_download_icon);
		mMoreIcon = (ImageView)findViewById(R.id.detail_menu_more_icon);
		mTrashIcon = (ImageView)findViewById(R.id.detail_menu_trash_icon);
		mShareIcon = (ImageView)findViewById(R.id.detail_menu_share_icon);
		mSpoolButton = (Button)findViewById(R.id.detail_menu_spool);
		
		mDummyMenu = new FrameLayout(getContext());
		mDummyMenu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 48));
		
		// The layout is inflated with this view supplying layout params but not attached. The
		// SlidingLayout hosts the view later through setMainView.
		mFontMenu = (DetailFontMenu)LayoutInflater.from(getContext()).inflate(R.layout.detail_font_menu, this, false);
		mDownloadMenu = (DetailDownloadMenu)LayoutInflater.from(getContext()).inflate(R.layout.detail_download_menu, this, false);
		// Used when the system setting is missing: 127/255 ≈ 0.498, which setBrightness turns into
		// slider progress 107.
		int currBrightness = 127;
		try {
			currBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			SpoolApp.printStackTrace(e);
		}
		mFontMenu.setBrightness(currBrightness / 255F);
		
		
		mDownloadButton = mDownloadMenu.findViewById(R.id.download_menu_start_stop);
		
		mSubMenu = (SlidingLayout)findViewById(R.id.detail_sub_menu);
		mSubMenu.initialize(1.0F, 0.0F, 200, 200);
		mSelectedSubMenu = SubMenuType.NONE;
		
		setupListeners();
		
		// Loads the placeholder into the sliding area and then dismisses it, so the menu starts
		// with something in that area and mSelectedSubMenu back at NONE.
		setSubMenu(SubMenuType.DUMMY, true);
		dismissSubMenu();
	}
	
	private void setupListeners() {
		View.OnClickListener fontListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the icon of the open sub-menu closes it, and tapping it otherwise opens
				// or switches to the font menu.
				if(mSelectedSubMenu != SubMenuType.FONT) {
					showSubMenu(SubMenuType.FONT);
				} else {
					dismissSubMenu();
				}
			}
		};
		mFontIcon.setOnClickListener(fontListener);
		
		View.OnClickListener downloadListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectedSubMenu != SubMenuType.DOWNLOAD) {
					showSubMenu(SubMenuType.DOWNLOAD);
				} else {
					dismissSubMenu();
				}
			}
		};
		mDownloadIcon.setOnClickListener(downloadListener);
		
		View.OnClickListener shareListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing this as the callback routes the dialog's choice back to
				// onShareWithFollowers or onShareWithAnotherApp.
				UserRequestHandler.getInstance().showShareOptions(getContext(), mRecording, DetailMenu.this);
			}
		};
		mShareIcon.setOnClickListener(shareListener);
		
		View.OnClickListener moreListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserRequestHandler.getInstance().showMoreOptions(getContext(), mRecording, DetailMenu.this);
			}
		};
		mMoreIcon.setOnClickListener(moreListener);
		
		View.OnClickListener trashListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserRequestHandler.getInstance().showTrashOptions(getContext(), mRecording, DetailMenu.this);
			}
		};
		mTrashIcon.setOnClickListener(trashListener);
		
		mDownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A queued or caching download is cancelled, and any other uncached status starts
				// a user-requested download. When the recording is already cached, the tap does
				// nothing and the sub-menu stays open.
				if (mRecording.getCacheStatus() == Recording.CacheStatus.QUEUED
							|| mRecording.getCacheStatus() == Recording.CacheStatus.CACHING) {
					
					UserRequestHandler.getInstance().cancelDownload(mRecording.getUuid());
					dismissSubMenu();
							
				} else if (mRecording.getCacheStatus() != Recording.CacheStatus.CACHED) {
					UserRequestHandler.getInstance().download(mRecording.getUuid(), DownloadRequest.RequestType.USER_REQUEST);
					dismissSubMenu();
				}
			}
		});
		
		mSpoolButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSpoolRecording(DetailMenu.this);
				}
			}
		});
	}
	
	@Override
	public void onOtherOptionSelected(OtherOptionDialog.OtherOption option) {
		// All three move targets go to the same onMoveRecording callback, and which target was
		// picked is not passed on. Any other option, apart from MOVE_TO_PRIVATE, is ignored.
		switch (option) {
			case MOVE_TO_SPOOLS:
			case MOVE_TO_FAVORITES:
			case MOVE_TO_ARCHIVE:
				if (mListener != null) {
					mListener.onMoveRecording(DetailMenu.this);
				}
				break;
				
			case MOVE_TO_PRIVATE:
				if (mListener != null) {
					mListener.onMakeRecordingPrivate(DetailMenu.this);
				}
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onTrashOptionSelected(TrashOptionDialog.TrashOption option) {
		// Every trash option leads to onDeleteRecording, and the option itself is not inspected.
		if (mListener != null) {
			mListener.onDeleteRecording(DetailMenu.this);
		}
	}
	
	@Override
	public void onShareWithFollowers() {
		if (mListener != null) {
			mListener.onMakeRecordingPublic(DetailMenu.this);
		}
	}
	
	@Override
	public void onShareWithAnotherApp() {}
	
	/**
	 * There are three cases. With nothing open, the menu is set and slides in. With a different
	 * menu open, that menu slides out and SwitchSubMenuListener brings the new one in when the
	 * animation ends. With the same menu already open, nothing happens.
	 */
	private void showSubMenu(SubMenuType whichMenu) {
		if (mSelectedSubMenu == SubMenuType.NONE) {
			setSubMenu(whichMenu, false);
			
			mSubMenu.slideUpIn(null);
			
		} else if (mSelectedSubMenu != whichMenu) {
			mSubMenu.slideDownOut(new SwitchSubMenuListener(whichMenu));
		}
	}
	
	/**
	 * All three icon selections are cleared first, so only the icon of the chosen menu ends up
	 * selected. NONE and DUMMY leave none selected, and NONE also leaves the sliding area's view
	 * unchanged.
	 */
	private void setSubMenu(SubMenuType whichType, boolean show) {
		mFontIcon.setSelected(false);
		mDownloadIcon.setSelected(false);
		mShareIcon.setSelected(false);
		
		switch (whichType) {
			case DUMMY:
				mSubMenu.setMainView(mDummyMenu, show);
				break;
				
			case DOWNLOAD:
				mSubMenu.setMainView(mDownloadMenu, show);
				mDownloadIcon.setSelected(true);
				break;
				
			case FONT:
				mSubMenu.setMainView(mFontMenu, show);
				mFontIcon.setSelected(true);
				break;
				
			default:
				break;
		}
		
		mSelectedSubMenu = whichType;
	}
	
	/**
	 * Finishes a switch between two sub-menus once the old one has slid out.
	 */
	private class SwitchSubMenuListener implements Animation.AnimationListener {

		protected SubMenuType mType;
		
		public SwitchSubMenuListener(SubMenuType type) {
			mType = type;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mSubMenu.setSliding(false);
			// The state is reset to NONE first so that showSubMenu takes its slide-in branch
			// instead of starting another slide-out.
			setSubMenu(SubMenuType.NONE, false);
			showSubMenu(mType);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationStart(Animation animation) {
			mSubMenu.setSliding(true);
		}
	}
}
