package com.garraren.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Hosts one fragment per tab. Only the current tab's fragment stays attached, inside
 * android.R.id.tabcontent.
 */
public abstract class SpoolTabActivity extends SpoolActivity implements TabHost.OnTabChangeListener {

	protected TabHost mTabHost;
	protected final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	protected TabInfo mCurrTabInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflate the layout
        setContentView(savedInstanceState);
        
        // Initialize and setup tabs
        initializeTabHost();
        // Runs after initializeTabHost because addTab uses mTabHost; the subclass's setContentView
        // must inflate a layout containing android.R.id.tabhost.
        setupTabs(savedInstanceState);
        
    }
	
	protected abstract void setupTabs(Bundle savedInstanceState);
	
	protected abstract void setContentView(Bundle savedInstanceState);
	
	protected void initializeTabHost() {
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);
	}
	
	public TabHost getTabHost() {
		return mTabHost;
	}
	
	/**
	 * Adds a new tab.
	 * 
	 * @param tabId The tab ID
	 * @param className The name of the class to associate with the tab.
	 * @param layoutId The view's layout ID
	 * @param iconId The image resource in the layout
	 * @param resourceId The resourceID to set the image resource to
	 * @param args Bundle to pass to the view when instantiating
	 */	
	public void addTab(String tabId, String className, int layoutId, int iconId, int resourceId, Bundle args) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabId);
		
		// Inflate the view
		View tabLayout = LayoutInflater.from(this).inflate(layoutId, mTabHost.getTabWidget(), false);
		ImageView icon = (ImageView)tabLayout.findViewById(iconId);
		icon.setImageResource(resourceId);
		tabSpec.setIndicator(tabLayout);
		addTabSpec(tabSpec, className, args);
	}
	
	protected void addTabSpec(TabHost.TabSpec tabSpec, String className, Bundle args) {
		// The tab's own content is an empty placeholder; the real content is the fragment added in
		// onTabChanged.
		tabSpec.setContent(new TabFactory(this));
		String tabId = tabSpec.getTag();
		
		TabInfo info = new TabInfo(tabId, className, args);
		
		// Check to see if we already have a fragment for this tab and detach it
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabId);
		info.mFragment = fragment;
		// The fragment manager may already hold a fragment with this tag (restored with the
		// activity), so it is kept for the tab and detached to keep only the selected tab's
		// fragment showing.
		if (fragment != null && !fragment.isDetached()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.detach(fragment);
			ft.commit();
		}
		mTabs.put(tabId, info);
		mTabHost.addTab(tabSpec);
	}
	
	public void onTabChanged(String tabId) {
		TabInfo newTabInfo = mTabs.get(tabId);
		// Compared by identity, so reselecting the current tab does nothing. An unknown tabId
		// gives null: the current fragment is detached and nothing replaces it.
		if (mCurrTabInfo != newTabInfo) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (mCurrTabInfo != null && mCurrTabInfo.mFragment != null) {
				ft.detach(mCurrTabInfo.mFragment);
			}
			if (newTabInfo != null) {
				if (newTabInfo.mFragment == null) {
					// Created only on first selection; after that it is detached and reattached,
					// not rebuilt.
					newTabInfo.mFragment = Fragment.instantiate(this, newTabInfo.mClassName, newTabInfo.mArgs);
					ft.add(android.R.id.tabcontent, newTabInfo.mFragment, newTabInfo.mTabId);
				} else {
					ft.attach(newTabInfo.mFragment);
				}
			}
			mCurrTabInfo = newTabInfo;
			ft.commit();
			// Runs the commit at once, so the new fragment's views exist when this method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	/******************************************************
	 * Helper
	 ******************************************************/
	
	protected static class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;
		
		public TabFactory(Context context) {
			mContext = context;
		}
		
		public View createTabContent(String tag) {
			View v = new View(mContext);
			// Zero minimum size keeps the placeholder from taking up layout space.
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
		
	}
	
	protected final class TabInfo {
		protected final String mTabId;
		protected final String mClassName;
		protected final Bundle mArgs;
		protected Fragment mFragment;
		
		TabInfo(String tabId, String className, Bundle args) {
			mTabId = tabId;
			mClassName = className;
			mArgs = args;
		}
	}
}
