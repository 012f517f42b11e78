/*
 * Offers to remove a recording: from the device only, when it is cached or still caching, and
 * permanently in every case. The constructor picks the options from the cache status, has the
 * parent add the buttons, then wires them. Each click sends the request through
 * UserRequestHandler, then reports the matching TrashOption and closes the dialog.
 */
package com.garraren.base.dialog;

import android.content.Context;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.model.Recording;

import java.util.ArrayList;

public class TrashOptionDialog extends SpoolOptionDialog {

    public enum TrashOption {
        DELETE,
        DESTROY
    }

    public static interface TrashOptionListener {
        public void onTrashOptionSelected(TrashOption whichOption);
    }

    private static final Integer OPTION_DELETE_FROM_DEVICE = R.string.options_delete_from_device;
    private static final Integer OPTION_DELETE_PERMANENTLY = R.string.options_delete_permanently;

    private final String mRecordingUuid;
    private final TrashOptionListener mListener;

    public TrashOptionDialog(Context context, String recordingUuid,
            Recording.CacheStatus cacheStatus, TrashOptionListener listener) {
        super(context, R.string.options_delete);

        mRecordingUuid = recordingUuid;
        mListener = listener;

        ArrayList<Integer> options = new ArrayList<Integer>();
        
        // For example, CACHED gives two buttons, while any other status, including null, gives
        // only the permanent delete.
        if (cacheStatus == Recording.CacheStatus.CACHING || cacheStatus == Recording.CacheStatus.CACHED) {
            options.add(OPTION_DELETE_FROM_DEVICE);
        }
        
        options.add(OPTION_DELETE_PERMANENTLY);
        
        addOptions(options);
        
        setupListeners(cacheStatus);
    }
    
    protected void setupListeners(Recording.CacheStatus cacheStatus) {
        // Repeats the constructor's check exactly, so the device button is looked up only when it
        // was added and mButtons.get cannot return null here.
        if (cacheStatus == Recording.CacheStatus.CACHING || cacheStatus == Recording.CacheStatus.CACHED) {
            mButtons.get(OPTION_DELETE_FROM_DEVICE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    UserRequestHandler.getInstance().delete(mRecordingUuid);
                    // Unlike in OtherOptionDialog, the request is sent before the listener is
                    // told.
                    updateListener(TrashOption.DELETE);
                    dismiss();
                }
            });
        }

        mButtons.get(OPTION_DELETE_PERMANENTLY).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserRequestHandler.getInstance().destroy(mRecordingUuid);
                updateListener(TrashOption.DESTROY);
                dismiss();
            }
        });
    }
    
    protected void updateListener(TrashOption option) {
        if (mListener != null) {
            mListener.onTrashOptionSelected(option);
        }
    }

}
