/*
 * Shows where a recording came from: an avatar thumbnail, an attribution line, the spooler's note
 * and a prompt to make a private recording public. hydrate() sorts the recording into a
 * SourceMenuType once and hands that type to each hydrate step, and each step shows or hides its
 * own child view. The child views and the bitmap cache are looked up in onFinishInflate, so
 * hydrate() must only be called after inflation. An avatar that is not ready yet arrives later
 * through onBitmapFetched, and the share button reports taps to the listener.
 */
package com.garraren.base.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.util.BitmapCache;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.model.Recording.AttributionType;
import com.garraren.core.util.Utils;

import java.net.URI;

public class DetailSourceMenu extends RelativeLayout
    implements BitmapCache.BitmapCacheListener {

  /**
   * Feed types are recordings spooled by someone else; list types are the user's own, split by
   * whether they were respooled and whether a via attribution exists.
   */
  private enum SourceMenuType {
    UNKNOWN,
    IN_FEED,
    IN_FEED_FROM,
    IN_LIST_SELF,
    IN_LIST_FROM,
    IN_LIST_VIA,
  }

  public interface DetailSourceMenuListener {
    void onMakeRecordingPublic(DetailSourceMenu detailSourceMenu);
  }

  /**
   * Optional; a null listener makes share-button taps do nothing.
   */
  private DetailSourceMenuListener mListener;
  /**
   * Set by hydrate() and read by every hydrate step, so those steps rely on hydrate() having
   * stored it first.
   */
  private Recording mRecording;
  private ImageView mThumbnail;
  private TextView mAttribution;
  private TextView mNote;
  private TextView mShareText;
  private Button mShareButton;
  private BitmapCache mThumbnailCache;

  public DetailSourceMenu(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public void setListener(DetailSourceMenuListener listener) {
    mListener = listener;
  }

  /**
   * Only an IN_LIST_SELF recording (spooled by the user and not a respool) can be hidden; a
   * respooled one in the user's list or any feed recording returns true whatever its visibility.
   */
  static public boolean shouldShowMenu(Recording recording) {
    // hidden only for public recordings in the user's own list
    boolean privateListSelf =
        determineMenuType(recording) == SourceMenuType.IN_LIST_SELF;

    boolean publicRecording =
        "public".equals(recording.getVisibility());

    return !(privateListSelf && publicRecording);
  }

  /**
   * Sorts by whether the user spooled it, then whether it is a respool, then whether it came via
   * someone; e.g. self-spooled, respooled, with a via attribution gives IN_LIST_VIA.
   */
  static private SourceMenuType determineMenuType(Recording recording) {
    SourceMenuType type = SourceMenuType.UNKNOWN;
    if (recording.spooledBySelf()) {
      type = SourceMenuType.IN_LIST_SELF;
      if (recording.isRespool()) {
        type = SourceMenuType.IN_LIST_FROM;
        if (recording.wasRespooledVia()) {
          type = SourceMenuType.IN_LIST_VIA;
        }
      }
    } else {
      type = SourceMenuType.IN_FEED;
      if (recording.isRespool()) {
        type = SourceMenuType.IN_FEED_FROM;
      }
    }
    return type;
  }

  @Override
  public void onFinishInflate() {
    mThumbnail =
        (ImageView) findViewById(R.id.detail_source_menu_thumbnail);
    mAttribution =
        (TextView) findViewById(R.id.detail_source_menu_attribution);
    mNote = (TextView) findViewById(R.id.detail_source_menu_note);
    mShareText =
        (TextView) findViewById(R.id.detail_source_menu_share_text);
    mShareButton =
        (Button) findViewById(R.id.detail_source_menu_share_button);

    // The view itself is the cache listener, so late-arriving bitmaps come back through
    // onBitmapFetched.
    mThumbnailCache = new BitmapCache(this);

    mShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mListener) {
          mListener.onMakeRecordingPublic(DetailSourceMenu.this);
        }
      }
    });
  }

  public void hydrate(Recording recording) {
    mRecording = recording;

    SourceMenuType menuType = determineMenuType(mRecording);

    // Each step works from the same menuType, so all four child views agree on the recording's
    // source.
    hydrateThumbnail(menuType);
    hydrateAttribution(menuType);
    hydrateNote(menuType);
    hydrateShareAction();
  }

  /**
   * Feed recordings use the spooler's avatar and respools use the original source's; IN_LIST_SELF
   * matches no case, so both the URI and the temp path stay null when passed to the cache.
   */
  private void hydrateThumbnail(SourceMenuType menuType) {
    URI avatarURI = null;
    switch (menuType) {
      case IN_FEED:
        avatarURI =
            mRecording.getAttributionAvatarURI(AttributionType.USER);
        break;
      case IN_FEED_FROM:
      case IN_LIST_FROM:
      case IN_LIST_VIA:
        avatarURI =
            mRecording.getAttributionAvatarURI(AttributionType.RESPOOLED_FROM);
        break;
    }

    String tempPath = null;
    if (null != avatarURI) {
      DownloadManager dlmgr = DownloadManager.getInstance();
      tempPath = dlmgr.getTempAvatarFilePath(avatarURI.toString());
    }

    // The recording's UUID is the cache key, which is the key later handed back to
    // onBitmapFetched.
    setThumbnail(mThumbnailCache.fetchBitmap(
        mRecording.getUuid(),
        avatarURI,
        tempPath,
        Utils.BITMAP_SMALL
    ));
  }

  /**
   * Text is built per type, e.g. IN_FEED_FROM gives "Spooled by: <from> via <user>"; IN_LIST_SELF
   * matches no case, so the string stays empty and the view is hidden.
   */
  private void hydrateAttribution(SourceMenuType menuType) {
    String source = "";
    switch (menuType) {
      case IN_FEED:
        source = "Spooled by: "
            + mRecording.getAttributionName(AttributionType.USER);
        break;
      case IN_FEED_FROM:
        source = "Spooled by: "
            + mRecording.getAttributionName(AttributionType.RESPOOLED_FROM)
            + " via "
            + mRecording.getAttributionName(AttributionType.USER);
        break;
      case IN_LIST_FROM:
        source = "Respooled from: "
            + mRecording.getAttributionName(AttributionType.RESPOOLED_FROM);
        break;
      case IN_LIST_VIA:
        source = "Respooled from: "
            + mRecording.getAttributionName(AttributionType.RESPOOLED_FROM)
            + " via "
            + mRecording.getAttributionName(AttributionType.RESPOOLED_VIA);
        break;
    }

    if ("".equals(source)) {
      mAttribution.setVisibility(View.GONE);
    } else {
      mAttribution.setVisibility(View.VISIBLE);
      mAttribution.setText(source);
    }
  }

  /**
   * Only feed recordings show a note; the user's own list never does, whatever getNote() holds.
   */
  private void hydrateNote(SourceMenuType menuType) {
    String note = "";
    switch (menuType) {
      case IN_FEED:
      case IN_FEED_FROM:
        note = mRecording.getNote();
        break;
    }

    if ("".equals(note)) {
      mNote.setVisibility(View.GONE);
    } else {
      mNote.setVisibility(View.VISIBLE);
      // An empty note hides the view; any other note is shown wrapped in double quotes.
      mNote.setText("\"" + note + "\"");
    }
  }

  /**
   * Depends only on visibility, not on the menu type: exactly the string "private" shows both the
   * prompt and the button.
   */
  private void hydrateShareAction() {
    boolean visible = "private".equals(mRecording.getVisibility());

    if (visible) {
      mShareText.setVisibility(View.VISIBLE);
      mShareButton.setVisibility(View.VISIBLE);
    } else {
      mShareText.setVisibility(View.GONE);
      mShareButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null bitmap hides the thumbnail, so no empty frame takes space while an avatar is still
   * missing.
   */
  private void setThumbnail(Bitmap bitmap) {
    if (null != bitmap) {
      mThumbnail.setVisibility(View.VISIBLE);
      mThumbnail.setImageBitmap(bitmap);
    } else {
      mThumbnail.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBitmapFetched(BitmapCache fetcher, String key) {
    setThumbnail(mThumbnailCache.getBitmap(key));
  }

}
