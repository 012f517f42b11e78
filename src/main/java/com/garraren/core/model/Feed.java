/*
 * Keeps one process-wide list of Recordings plus a uuid map used for duplicate checks and lookups.
 * refresh only queues an APIRefreshFeedTask on the TaskService. Fetched JSON is merged through
 * processList, which inserts new items, trims the list to 200 and pushes a copy to the listener.
 * Public methods synchronize on the singleton, so the list, the map and the listener change
 * together.
 */
package com.garraren.core.model;

import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIRefreshFeedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class Feed {
	
	private static final String TAG = "Spool"+Feed.class.getSimpleName();
	
	private static final int MAX_NUM_FEED_ITEMS = 200;
	
	public interface FeedListener {
		public void onFeedUpdate(List<Recording> list);
	}
	
	private static final Feed sFeed = new Feed();
	
	private Vector<Recording> mList;
	private ConcurrentHashMap<String, Recording> mMap;
	
	private FeedListener mListener;
		
	private Feed() {
		mList = new Vector<Recording>();
		mMap = new ConcurrentHashMap<String, Recording>();
	}
	
	public static Feed getInstance() {
		return sFeed;
	}
	
	public synchronized void setListener(FeedListener listener) {
		mListener = listener;
	}
	
	public synchronized void removeListener() {
		mListener = null;
	}
	
	public synchronized void refresh() {
		
		APIRefreshFeedTask task = new APIRefreshFeedTask(false, 0, null);
		TaskService.getInstance().addTask(task);
		
	}
	
	public synchronized List<Recording> getItems() {
		return new ArrayList<Recording>(mList);
	}
	
	/**
	 * Inserts item i at offset+i and stops at the first uuid already held, skipping the rest of
	 * the page. For example, offset 0 with three items where the third is already known adds two
	 * items at positions 0 and 1 and returns 2.
	 */
	public synchronized int processList(JSONArray collection, int offset) {

		int numAdded = 0;
		
		for(int i = 0; i < collection.length(); i++) {
			
			Recording recording = new Recording(collection.optJSONObject(i));
			
			if(mMap.containsKey(recording.getUuid())) {
				break;
			} else {
				
				mList.add(offset+i, recording);
				mMap.put(recording.getUuid(), recording);
				
				numAdded++;
				
			}
			
		}
		
		// Trims from the tail and unmaps each removed item so the list and the map stay in step.
		while(mList.size() > MAX_NUM_FEED_ITEMS) {
			
			Recording recording = mList.remove(mList.size()-1);
			mMap.remove(recording.getUuid());
			
		}
		
		if(mListener != null) {
			mListener.onFeedUpdate(new ArrayList<Recording>(mList));
		}
		
		return numAdded;
	}
	
	public synchronized void setSpooled(String recordingUuid, boolean spooled) {
		
		Recording recording = mMap.get(recordingUuid);
		
		if(recording != null) {
			recording.setSpooledFromFeed(spooled);
		}
	}
	
}
