package com.garraren.base.contactlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.base.font.CustomFont;
import com.garraren.core.model.Contact;

/**
 * The view which contains the contact details.
 * 
 */
class ContactListItem extends RelativeLayout {
    /**
     * A single contact row: the name, an optional id line, the thumbnail and a selection check.
     */
    TextView mNameView;

    TextView mIdView;

    ImageView mThumbnail;

    ImageView mSelectedCheck;

    public ContactListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mNameView = (TextView) findViewById(R.id.contact_list_item_name);
        mIdView = (TextView) findViewById(R.id.contact_list_item_id);
        mThumbnail = (ImageView) findViewById(R.id.contact_list_item_thumbnail);
        mSelectedCheck = (ImageView) findViewById(R.id.contact_list_item_check);
    }

    /**
     * Hydrate the contact list item with the contact name and id.
     */
    public void hydrate(Contact contact, Bitmap thumb, boolean isSelected) {
        mNameView.setText(contact.getName());

        // Only EM contacts show the id line. Every branch sets visibility because the list reuses
        // row views.
        if (contact.getType() == Contact.ContactType.EM) {
            // for email contacts, display the id in addition to the name
            mIdView.setVisibility(View.VISIBLE);
            mIdView.setText(contact.getId());
        } else {
            mIdView.setVisibility(View.GONE);
        }

        // show the contact thumbnail
        if (thumb != null) {
            // if a thumb is available, set the thumb
            mThumbnail.setImageBitmap(thumb);
        } else if (contact.getType() == Contact.ContactType.SP) {
            // my spool images are known beforehand
            mThumbnail.setImageResource(R.drawable.contact_my_spool);
        } else {
            // otherwise set the default thumbnail
            mThumbnail.setImageResource(R.drawable.contact_avatar);
        }

        // show the check only for selected contacts
        if (isSelected) {
            mSelectedCheck.setVisibility(View.VISIBLE);
        } else {
            // Check visibility is set in both branches so a reused row never keeps a stale check.
            mSelectedCheck.setVisibility(View.GONE);
        }

        // italicize NO-type entries and hide their thumbnail
        if (contact.getType() == Contact.ContactType.NO) {
            mNameView.setTypeface(CustomFont.get(CustomFont.TextStyle.ITALIC));
            mThumbnail.setVisibility(View.GONE);
        } else {
            // Resets the typeface and the thumbnail so a row reused after a NO entry is not left
            // in italics or without its thumbnail.
            mNameView.setTypeface(CustomFont.get(CustomFont.TextStyle.NORMAL));
            mThumbnail.setVisibility(View.VISIBLE);
        }
    }
}
