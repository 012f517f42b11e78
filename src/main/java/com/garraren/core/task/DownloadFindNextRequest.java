package com.garraren.core.task;

import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingCacheData;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.SystemRequestHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DownloadFindNextRequest extends Task {

    public static final String TAG = "Spool" + DownloadFindNextRequest.class.getSimpleName();

    /**
     * Always an automatic task, with no listener to report to.
     */
    public DownloadFindNextRequest() {
        super(true, null);
    }

    public void run() {

        /* Only search for next request if the manager should find a request */
        if(DownloadManager.getInstance().shouldFindRequest()) {

            /* Only create next request if system determines we can create one */
            SystemRequestHandler.RequestResponse response = SystemRequestHandler.canDownload(DownloadRequest.RequestType.AUTODOWNLOAD);
            // The system-wide autodownload check runs once, before any recording is checked.
            if (response == SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED) {

                /* Find current cache */
                long currentCache = RecordingORM.getInstance().getCacheUsed();

                /* Find next recording to download */
                ArrayList<RecordingCacheData> recordingsToDownload = RecordingORM.getInstance().getRecordingsToDownload();
                RecordingExpirationList expirableContent = RecordingORM.getInstance().getRecordingsToExpire(System.currentTimeMillis());

                /* Figure out how much space we can expire */
                long expirableExtras = FileUtils.sizeOfDirectory(new File(DownloadManager.getInstance().getExtrasStorageDirectory()));
                for (RecordingCacheData data : recordingsToDownload) {

                    Recording recording = RecordingORM.getInstance().loadRecording(data.getUuid());

                    /* If the download is approved, queue it */
                    long expireContentBefore = data.getCreatedAt();
                    response = recording.requestDownload(DownloadRequest.RequestType.AUTODOWNLOAD, currentCache, expirableContent, expireContentBefore, expirableExtras);
                    if (response == SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED) {

                        /* Add recording to the task */
                        DownloadManager.getInstance().queueRequest(recording, DownloadRequest.RequestType.AUTODOWNLOAD, System.currentTimeMillis());
                        // At most one request is queued per run. The first approved recording
                        // wins, so list order sets priority.
                        break;
                    }
                }
            }
        }
    }
}
