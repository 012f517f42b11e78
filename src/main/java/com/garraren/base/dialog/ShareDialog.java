/*
 * Asks for an optional note and, when the spool button is tapped, makes the recording public with
 * that note through UserRequestHandler, tells the listener and closes. The back key instead runs
 * the normal dialog back handling and then reports onCancel.
 */
package com.garraren.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;

public class ShareDialog extends Dialog {

    private Button mSpoolButton;
    private EditText mNote;

    private String mShareUuid;

    private ShareDialogListener mListener;

    public ShareDialog(Context context, String shareUuid, ShareDialogListener listener) {
        super(context, R.style.transparent_dialog);
        setContentView(R.layout.share_dialog);

        mSpoolButton = (Button) findViewById(R.id.share_spool);
        mNote = (EditText) findViewById(R.id.share_note);

        mShareUuid = shareUuid;

        mListener = listener;
        
        mSpoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is sent as typed, so an untouched field sends an empty string rather
                // than null.
                UserRequestHandler.getInstance().setVisibility(mShareUuid, "public", mNote.getText().toString());
                if (mListener != null) {
                    mListener.onShare(ShareDialog.this);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back handling runs before the listener hears onCancel. The spool path never calls
        // onCancel, so a listener can tell the two outcomes apart.
        super.onBackPressed();

        if (mListener != null) {
            mListener.onCancel(ShareDialog.this);
        }
    }

    public static interface ShareDialogListener {
        public void onShare(ShareDialog dialog);
        public void onCancel(ShareDialog dialog);
    }

}
