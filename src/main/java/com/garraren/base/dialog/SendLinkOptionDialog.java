/*
 * Offers three actions for an external link: queue it, open it in the in-app browser, or hand it
 * to another app. All three buttons are always added, so setupListeners looks each one up
 * directly. Every click starts its action with the stored URL and then closes the dialog.
 */
package com.garraren.base.dialog;

import android.content.Context;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.util.UserRequestHandler;

import java.util.ArrayList;

public class SendLinkOptionDialog extends SpoolOptionDialog {
        
    private static final Integer OPTION_SPOOL = R.string.options_copy_link_and_spool;
    private static final Integer OPTION_BROWSER = R.string.options_copy_link_and_open_in_browser;
    private static final Integer OPTION_SEND = R.string.options_copy_link_and_send_to_another_app;

    protected String mSourceUrl;

    public SendLinkOptionDialog(Context context, String sourceUrl) {
        super(context, R.string.options_copy_link);
        
        mSourceUrl = sourceUrl;
        
        ArrayList<Integer> options = new ArrayList<Integer>();
        options.add(OPTION_SPOOL);
        options.add(OPTION_BROWSER);
        options.add(OPTION_SEND);
        
        addOptions(options);
        
        setupListeners();
    }
    
    protected void setupListeners() {
        mButtons.get(OPTION_BROWSER).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.spawnActivity(getContext(), mSourceUrl);
                dismiss();
            }
        });
        
        mButtons.get(OPTION_SPOOL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the enqueue form with no recording id and no listener, so only the URL
                // identifies what is queued.
                UserRequestHandler.getInstance().showEnqueueDialog(getContext(), null, mSourceUrl, null);
                dismiss();
            }
        });

        mButtons.get(OPTION_SEND).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is passed as both arguments of sendLink, whereas ShareOptionDialog
                // passes a source URL and a separate share link.
                UserRequestHandler.getInstance().sendLink(getContext(), mSourceUrl, mSourceUrl);
                dismiss();
            }
        });
    }

}
