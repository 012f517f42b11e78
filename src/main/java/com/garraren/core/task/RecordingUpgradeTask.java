/*
 * Upgrades one recording per run: it takes the next uuid the ORM reports, upgrades that recording
 * to the app's version number, rechecks its local copy and saves it. It then queues a new non-auto
 * upgrade task, which the loop posts at the front of its queue, so the chain continues until the
 * ORM returns an empty string.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;

public class RecordingUpgradeTask extends Task {
    private static final String TAG = "Spool" + RecordingUpgradeTask.class.getSimpleName();

    public RecordingUpgradeTask(boolean isAutoTask, TaskListener listener) {
        super(isAutoTask, listener);
    }

    @Override
    public void run() {
        String recordingUuid = RecordingORM.getInstance().getNextRecordingToUpgrade();
        // An empty uuid ends the chain; the equals call requires the ORM to return a non-null
        // string.
        if (recordingUuid.equals("")) {
            return;
        }

        Recording recording = RecordingORM.getInstance().loadRecording(recordingUuid);
        recording.upgradeToDbVersion(CoreApp.getInstance().getAppVersionNumber());
        recording.checkLocalCopy();

        RecordingORM.getInstance().saveRecording(recording);

        // keep going until no recording is left to upgrade
        TaskService.getInstance().addTask(new RecordingUpgradeTask(false, null));
    }
}
