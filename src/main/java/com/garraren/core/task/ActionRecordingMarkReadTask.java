package com.garraren.core.task;

import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

/******************************************************************
 * Marks a recording as 'viewed'
 ******************************************************************/
public class ActionRecordingMarkReadTask extends ActionTask {

	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionRecordingMarkReadTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {
		super(isAutoTask, recordingUuid, happenedAt, taskListener);
	}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	protected Action.ActionType getActionType() {
		return Action.ActionType.MARK_READ;
	}
	
	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {
		
		/* Load recording and figure out if we should mark it as viewed */
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        // A missing recording means no update and no logged action.
        if(recording != null) {
	        long recordingLastViewed = recording.getLastViewedAt();
	        // Only a strictly later time advances the view time and is logged. For example, stored
	        // 1000 and action 900 or 1000 does nothing, so replays stay harmless.
	        if(mActionCreatedAt > recordingLastViewed) {
		        
		        /* Set last viewed values */
		        recording.setLastViewedAt(mActionCreatedAt);
		        RecordingORM.getInstance().saveRecording(recording);
		        
		        /* Save action */	        
		        saveAction();
	        }
        }

	}
}
