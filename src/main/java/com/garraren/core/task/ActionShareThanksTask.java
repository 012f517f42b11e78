package com.garraren.core.task;

import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

/******************************************************************
 * Thanks a sharer and records the action
 ******************************************************************/
public class ActionShareThanksTask extends ActionTask {
	
	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionShareThanksTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {super(isAutoTask, recordingUuid, happenedAt, taskListener);}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	protected Action.ActionType getActionType() {
		return Action.ActionType.THANKS;
	}
	
	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {

		/* Load recording and make sure we haven't already thanked it */
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        if(recording != null) {
	        long recordingLastThanked = recording.getThankedAt();
	        // Only a time later than the stored thank time is saved and logged. For example,
	        // stored 700 and action 700 or 650 does nothing, so one thanks is not logged twice.
	        if(mActionCreatedAt > recordingLastThanked) {
		        recording.setThankedAt(mActionCreatedAt);
		        RecordingORM.getInstance().saveRecording(recording);
		        saveAction();
	        }
        }

	}
}
