/*
 * Loads a recording by uuid, sets its view progress to the given value and saves it back. If no
 * recording is stored under that uuid, the task ends without writing anything.
 */
package com.garraren.core.task;

import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;

public class RecordingSaveProgressTask extends Task {
    private final String mRecordingUuid;
    private final int mViewProgress;

    public RecordingSaveProgressTask(boolean isAutoTask, String recordingUuid, int viewProgress, TaskListener listener) {
        super(isAutoTask, listener);

        mRecordingUuid = recordingUuid;
        mViewProgress = viewProgress;
    }

    @Override
    public void run() {
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        if (recording == null) {
            return;
        }

        recording.setViewProgress(mViewProgress);
        RecordingORM.getInstance().saveRecording(recording);
    }
}
