/*
 * Offers to move a recording into the collections it is not already in, and to make it private
 * when it is public. The constructor builds a list of option string ids from the current
 * collection and visibility, has the parent dialog add one button per id, then wires only the
 * buttons that exist. Each click first reports the chosen OtherOption to the listener, then sends
 * the matching request through UserRequestHandler and closes the dialog.
 */
package com.garraren.base.dialog;

import android.content.Context;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.orm.RecordingORM;

import java.util.ArrayList;

public class OtherOptionDialog extends SpoolOptionDialog {

    /**
     * Each option is a string resource id boxed as an Integer. The same value labels the button
     * and serves as its key in mButtons, which is how setupListeners finds the buttons.
     */
    private static final Integer OPTION_MOVE_TO_SPOOLS = R.string.options_move_to_myspool;
    private static final Integer OPTION_MOVE_TO_FAVORITES = R.string.options_move_to_favorites;
    private static final Integer OPTION_MOVE_TO_ARCHIVE = R.string.options_move_to_archive;
    private static final Integer OPTION_MOVE_TO_PRIVATE = R.string.options_move_to_private; 
    
    public static enum OtherOption { CANCEL, MOVE_TO_SPOOLS, MOVE_TO_FAVORITES, MOVE_TO_ARCHIVE, MOVE_TO_PRIVATE }
    
    public static interface OtherOptionsListener {
        public void onOtherOptionSelected(OtherOption whichOption);
    }
    
    protected String mRecordingUuid;
    protected RecordingORM.CollectionType mCollectionType;
    protected OtherOptionsListener mListener;
    
    public OtherOptionDialog(Context context, String recordingUuid, String visibility, 
            RecordingORM.CollectionType collectionType, OtherOptionsListener listener) {
        super(context, R.string.options_move_to);
        
        mRecordingUuid = recordingUuid;
        mCollectionType = collectionType;
        mListener = listener;

        ArrayList<Integer> options = new ArrayList<Integer>();
        
        // The current collection is left out of the choices. For example, ARCHIVE yields spools
        // and favorites, and if the recording is also public the private option is added, for
        // three buttons in all. Any other collection type adds no move option.
        switch(mCollectionType) {
        case MY_SPOOLS:
            options.add(OPTION_MOVE_TO_FAVORITES);
            options.add(OPTION_MOVE_TO_ARCHIVE);
            break;
        case ARCHIVE:
            options.add(OPTION_MOVE_TO_SPOOLS);
            options.add(OPTION_MOVE_TO_FAVORITES);
            break;
        case FAVORITES:
            options.add(OPTION_MOVE_TO_SPOOLS);
            options.add(OPTION_MOVE_TO_ARCHIVE);
            break;
        default:
            break;
        }
        
        // The literal is on the left, so a null visibility just skips the private option.
        if ("public".equals(visibility)) {
            options.add(OPTION_MOVE_TO_PRIVATE);
        }

        addOptions(options);
        setupListeners();
    }
    
    protected void setupListeners() {
        // Each button is wired only if the constructor added it, because mButtons.get would return
        // null for an option that is not shown.
        if (mButtons.containsKey(OPTION_MOVE_TO_SPOOLS)) {
            mButtons.get(OPTION_MOVE_TO_SPOOLS).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateListener(OtherOption.MOVE_TO_SPOOLS);
                    // This option is only added for ARCHIVE and FAVORITES, so moving back to the
                    // main list clears both the archive mark and the favorite mark.
                    UserRequestHandler.getInstance().unarchive(mRecordingUuid);
                    UserRequestHandler.getInstance().unfavorite(mRecordingUuid);
                    dismiss();
                }
            });
        }

        if (mButtons.containsKey(OPTION_MOVE_TO_FAVORITES)) {
            mButtons.get(OPTION_MOVE_TO_FAVORITES).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateListener(OtherOption.MOVE_TO_FAVORITES);
                    UserRequestHandler.getInstance().favorite(mRecordingUuid);
                    dismiss();
                }
            });
        }

        if (mButtons.containsKey(OPTION_MOVE_TO_ARCHIVE)) {
            mButtons.get(OPTION_MOVE_TO_ARCHIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateListener(OtherOption.MOVE_TO_ARCHIVE);
                    UserRequestHandler.getInstance().archive(mRecordingUuid);
                    dismiss();
                }
            });
        }

        if (mButtons.containsKey(OPTION_MOVE_TO_PRIVATE)) {
            mButtons.get(OPTION_MOVE_TO_PRIVATE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateListener(OtherOption.MOVE_TO_PRIVATE);
                    // Only the private direction is offered here. The null third argument sends no
                    // note, whereas ShareDialog passes a note when making a recording public.
                    UserRequestHandler.getInstance().setVisibility(mRecordingUuid, "private", null);
                    dismiss();
                }
            });
        }
    }
    
    protected void updateListener(OtherOption whichOption) {
        if (mListener != null) {
            mListener.onOtherOptionSelected(whichOption);
        }
    }

}
