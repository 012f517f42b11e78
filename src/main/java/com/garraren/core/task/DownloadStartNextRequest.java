/*
 * Decides whether a queued download may start and, if so, frees space and tells the
 * DownloadManager to start its next request. A recording already cached starts at once. Otherwise
 * the request must pass SystemRequestHandler, after which space is found in up to three tiers:
 * free space alone, then deleting the whole extras directory, then expiring cached recordings
 * through CacheResizeTask.expire. If no tier succeeds, run ends without starting anything.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DownloadStartNextRequest extends Task {

    private static final String TAG = "Spool" + DownloadStartNextRequest.class.getSimpleName();

    private final DownloadRequest mNextRequest;

    public DownloadStartNextRequest(DownloadRequest nextRequest) {
        // Only AUTODOWNLOAD requests are marked as automatic tasks, and no listener is attached.
        super(nextRequest.getRequestType() == DownloadRequest.RequestType.AUTODOWNLOAD, null);
        mNextRequest = nextRequest;
    }

    public void run() {

        /* Get request recording */
        boolean downloadApproved = false;
        Recording recording = mNextRequest.getRecording();

        /* Check if the recording is locally cached */
        recording.checkLocalCopy();
        if(recording.getCacheStatus() == Recording.CacheStatus.CACHED) {
            downloadApproved = true;
        }

        /* Otherwise, authorize the download if the system allows us to */
        else {

            /* Find the size available to expire */
            long sizeNeeded = recording.getTotalContentLength();
            long currentCache = RecordingORM.getInstance().getCacheUsed();
            // Only recordings created before this one may be expired, except for FORCED requests,
            // which may expire anything created before now.
            long expireContentBefore = mNextRequest.getRequestType() != DownloadRequest.RequestType.FORCED ? recording.getCreatedAt() : System.currentTimeMillis();
            RecordingExpirationList expirationList = RecordingORM.getInstance().getRecordingsToExpire(expireContentBefore);
            long expirableContent = expirationList.getExpirableBytes();

            /* Check if the system warrants us to perform this download */
            long expirableExtras = 0;
            // The first check ignores extras; the extras directory is only measured if space alone
            // is reported insufficient.
            SystemRequestHandler.RequestResponse response = SystemRequestHandler.canDownloadRecording(sizeNeeded, currentCache, expirableContent, expirableExtras, mNextRequest.getRequestType());
            if(response == SystemRequestHandler.RequestResponse.NOT_ENOUGH_MEMORY) {
                expirableExtras = FileUtils.sizeOfDirectory(new File(DownloadManager.getInstance().getExtrasStorageDirectory()));
                response = SystemRequestHandler.canDownloadRecording(sizeNeeded, currentCache, expirableContent, expirableExtras, mNextRequest.getRequestType());
            }
            if(response == SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED) {

                /* Figure out if extras should be deleted or cache be expired*/
                long spaceAvailable = Math.min(Utils.Memory.getAvailableExternalMemorySize(), User.getInstance().getCacheSizeBytes() - currentCache);
                // spaceAvailable is the lower of free external storage and unused cache quota,
                // e.g. quota 500, used 450, free 1000 gives 50. With extras 40 and expirable 200,
                // a 60-byte download deletes extras (60 < 90) and a 150-byte one expires content
                // (150 < 250).
                long approvedWithExtras = spaceAvailable + expirableExtras;
                long approvedWithExpiration = spaceAvailable + expirableContent;

                /* If we have enough available without deleting anything, then approve immediately */
                if(sizeNeeded < spaceAvailable) {
                    // Comparisons are strict, so a size exactly equal to a limit falls through to
                    // the next tier.
                    downloadApproved = true;
                }

                /* Otherwise, figure out if extras can help */
                else if(sizeNeeded < approvedWithExtras) {
                    try {
                        // The whole extras directory is deleted, not just the shortfall. If
                        // deletion throws, the request is not approved and expiration is not
                        // tried.
                        FileUtils.deleteDirectory(new File(DownloadManager.getInstance().getExtrasStorageDirectory()));
                        downloadApproved = true;
                    } catch (IOException e) {
                        CoreApp.printStackTrace(e);
                    }
                }

                /* Otherwise, start expiring the recordings left */
                else if(sizeNeeded < approvedWithExpiration) {

                    /* Expire local content */
                    long expiredContent = CacheResizeTask.expire(sizeNeeded - spaceAvailable, expirationList);
                    // expire returns zero and deletes nothing unless it gathered at least the
                    // shortfall, so a partial expiration leaves the download unapproved.
                    if(expiredContent >= sizeNeeded - spaceAvailable) {
                        downloadApproved = true;
                    }
                }
            }
        }

        /* Start next request if approved */
        if(downloadApproved) {
            DownloadManager.getInstance().startNextRequest();
        }
    }
}
