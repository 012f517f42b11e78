package com.garraren.core.task;

import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

/******************************************************************
 * Marks a recording as a favorite
 ******************************************************************/
public class ActionRecordingFavoriteTask extends ActionTask {

	/**
	 * Defaults to false and is read by getActionType() inside saveAction(), so run() must set it
	 * before saveAction() is called.
	 */
	protected boolean mIsFavoriteAction;
	
	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionRecordingFavoriteTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {
		super(isAutoTask, recordingUuid, happenedAt, taskListener);
	}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	protected Action.ActionType getActionType() {
		return mIsFavoriteAction ? Action.ActionType.FAVORITE : Action.ActionType.UNFAVORITE;
	}
	
	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {
		
		/* Load recording and figure out if we need to favorite/unfavorite it */
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        // With no stored recording, nothing is changed and no action is logged.
        if(recording != null) {
	        long recordingLastFavorited = recording.getFavoritedAt();
	        
	        /* If this action is newer than the stored favorite time, this is the latest favorite */
	        if(mActionCreatedAt > recordingLastFavorited) {
	        	// For example, stored 500 and action 800 gives FAVORITE, and 800 is stored.
	        	mIsFavoriteAction = true;
	        }
	        
	        /* Otherwise, if not favorited, set to unfavorite */
	        else if(mActionCreatedAt == 0) {
	        	// A zero time means unfavorite. Any other older or equal time keeps the default
	        	// false.
	        	mIsFavoriteAction = false;
	        }
	        
	        /* Set favorite values */
	        recording.setFavoritedAt(mActionCreatedAt);
	        // The favorite time is overwritten in every case, so a zero time clears it.
	        RecordingORM.getInstance().saveRecording(recording);
	        
	        /* Save action */	        
	        saveAction();
        }

	}
}
