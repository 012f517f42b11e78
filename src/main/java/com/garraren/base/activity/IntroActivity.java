/*
 * Shows one intro image with a Skip button; pressing Skip clears the user's intro flag and opens
 * the main tab screen on its feed tab, and nothing else in this activity moves the user on.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garraren.base.R;
import com.garraren.core.model.User;
import com.garraren.core.util.Utils;

public class IntroActivity extends SpoolActivity {
    private static final String TAG = "Spool" + IntroActivity.class.getSimpleName();

    private ImageView mImage;
    private View mSkipButton;
	
	/**
	 * Starts the intro with a plain intent that carries no extras.
	 */
	public static void spawnActivity(Context context) {
		Intent intent = new Intent(context, IntroActivity.class);
		context.startActivity(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load activity from intro.xml layout file.
        setContentView(R.layout.intro);
        
        // Hide the keyboard when this activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Determine image for display and display it
        mImage = (ImageView) findViewById(R.id.intro_image);
        // The image is decoded from a drawable resource into a bitmap through Utils rather than
        // set by resource id.
        mImage.setImageBitmap(Utils.bitmapFromResource(getResources(),R.drawable.intro_screen_discover));

        // Allow users to press the Skip button to disregard intro.
        mSkipButton = findViewById(R.id.intro_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is cleared before the next screen is launched, so it is already
                    // stored by the time the feed tab opens.
                    User.getInstance().setShouldSeeIntro(false);
                    MainTabActivity.spawnActivity(IntroActivity.this, MainTabActivity.TabType.FEED);
                }
            });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
