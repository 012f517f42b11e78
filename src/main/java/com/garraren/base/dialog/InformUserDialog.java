package com.garraren.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.base.R;

/**
 * Dialog with a title, a text, an optional checkbox and up to two buttons; any button or checkbox
 * passed as NO_TEXT is hidden.
 */
public class InformUserDialog extends Dialog {
    
    private final static String TAG = "Spool" + InformUserDialog.class.getSimpleName();
    
    /**
     * Use as a parameter value for the event listener's onClick() method when clicking the left button.
     */
    public final static int LEFT_BUTTON = 0;
    
    /**
     * Use as a parameter value for the event listener's onClick() method when clicking the right button.
     */
    public final static int RIGHT_BUTTON = 1;
    
    /**
     * Use as a parameter for the constructor to indicate that the chosen text view or button should not be visible.
     */
    public final static int NO_TEXT = -1;
    
    /**
     * Overwritten in both branches of the constructor; the initial true never survives
     * construction.
     */
    private boolean mCheckBoxActive = true;
    private final InformUserListener mListener;
    
    public interface InformUserListener {
        
        /**
         * Called when a button is clicked.
         * 
         * @param whichButton
         *          Indicates whether the left or right button was clicked.
         *          Will have the value InformUserDialog.LEFT_BUTTON or InformUserDialog.RIGHT_BUTTON.
         *          Can be used to determine the actions to take in the event handler function.
         * @param checkBoxIsTicked
         *          Indicates whether the checkbox was ticked or not. Always false if the checkbox is not displayed.
         *
         */
        public void onClick(int whichButton, boolean checkBoxIsTicked);
        
        /**
         * Called when the back button was clicked rather than one of the options in the dialog box.
         */
        public void onBackPressed();
    }

    /**
     * Constructs a new dialog of up to two buttons and an optional checkbox.
     * 
     * @param context
     *          The parent context.
     * @param title
     *          The text id of the title text view.
     * @param information
     *          The text id of the information text view.
     * @param checkBoxInfo
     *          The text id of the checkbox. If the checkbox will not be enabled, this parameter should be NO_TEXT.
     * @param checkBoxTicked
     *          Indicates if initially the checkbox will be ticked. Does not need to be set if the checkbox is not active.
     * @param leftButtonText
     *          The text id of the left button. If there will be no left button, this parameter should be NO_TEXT.
     * @param rightButtonText
     *          The text id of the right button. If there will be no right button, this parameter should be NO_TEXT.
     * @param listener
     *          An instance of an event handler.
     */
    public InformUserDialog(Context context, int title, int information,
            int checkBoxInfo, boolean checkBoxTicked,
            int leftButtonText, int rightButtonText,
            InformUserListener listener) {
        super(context);
        setContentView(R.layout.inform_user_dialog);
        setTitle(title);
        mListener = listener;
        
        TextView infoTextView = (TextView) findViewById(R.id.inform_user_dlg_text);
        CheckBox infoCheckBox = (CheckBox) findViewById(R.id.inform_user_dlg_checkbox);
        RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.inform_user_dlg_buttons_layout);
        Button leftButton = (Button) findViewById(R.id.inform_user_dlg_left_button);
        Button rightButton = (Button) findViewById(R.id.inform_user_dlg_right_button);
        
        infoTextView.setText(information);
        
        if (checkBoxInfo != NO_TEXT){
            mCheckBoxActive = true;
            infoCheckBox.setText(checkBoxInfo);
            infoCheckBox.setChecked(checkBoxTicked);
        } else {
            mCheckBoxActive = false;
            infoCheckBox.setVisibility(View.GONE);
        }
        
        if (leftButtonText != NO_TEXT) {
            leftButton.setText(leftButtonText);
        } else {
            leftButton.setVisibility(View.GONE);
        }
        
        if (rightButtonText != NO_TEXT) {
            rightButton.setText(rightButtonText);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        
        // With no buttons the whole row is hidden, and only the back button can close the dialog.
        if (leftButtonText == NO_TEXT && rightButtonText == NO_TEXT) {
            buttonsLayout.setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden buttons; a hidden button cannot be clicked, so
        // they never fire.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { notifyAndDismiss(LEFT_BUTTON); }
        });
        
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { notifyAndDismiss(RIGHT_BUTTON); }
        });
    }
    
    /**
     * Reports the checkbox state only when it is shown, so a hidden checkbox always reports false.
     * The listener runs before dismiss, while the dialog is still showing.
     */
    private void notifyAndDismiss(int whichButton) {
        boolean checkBoxTicked = false;
        
        if (mCheckBoxActive) {
            // Looked up again on each click because the view is not kept in a field.
            CheckBox infoCheckBox = (CheckBox) findViewById(R.id.inform_user_dlg_checkbox);
            checkBoxTicked = infoCheckBox.isChecked();
        }
        
        if (mListener != null) {
            mListener.onClick(whichButton, checkBoxTicked);
        }
        
        dismiss();
    }
    
    @Override
    public void onBackPressed() {
        if (mListener != null) {
            mListener.onBackPressed();
        }
        super.onBackPressed();
    }
}
