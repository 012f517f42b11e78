package com.garraren.base.contactlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.base.R;
import com.garraren.base.util.BitmapCache;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.Contact;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.Set;

/**
 * Cursor adapter for showing the user's list of contacts.
 * 
 */
public class ContactListAdapter extends CursorAdapter implements BitmapCache.BitmapCacheListener {
    /**
     * Binds contact rows and loads FB thumbnails through a bitmap cache. When a thumbnail arrives,
     * the list is redrawn.
     */
    protected Context mContext;
    protected BitmapCache mThumbnailCache;
    protected Handler mUIUpdateHandler;
    protected Set<String> mSelectedContacts;

    /**
     * Create a contact list adapter which highlights selected contact entries.
     */
    public ContactListAdapter(Context context, Set<String> selectedContacts) {
        // The adapter starts without a cursor; ContactList supplies one through changeCursor when
        // the loader finishes.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        mThumbnailCache = new BitmapCache(this);
        // The Handler binds to the constructing thread, so the adapter must be built on the UI
        // thread for the posted refreshes to land there.
        mUIUpdateHandler = new Handler();
        // The set is kept by reference and checked on every bind, so changes to it appear on the
        // next redraw.
        mSelectedContacts = selectedContacts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.contact_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactListItem item = (ContactListItem) view;
        Contact contact = new Contact(cursor);

        Bitmap thumb = null;
        switch (contact.getType()) {
            case FB:
                // set the contact avatar
                URI pictureURI = FacebookAPI.getInstance().getFacebookThumbnailURI(
                    contact.getId(),
                    "square");
                String pictureFilePath = DownloadManager.getInstance()
                        .getTempFacebookThumbnailFilePath(contact.getId(),
                            "square");

                // use the callback to notify when the avatar is received & processed
                thumb = mThumbnailCache.fetchBitmap(contact.getHashKey(), pictureURI, pictureFilePath,
                    Utils.BITMAP_SMALL);
                break;
            default:
                // other contact types have no fetched thumbnail
                break;
        }

        item.hydrate(contact, thumb, mSelectedContacts.contains(contact.getHashKey()));
    }

    /**
     * Repositions the shared cursor. It throws instead of returning null when the cursor is
     * invalid or the position is out of range.
     */
    public Contact getContact(int position) {
        // so long as the cursor is valid it should not be null
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // re-use the Contact(Cursor) constructor to create a new Contact
        return new Contact(mCursor);
    }

    @Override
    public void onBitmapFetched(BitmapCache thumbCache, String key) {
        // The notification is posted to the handler thread, because list views must only be
        // changed on the UI thread.
        mUIUpdateHandler.post(new Runnable() {

            @Override
            public void run() {
                ContactListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /*
     * Recycle the cached thumbnail bitmaps.
     */
    public void recycleThumbnailBitmaps() {
        mThumbnailCache.recycleBitmaps();
    }
}
