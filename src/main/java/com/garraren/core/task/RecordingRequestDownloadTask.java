/*
 * Loads a recording by uuid and, if a local copy is already cached, saves it and stops. Otherwise
 * it asks the recording whether a download fits in the cache. The download is approved and queued
 * with the download manager, or the refusal is reported to the listener. The fit check runs at
 * most twice: first counting only the recordings that can expire, then, on NOT_ENOUGH_MEMORY, also
 * counting the extras directory's size as reclaimable space. A missing recording ends the task
 * silently.
 */
package com.garraren.core.task;

import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.SystemRequestHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class RecordingRequestDownloadTask extends Task {
    private static final String TAG = "Spool" + RecordingRequestDownloadTask.class.getSimpleName();

    private final String mRecordingUuid;
    private final DownloadRequest.RequestType mRequestType;

    public RecordingRequestDownloadTask(DownloadRequest.RequestType requestType, String recordingUuid, TaskListener listener) {
        // Only AUTODOWNLOAD requests become auto tasks, so the task loop posts them at the back of
        // its queue; every other request type is posted at the front.
        super((requestType == DownloadRequest.RequestType.AUTODOWNLOAD), listener);

        mRecordingUuid = recordingUuid;
        mRequestType = requestType;
    }

    @Override
    public void run() {
        Recording recording = RecordingORM.getInstance().loadRecording(mRecordingUuid);
        if (recording == null) {
            return;
        }

        // checkLocalCopy may change the cache status. If it reports CACHED, that status is
        // persisted and no download is requested.
        recording.checkLocalCopy();
        if (recording.getCacheStatus() == Recording.CacheStatus.CACHED) {
            RecordingORM.getInstance().saveRecording(recording);
            return;
        }

        long cacheUsed = RecordingORM.getInstance().getCacheUsed();

        // The cutoff passed to both getRecordingsToExpire and requestDownload is the current time
        // for FORCED requests and this recording's creation time for every other type.
        long expireContentBefore;
        if (mRequestType == DownloadRequest.RequestType.FORCED)
            expireContentBefore = System.currentTimeMillis();
        else
            expireContentBefore = recording.getCreatedAt();

        RecordingExpirationList expirableContent = RecordingORM.getInstance().getRecordingsToExpire(expireContentBefore);
        // The final argument is the extra reclaimable space; the first attempt offers none.
        SystemRequestHandler.RequestResponse response = recording.requestDownload(mRequestType, cacheUsed, expirableContent, expireContentBefore, 0L);
        if (response == SystemRequestHandler.RequestResponse.NOT_ENOUGH_MEMORY) {
            // retry, also counting the extras directory as reclaimable space
            long expirableExtras = FileUtils.sizeOfDirectory(new File(DownloadManager.getInstance().getExtrasStorageDirectory()));
            response = recording.requestDownload(mRequestType, cacheUsed, expirableContent, expireContentBefore, expirableExtras);
        }

        if (response == SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED) {
            DownloadManager.getInstance().queueRequest(recording, mRequestType, System.currentTimeMillis());
        } else {
            dispatchRequestResponse(response);
        }
    }
}
