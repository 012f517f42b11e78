/*
 * Logs an enqueue action for a recording without changing the recording itself. The inherited run
 * only calls saveAction, which stores the JSON from getJSONArgs under the next action number and
 * queues a local-log sync task.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionEnqueueTask extends ActionTask {

    public static final String TAG = "Spool" + ActionEnqueueTask.class.getSimpleName();

    private final String mUrl;
    private final String mVisibility;
    private final String mMessage;


    public ActionEnqueueTask(boolean isAutoTask, String recordingUuid, String url, String visibility, String message, TaskListener taskListener) {

        // The timestamp is taken here, so the logged createdAt is when the task was built, not
        // when it later runs.
        super(isAutoTask, recordingUuid, System.currentTimeMillis(), taskListener);

        mUrl = url;
        mVisibility = visibility;
        mMessage = message;

    }

    @Override
    protected Action.ActionType getActionType() {
        return Action.ActionType.ENQUEUE;
    }

    @Override
    protected JSONObject getJSONArgs() {

        JSONObject jsonObject = super.getJSONArgs();

        try {
            jsonObject.put("url", mUrl);
            jsonObject.put("visibility", mVisibility);
            jsonObject.put("message", mMessage);

        } catch (JSONException e) {
            CoreApp.printStackTrace(e);
        }

        return jsonObject;

    }

}
