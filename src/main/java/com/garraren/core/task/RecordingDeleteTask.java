/*
 * Frees a recording's local files but keeps its entry: the copy is deleted and the recording saved
 * back, rather than the record being removed. An unknown uuid is ignored and no action is logged.
 */
package com.garraren.core.task;

import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

public class RecordingDeleteTask extends Task {

    private static final String TAG = "Spool" + RecordingDeleteTask.class.getSimpleName();

    private String mRecordingUuid = "";

    public RecordingDeleteTask(boolean passively, String recordingUuid, TaskListener taskListener) {
        super(passively, taskListener);
        mRecordingUuid = recordingUuid;
    }

    public void run() {

        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        if(recording != null) {
            recording.deleteLocalCopy();
            RecordingORM.getInstance().saveRecording(recording);
        }

    }

}
