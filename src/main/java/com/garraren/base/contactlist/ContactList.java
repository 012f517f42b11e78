package com.garraren.base.contactlist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;
import com.garraren.core.model.Contact;
import com.garraren.core.orm.ContactORM;
import com.garraren.core.orm.DataProvider;

import java.util.Set;

/**
 * A contact list view backed by a cursor loader over the contacts provider.
 */
public class ContactList extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    // contact list loader IDs
    public static final int CONTACT_LIST_LOADER = 1;

    /**
     * Callbacks to the owner for load completion, selection toggles and taps on the add-contacts
     * footer.
     */
    public interface ContactListListener {
        public void onContactsLoaded(ContactList list);

        public void onContactsSelectionUpdated(ContactList list, Contact contact);

        public void onAddContactsSelected(ContactList list);
    }

    protected ListView mListView;
    protected View mLoadingContainer;
    protected TextView mLoadingMessage;
    protected ContactListAdapter mListAdapter;
    protected View mAddContactsView;
    protected ContactListListener mListener;
    protected boolean mShowAddContacts;

    /**
     * Child views are looked up in onFinishInflate. initialize() must run before the loader
     * delivers, because onLoadFinished and onLoaderReset use the adapter without a null check.
     */
    public ContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mListView = (ListView) findViewById(R.id.contact_list);
        mListView.setOnItemClickListener(this);

        mLoadingContainer = findViewById(R.id.loading_container);
        mLoadingMessage = (TextView) findViewById(R.id.loading_message);
        mLoadingContainer.setVisibility(View.GONE);

        // inflate the add contacts footer but do not add it to the view until the contacts
        // index has been loaded
        mAddContactsView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_footer,
                mListView,
                false);

        // The adapter stays null until initialize(); search, recycleThumbnailBitmaps and
        // getNumContacts all guard against that.
        mListAdapter = null;
        mShowAddContacts = false;
    }

    /**
     * Initialize the contact list with its listener and adapter.
     * 
     * @param startingSelected a set containing the ids of the recipients selected
     *            before the contacts are loaded
     */
    public void initialize(ContactListListener listener, Set<String> startingSelected,
            boolean showAddContacts) {
        mShowAddContacts = showAddContacts;
        mListener = listener;
        mListAdapter = new ContactListAdapter(getContext(), startingSelected);

        // set the filter query provider for filtering
        mListAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Each filter constraint runs a new ORM query, and CursorAdapter's filter replaces
                // the adapter's cursor with the result.
                return ContactORM.getInstance().getContactsWithNameLike(constraint);
            }
        });
    }

    /**
     * Recycle the contact thumbnail bitmaps so that the contact images do not leak.
     */
    public void recycleThumbnailBitmaps() {
        if (mListAdapter != null) {
            mListAdapter.recycleThumbnailBitmaps();
        }
    }

    public void search(CharSequence constraint) {
        if (mListAdapter != null) {
            mListAdapter.getFilter().filter(constraint);
        }
    }

    /**
     * Create a new contact list loader which will query the contacts provider.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Unknown loader ids yield a null loader.
        switch (id) {
            case CONTACT_LIST_LOADER:
                // sort alphabetically by name
                String sortOrder = "name ASC";

                // fetch all contacts
                loader = new CursorLoader(getContext(), DataProvider.CONTACT_URI, null, null, null,
                        sortOrder);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CONTACT_LIST_LOADER:
                // changeCursor closes the cursor it replaces, which may be one the filter
                // installed; the loader skips closing a cursor that is already closed.
                mListAdapter.changeCursor(cursor);
                // An empty result reuses the loading container to show the "no contacts found"
                // message.
                if (cursor.getCount() == 0) {
                    mLoadingContainer.setVisibility(View.VISIBLE);
                    mLoadingMessage.setText(R.string.dialog_no_contacts_found);
                } else {
                    mLoadingContainer.setVisibility(View.GONE);
                }

                // remove the add friends footer and re-add it only if it should be visible
                mListView.removeFooterView(mAddContactsView);
                if (mShowAddContacts) {
                    mListView.addFooterView(mAddContactsView);
                }

                // set the adapter only once the cursor has finished loading
                mListView.setAdapter(mListAdapter);

                if (mListener != null) {
                    mListener.onContactsLoaded(this);
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case CONTACT_LIST_LOADER:
                mListAdapter.changeCursor(null);
                break;
        }
    }

    /**
     * @return the number of contacts managed by the list
     */
    public int getNumContacts() {
        int numContacts = 0;
        if (mListAdapter != null) {
            numContacts = mListAdapter.getCount();
        }
        return numContacts;
    }

    public Contact getContact(int position) {
        Contact contact = null;
        // Positions at or past the contact count, such as the footer's, return null instead of
        // reaching the adapter.
        if (getNumContacts() > position) {
            contact = mListAdapter.getContact(position);
        }
        return contact;
    }

    /**
     * Toggle the selected contact.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListAdapter != null) {
            // notify the listener of the event
            if (mListener != null) {
                // The footer is recognised by view identity because its position lies past the
                // cursor rows. With no listener, clicks do nothing.
                if (view == mAddContactsView) {
                    // if show add contacts has been selected, notify the listener and abort
                    mListener.onAddContactsSelected(this);
                } else {
                    // otherwise toggle the add/remove of the contact
                    mListener.onContactsSelectionUpdated(this, getContact(position));
                    // Redraws the rows so their check marks match the selection set the adapter
                    // reads.
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
