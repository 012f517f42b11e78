package com.garraren.core.task;

import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

/******************************************************************
 * Archives or unarchives a recording
 ******************************************************************/
public class ActionRecordingArchiveTask extends ActionTask {

	/**
	 * Starts as true and is read by getActionType() inside saveAction(), so run() must settle it
	 * before saveAction() is called.
	 */
	protected boolean mIsArchiveAction  = true;

	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionRecordingArchiveTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {
		super(isAutoTask, recordingUuid, happenedAt, taskListener);
	}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	protected Action.ActionType getActionType() {
		return mIsArchiveAction ? Action.ActionType.ARCHIVE : Action.ActionType.UNARCHIVE;
	}

	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {

		/* Load recording and figure out if we need to (un)archive it */
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        // With no stored recording, nothing is changed and no action is logged.
        if(recording != null) {
	        long recordingLastArchived = recording.getArchivedAt();
	        
	        /* If this action is newer than the stored archive time, this is the latest archive */
	        if(mActionCreatedAt > recordingLastArchived) {
	        	// A time later than the stored archive time archives. For example, stored 500 and
	        	// action 800 gives ARCHIVE, and 800 is stored.
	        	mIsArchiveAction = true;
	        }

	        /* Otherwise, if unarchived, set to unarchive */
	        else if(mActionCreatedAt == 0) {
	        	// A zero time unarchives. Any other older or equal time leaves the flag as it was.
	        	mIsArchiveAction = false;
	        }
	        
	        /* Set archive values */
	        recording.setArchivedAt(mActionCreatedAt);
	        // The archive time is overwritten in every case, so a zero time clears it.
	        RecordingORM.getInstance().saveRecording(recording);
	        
	        /* Save action */	 
	        saveAction();   
        }

	}
}
