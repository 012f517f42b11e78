/*
 * Shows a swipeable tutorial with one page per TutorialType, in declaration order. The adapter
 * fills recycled page views through a holder, and each page's button reports its type to
 * onTutorialButtonClicked, which sends a reminder email, adds a contact, or opens the accounts
 * settings. Closing opens the main tabs on the feed and finishes this screen, and the screen stays
 * in portrait only while it is resumed.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.base.view.PageGallery;

public class TutorialActivity extends SpoolActivity {
	
	private static final String TAG = "Spool" + TutorialActivity.class.getSimpleName();
	
	private PageGallery mImageGallery;
	private View mCloseButton;
	
	private enum TutorialType {
		/**
		 * The page count is values().length, so a new constant adds a page; hydrate has no default
		 * case, so a new constant also needs its own case there, or a recycled page keeps its old
		 * content.
		 */
		EXTENSION, SHARE_VIA, EMAIL, DROPBOX
	}
	
	public static void spawnActivity (Context context) {
		Intent intent = new Intent(context, TutorialActivity.class);
		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial);
        mCloseButton = findViewById(R.id.tutorial_close);
        mImageGallery = (PageGallery)findViewById(R.id.tutorial_page_gallery);
        mImageGallery.setAdapter(new TutorialGalleryAdapter(this));
        
        mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.spawnActivity(TutorialActivity.this, MainTabActivity.TabType.FEED);
				finish();
			}
        });
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Locking portrait in onResume and releasing it in onPause leaves other activities free to
		// rotate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private void onTutorialButtonClicked(TutorialType type) {
		switch (type) {
		case EXTENSION:
			UserRequestHandler.getInstance().sendExtensionReminderEmail();
			break;
		case EMAIL:
			UserRequestHandler.getInstance().addSpoolToUserContacts(TutorialActivity.this);
			break;
		case DROPBOX:
			SettingsActivity.spawnActivity(TutorialActivity.this, SettingsActivity.SettingsType.ACCOUNTS);
			break;
		// SHARE_VIA lands here, and its button is hidden anyway.
		default:
			break;
		}
	}
	
	private class TutorialGalleryAdapter extends BaseAdapter {
		private final Context mContext;
		
		public TutorialGalleryAdapter(Context context) {
			mContext = context;
		}
		
		public int getCount() {
			return TutorialType.values().length;
		}

		public Object getItem(int pos) {
			// Position 2 yields the boxed Integer 2; nothing else identifies the item.
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Only newly inflated views get a holder; a recycled view reuses the holder already
			// stored in its tag.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.tutorial_gallery_item, parent, false);
				TutorialGalleryItemHolder holder = new TutorialGalleryItemHolder(view);
				view.setTag(holder);
			}
			
			TutorialGalleryItemHolder holder = (TutorialGalleryItemHolder)view.getTag();
			holder.hydrate(TutorialType.values()[position]);
			
			return view;
		}
		
		private class TutorialGalleryItemHolder {
			private final ImageView mImage;
			private final TextView mTitle;
			private final TextView mDetails;
			private final Button mButton;
			private TutorialType mType;
			
			TutorialGalleryItemHolder(View view) {
				mImage = (ImageView)view.findViewById(R.id.tutorial_gallery_item_thumbnail);
				mTitle = (TextView)view.findViewById(R.id.tutorial_gallery_item_title);
				mDetails = (TextView)view.findViewById(R.id.tutorial_gallery_item_details);
				mButton = (Button)view.findViewById(R.id.tutorial_gallery_item_button);
				// A placeholder until hydrate runs; the click listener reads mType when clicked,
				// so after recycling it reports the page now shown.
				mType = TutorialType.EXTENSION;
				mButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onTutorialButtonClicked(mType);
					}
				});
			}
			
			/**
			 * Each case sets the button's visibility explicitly because views are recycled: a
			 * SHARE_VIA view (button GONE) reused for EMAIL must show its button again.
			 */
			void hydrate(TutorialType type) {
				mType = type;
				
				switch (type) {
				case EXTENSION:
					mImage.setImageResource(R.drawable.tutorial_extension);
					mTitle.setText(R.string.tutorial_extension_title);
					mDetails.setText(R.string.tutorial_extension_details);
					mButton.setVisibility(View.VISIBLE);
					mButton.setText(R.string.tutorial_extension_button);
					break;
				case SHARE_VIA:
					mImage.setImageResource(R.drawable.tutorial_sharevia);
					mTitle.setText(R.string.tutorial_sharevia_title);
					mDetails.setText(R.string.tutorial_sharevia_details);
					mButton.setVisibility(View.GONE);
					break;
				case EMAIL:
					mImage.setImageResource(R.drawable.tutorial_email);
					mTitle.setText(R.string.tutorial_email_title);
					mDetails.setText(R.string.tutorial_email_details);
					mButton.setVisibility(View.VISIBLE);
					mButton.setText(R.string.tutorial_email_button);
					break;
				case DROPBOX:
					mImage.setImageResource(R.drawable.tutorial_dropbox);
					mTitle.setText(R.string.tutorial_dropbox_title);
					mDetails.setText(R.string.tutorial_dropbox_details);
					mButton.setVisibility(View.VISIBLE);
					mButton.setText(R.string.tutorial_dropbox_button);
					break;
				}
			}
		}
	}
	
}
