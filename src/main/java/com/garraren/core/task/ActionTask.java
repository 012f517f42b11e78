package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Action;
import com.garraren.core.orm.ActionORM;
import com.garraren.core.service.TaskService;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************
 * Abstract class for an action
 ******************************************************************/
public abstract class ActionTask extends Task {

	/**
	 * Sent as "recordingUuid" in every action's JSON. Batch shares put a combined uuid string
	 * here.
	 */
	protected final String mRecordingUuid;
	protected final long mActionCreatedAt;
	
	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public ActionTask(boolean isAutoTask, String recordingUuid, long happenedAt, TaskListener taskListener) {
		
		super(isAutoTask, taskListener);
		
		/* Set field */
		mRecordingUuid = recordingUuid;
		mActionCreatedAt = happenedAt;
		
	}

	/******************************************************************
	 * Gets the type of action we're using for this class
	 ******************************************************************/
	abstract protected Action.ActionType getActionType();
	
	/******************************************************************
	 * Executes default task
	 ******************************************************************/
	public void run() {
		
		/* Save action */
    	saveAction();
    	
	}
	
	/******************************************************************
	 * Saves action into action ORM and adds task to sync with API
	 ******************************************************************/
	protected void saveAction() {
		
		/* Figure out the latest number we have */
		Action newestAction = ActionORM.getInstance().getNewestAction();
		// Numbers count up from the newest stored action. An empty log gives 0, and newest 41
		// gives 42.
		int newActionNumber = newestAction != null ? newestAction.getNumber() + 1 : 0;

    	/* Add to ORM */
        ActionORM.getInstance().saveAction(new Action(newActionNumber, getJSONArgs()));

		/* Run API task */
        TaskService.getInstance().addTask(new APISyncLocalLogTask(true, false, null));

	}
	
	/******************************************************************
	 * Gets action type as JSON object
	 ******************************************************************/
	protected JSONObject getJSONArgs() {
		
		/* Save action as a string */
    	JSONObject jsonObject = new JSONObject();
		try {
			// type, createdAt and recordingUuid form the base that subclasses add their own keys
			// to.
			jsonObject.put("type", getActionType().toString());
			jsonObject.put("createdAt", mActionCreatedAt);
			jsonObject.put("recordingUuid", mRecordingUuid);
		}
		catch (JSONException e) {
			// On a JSONException the object is returned with whatever keys were already put.
			CoreApp.printStackTrace(e);
		}
		
		return jsonObject;
	}
}
