/*
 * A single memo row that shows the message, the relative timestamp and an optional thumbnail.
 * hydrate, called from the adapter's bindView, also keeps the memo's ids and type so the click
 * handler can read them through the getters. onFinishInflate must run first, because hydrate
 * writes to the child views it looks up.
 */
package com.garraren.base.memolist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.font.CustomFont;
import com.garraren.core.model.Memo;

public class MemoListItem extends RelativeLayout
{
	/*
	 * Listener Interface
	 */
	public interface MemoListItemListener
	{

	}

	private TextView mMessage;
	private ImageView mThumbnail;
	private TextView mTimestamp;
	private Button mButton;

	/**
	 * These fields hold the last hydrated memo; a recycled view overwrites all of them on each
	 * bind.
	 */
	private long mMemoUuid;
	private String mRecordingUuid;
	private Memo.MemoType mMemoType;
	private String mFriendUuid;
	private String mFriendName;
	private String mFriendFacebookId;

	private MemoListItemListener mListener;

	public MemoListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		mMessage = (TextView)findViewById(R.id.memo_list_item_message);
		mThumbnail = (ImageView)findViewById(R.id.memo_list_item_thumbnail);
		mTimestamp = (TextView)findViewById(R.id.memo_list_item_timestamp);
		mButton = (Button)findViewById(R.id.memo_list_item_button);
		// Gives getRecordingUuid an empty, non-null value before the first hydrate.
		mRecordingUuid = "";
	}

	public void hydrate(Memo memo, String timeStamp, Bitmap thumbnail, long notificationsLastSeenAt)
	{
		mMemoUuid = memo.getUuid();
		mMemoType = memo.getType();
		mRecordingUuid = memo.getRecordingUuid();
		mFriendUuid = memo.getFriendUuid();
		mFriendName = memo.getFriendName();
		mFriendFacebookId = memo.getFriendFacebookId();

		mMessage.setText(memo.getMessage());
		// Memos created before the last-seen time use normal weight; others are bold. For example,
		// with created 1000 and last seen 2000 the text is normal, and with created 2000 and last
		// seen 2000 it is bold.
		if (memo.getCreatedAt() < notificationsLastSeenAt)
		{
			mMessage.setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
		}
		else
		{
			mMessage.setTypeface(CustomFont.get(CustomFont.TextStyle.BOLD));
		}

		// A null thumbnail removes the image from the layout, so a recycled row never shows the
		// previous memo's picture.
		if (thumbnail != null)
		{
			mThumbnail.setVisibility(VISIBLE);
			mThumbnail.setImageBitmap(thumbnail);
		}
		else
		{
			mThumbnail.setVisibility(GONE);
		}
		
		mTimestamp.setText(timeStamp);
		// Every hydrate hides the button.
		mButton.setVisibility(GONE);
	}

	public void setMemoListItemListener(MemoListItemListener listener)
	{
		mListener = listener;
	}

	public long getMemoUuid()
	{
		return mMemoUuid;
	}

	public String getRecordingUuid()
	{
		return mRecordingUuid;
	}

	public Memo.MemoType getMemoType()
	{
		return mMemoType;
	}

	public String getFriendUuid()
	{
		return mFriendUuid;
	}

	public String getFriendName()
	{
		return mFriendName;
	}

	public String getFriendFacebookId()
	{
		return mFriendFacebookId;
	}
}
