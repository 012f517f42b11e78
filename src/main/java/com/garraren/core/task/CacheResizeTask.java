package com.garraren.core.task;

import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingExpirationData;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;

import java.util.ArrayList;

/**
 * Frees cached recordings when cache use is above the user's cache size.
 */
public class CacheResizeTask extends Task {

    public CacheResizeTask(boolean isAutoTask, TaskListener taskListener) {
        super(isAutoTask, taskListener);
    }

    public void run() {

        /* Figure out how much cache is used */
        long cacheUsed = RecordingORM.getInstance().getCacheUsed();
        long cacheMax = User.getInstance().getCacheSizeBytes();
        // Does nothing unless usage is strictly above the limit.
        if(cacheUsed > cacheMax) {

            /* Figure out how much we can expire */
            RecordingExpirationList expirableRecordings = RecordingORM.getInstance().getRecordingsToExpire(System.currentTimeMillis());
            // The amount to free is the overflow. For example, 600 MB used with a 500 MB limit
            // asks for 100 MB.
            long bytesExpired = expire(cacheUsed - cacheMax, expirableRecordings);

            /* Check whether expiration was successful */
            if(bytesExpired < cacheUsed - cacheMax && mTaskListener != null) {
                mTaskListener.onError(new Exception("Could not resize cache."));
            }
        }
    }

    /**
     * All or nothing. Cached recordings are taken in list order until their downloaded bytes reach
     * bytesNeeded, and only then are they all deleted. Returns the bytes deleted, which may exceed
     * the need, or 0 if the need is not positive or cannot be met.
     */
    public static long expire(long bytesNeeded, RecordingExpirationList expirationList) {

        /* Collect recordings to expire based on how much space is available */
        long expirableBytes = 0;
        long expiredBytes = 0;
        ArrayList<Recording> recordingsToExpire = new ArrayList<Recording>();
        if(bytesNeeded > 0) {
            for (RecordingExpirationData object : expirationList.getExpirationData()) {

                /* Get whether we can expire data */
                Recording recording = RecordingORM.getInstance().loadRecording(object.getUuid());
                if (recording == null) {
                    continue;
                }

                /* Make sure we can expire */
                recording.checkLocalCopy();
                if (recording.getCacheStatus() != Recording.CacheStatus.CACHED) {
                    continue;
                }

                /* Store in list of expirable */
                recordingsToExpire.add(recording);
                expirableBytes += recording.getTotalDownloadedLength();

                /* Check if we hit the max */
                if (expirableBytes >= bytesNeeded) {
                    break;
                }
            }

            /* Expire if there was a sufficient amount */
            if(expirableBytes >= bytesNeeded) {
                for (Recording it : recordingsToExpire) {
                    it.deleteLocalCopy();
                    // Saved after deletion so the stored row matches the removed local copy.
                    RecordingORM.getInstance().saveRecording(it);
                }
                expiredBytes = expirableBytes;
            }
        }

        return expiredBytes;
    }
}
