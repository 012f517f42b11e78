/*
 * Changes a recording's visibility and optional note, then logs a VISIBILITY action. If no
 * recording exists for the uuid, nothing is saved and no action is logged.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Action;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRecordingSetVisibilityTask extends ActionTask {

	private final String mVisibility;
	private final String mNote;

	public ActionRecordingSetVisibilityTask(boolean isAutoTask, String recordingUuid, String visibility, String note, TaskListener taskListener) {
		super(isAutoTask, recordingUuid, System.currentTimeMillis(), taskListener);

		mVisibility = visibility;
		mNote = note;
	}

	@Override
	protected Action.ActionType getActionType() {
		return Action.ActionType.VISIBILITY;
	}

	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {

		/* Load recording and update its visibility */
		Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
		if(recording != null) {

			/* Set visibility values */
			recording.setVisibility(mVisibility);


			// A null note keeps the recording's existing note instead of clearing it.
			if(mNote != null) {
				recording.setNote(mNote);
			}

			// The recording is saved before saveAction, so the local change is stored before the
			// action is logged.
			RecordingORM.getInstance().saveRecording(recording);
			
			/* Save action */	
			saveAction();
		}

	}

	@Override
	protected JSONObject getJSONArgs() {

		JSONObject jsonObject = super.getJSONArgs();

		try {
			jsonObject.put("visibility", mVisibility);
			// The note goes out under the key "message". With org.json a null value removes the
			// key, so a null note is simply absent from the args.
			jsonObject.put("message", mNote);
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}

		return jsonObject;

	}
}
