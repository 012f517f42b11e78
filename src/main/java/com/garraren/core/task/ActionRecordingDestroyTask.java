package com.garraren.core.task;

import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

/******************************************************************
 * Deletes a recording and records the action
 ******************************************************************/
public class ActionRecordingDestroyTask extends ActionTask {

	/**
	 * Unlike the other action tasks, this one logs the action even when no recording is stored.
	 */
	private static final String TAG = "Spool" + ActionRecordingDestroyTask.class.getSimpleName();

	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionRecordingDestroyTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {super(isAutoTask, recordingUuid, happenedAt, taskListener);}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	protected Action.ActionType getActionType() {
		return Action.ActionType.DESTROY;
	}
	
	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {

		/* Delete recording */	        	
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        // Local files are removed before the row is deleted, while the recording object still
        // knows where they are.
        if(recording != null) {
            recording.deleteLocalCopy();
			RecordingORM.getInstance().deleteRecording(recording.getUuid());
		}

        /* Save action unless this is an automatic task */
        if(!isAutoTask()) {
        	// Automatic destroys change local state only. Only user-made ones go into the action
        	// log for syncing.
        	saveAction();
        }
                
    }
}
