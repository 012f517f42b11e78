/*
 * Base class for the option dialogs: a titled dialog whose buttons are created at run time from a
 * list of string ids. Each button is kept in mButtons under its id, so subclasses can attach click
 * listeners after calling addOptions.
 */
package com.garraren.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garraren.base.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SpoolOptionDialog extends Dialog {
    
    private static final int BUTTON_MARGIN = 8;
    
    protected HashMap<Integer, Button> mButtons;
    
    public SpoolOptionDialog(Context context, int titleId) {
        super(context);
        setContentView(R.layout.options_dialog);
        setTitle(titleId);

        mButtons = new HashMap<Integer, Button>();
    }
    
    protected void addOptions(ArrayList<Integer> options) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.options_dialog_layout);

        // MATCH_PARENT with weight 1 makes the buttons share the layout's space equally, and the
        // margins are in pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.setMargins(BUTTON_MARGIN, BUTTON_MARGIN, BUTTON_MARGIN, BUTTON_MARGIN);
        
        for (Integer option : options) {
            Button button = (Button) LayoutInflater.from(getContext())
                    .inflate(R.layout.options_dialog_button, null);
            button.setText(option);
            
            layout.addView(button, params);
            // A repeated id would add a second button to the layout but replace the first one in
            // the map.
            mButtons.put(option, button);
        }
        
    }

}
