/*
 * Base activity that creates a UI-thread Handler in onCreate and registers itself with
 * UserRequestHandler only while resumed, unregistering on pause; subclasses must call through to
 * these super methods to keep that registration.
 */
package com.garraren.base.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.garraren.base.util.UserRequestHandler;

public class SpoolActivity extends FragmentActivity {
	
	protected volatile Handler mUIUpdateHandler;
	private static final String TAG = SpoolActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUIUpdateHandler = new Handler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UserRequestHandler.getInstance().registerActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UserRequestHandler.getInstance().unregisterActivity();
	}
	
	public Handler getUIUpdateHandler() {
		return mUIUpdateHandler;
	}

}
