/*
 * Shows a form for queueing a URL, with an optional note and a checkbox that picks whether the
 * item is shown to followers. Tapping the spool button sends the request through the shared
 * UserRequestHandler, tells the listener and closes the dialog. The checkbox controls whether the
 * note can be edited, and the back key reports a cancel instead.
 */
package com.garraren.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garraren.base.R;
import com.garraren.base.util.UserRequestHandler;

public class EnqueueDialog extends Dialog {

    private Button mSpoolButton;
    private EditText mMessage;
    private CheckBox mShowFollowers;

    private String mEnqueueUuid;
    private String mEnqueueUrl;

    private EnqueueDialogListener mListener;

    public EnqueueDialog(Context context, String enqueueUuid, String enqueueUrl, EnqueueDialogListener listener) {
        super(context, R.style.transparent_dialog);
        setContentView(R.layout.enqueue_dialog);

        mSpoolButton = (Button) findViewById(R.id.enqueue_spool);
        mMessage = (EditText) findViewById(R.id.enqueue_message);
        mShowFollowers = (CheckBox) findViewById(R.id.enqueue_show_followers);
        // The box starts ticked, and this runs before setupListeners attaches the change listener,
        // so no callback fires here and the note field keeps the hint and enabled state from the
        // layout.
        mShowFollowers.setChecked(true);

        mEnqueueUuid = enqueueUuid;
        mEnqueueUrl = enqueueUrl;

        mListener = listener;

        setupListeners();
    }

    private void setupListeners() {
        mSpoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked box maps to "public" and an unticked one to "private". Unticking the
                // box clears the note, so a private request carries an empty message.
                String visibility = mShowFollowers.isChecked() ? "public" : "private";

                UserRequestHandler.getInstance().enqueue(getContext(), mEnqueueUuid, mEnqueueUrl,
                        visibility, mMessage.getText().toString());
                if (mListener != null) {
                    mListener.onEnqueue(EnqueueDialog.this);
                }
                dismiss();
            }
        });

        mShowFollowers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMessage.setEnabled(isChecked);
                mMessage.setHint(isChecked ? R.string.enqueue_note_hint : R.string.enqueue_no_note_hint);
                if (!isChecked) {
                    mMessage.setText("");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The dialog's own back handling runs first, and only then does the listener get onCancel;
        // the spool button path never calls onCancel.
        super.onBackPressed();

        if (mListener != null) {
            mListener.onCancel(EnqueueDialog.this);
        }
    }

    public static interface EnqueueDialogListener {
        public void onEnqueue(EnqueueDialog dialog);
        public void onCancel(EnqueueDialog dialog);
    }

}
