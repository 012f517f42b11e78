package com.garraren.core.download;

import android.os.Environment;

import com.garraren.core.collection.ConcurrentValueSortedMap;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.Recording;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.Utils;

import java.io.File;
import java.net.URI;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager implements DownloadRequest.DownloadRequestListener
{
	private static final String TAG = "Spool" + DownloadManager.class.getSimpleName();
	
	//Download Locations
	public static final String DOWNLOAD_ROOT_DIRECTORY = ".spool/";
	public static final String DOWNLOAD_EXTRAS_DIRECTORY = "extras/";
	public static final String DOWNLOAD_EXTRAS_FACEBOOK_THUMBNAIL_DIRECTORY = "fb/";
	public static final String DOWNLOAD_EXTRAS_RECORDING_ASSET_DIRECTORY = "r/";
	public static final String DOWNLOAD_EXTRAS_AVATAR_DIRECTORY = "av/";
	public static final String NO_MEDIA_FILENAME = "/.nomedia";
	
	//Download Handling
	public static final long CONTENT_LENGTH_LIMIT_FOR_HTTP_RETRIEVAL = 256*1024L;
	public static final int CONTENT_NOT_QUEUED_FOR_DOWNLOAD = -1;
	
	/**
	 * Created eagerly, so one instance exists before any caller asks for it.
	 */
	private static DownloadManager sDownloader = new DownloadManager();
	
	private final RecordingDownloadRequestComparator mRequestComparator = new RecordingDownloadRequestComparator();
	/**
	 * The same comparator orders the queue and decides whether a repeated request replaces a
	 * queued one.
	 */
	private final ConcurrentValueSortedMap<String, DownloadRequest> mQueuedRequests = new ConcurrentValueSortedMap<String, DownloadRequest>(mRequestComparator);
	private ConcurrentHashMap<String, DownloadRequest> mActiveRequests = new ConcurrentHashMap<String, DownloadRequest>();
	
	private DownloadManager()
	{
	}
	
	public static DownloadManager getInstance()
	{
		return sDownloader;
	}

	/// Checks if a new round of DownloadRequests should be found, i.e. nothing
	/// is queued or active.  This is a quick method that can be called many times.
	public synchronized boolean shouldFindRequest()
	{
		return mQueuedRequests.size() == 0 && mActiveRequests.size() == 0;
	}
	
	public synchronized void queueRequest(Recording recording, DownloadRequest.RequestType requestType, long requestedAt)
	{
		DownloadRequest newRequest = new DownloadRequest(recording, requestType, requestedAt, this);
		
		boolean addRequest;
		if(!mQueuedRequests.containsKey(recording.getUuid()))
		{
			addRequest = true;
		}
		else
		{
			//If we already have a request, only replace it if the new request has a higher priority
			DownloadRequest oldRequest = mQueuedRequests.get(recording.getUuid());
			// A result above 0 means the old request sorts after the new one, so the new one has
			// the lower type ordinal or the earlier time. Equal type and time give -1, so the old
			// request is kept.
			int comparison = mRequestComparator.compare(oldRequest, newRequest);
			if(comparison > 0)
			{
				//Old request was greater, so add this one
				addRequest = true;
			}
			else
			{
				addRequest = false;
			}
		}

		if(addRequest)
		{
			// Replacing the value re-sorts the uuid under the new request's priority.
			mQueuedRequests.put(recording.getUuid(), newRequest);
			recording.setCacheStatus(Recording.CacheStatus.QUEUED);
			RecordingORM.getInstance().saveRecording(recording);
			
			// Rescheduling runs on every accepted request, including replacements.
			TaskService.getInstance().restartScheduledDownload(true);
		}
	}
	
	public synchronized DownloadRequest peekAtNextRequest()
	{
		return mQueuedRequests.peek();
	}
	
	public synchronized boolean shouldStartNextRequest()
	{
		boolean shouldStart = false;
		// Only one request downloads at a time.
		if(mActiveRequests.size() == 0) // For now, only allow one request at a time.
		{
			DownloadRequest nextRequest = peekAtNextRequest();
			if(nextRequest != null)
			{
				SystemRequestHandler.RequestResponse approval = SystemRequestHandler.canDownload(nextRequest.getRequestType());
				if(approval == SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED)
				{
					shouldStart = true;
				}
			}
		}
		return shouldStart;
	}
	
	public synchronized void startNextRequest()
	{
		if(shouldStartNextRequest())
		{
			// Returns the same request peeked above, because both calls run under this object's
			// lock.
			DownloadRequest nextRequest = mQueuedRequests.poll();
			mActiveRequests.put(nextRequest.getRecording().getUuid(), nextRequest);
			nextRequest.start();
		}
	}

	@Override
	public synchronized void onRequestFinished(DownloadRequest request)
	{
		// Null if the request was already removed by a cancel or a pause; scheduling is restarted
		// in either case.
		DownloadRequest finishedRequest = mActiveRequests.remove(request.getRecording().getUuid());
		if(finishedRequest != null)
		{
			finishedRequest.getRecording().checkLocalCopy();
			RecordingORM.getInstance().saveRecording(finishedRequest.getRecording());
		}
		
		//Restart download request manager, if needed...
		TaskService.getInstance().restartScheduledDownload(true);
	}
	
	/// Checks if any currently active downloads should be paused
	public synchronized void checkToPauseDownload()
	{
		// Entries are removed during this loop. ConcurrentHashMap views tolerate this and never
		// throw ConcurrentModificationException.
		for(DownloadRequest request : mActiveRequests.values())
		{
			DownloadRequest.RequestType requestType = request.getRequestType();
			SystemRequestHandler.RequestResponse requestResponse = SystemRequestHandler.canDownload(requestType);
			if(requestResponse != SystemRequestHandler.RequestResponse.DOWNLOAD_REQUEST_APPROVED)
			{
				//Pause download
				DownloadRequest activeRequest = mActiveRequests.remove(request.getRecording().getUuid());
				// A stopped request's thread cannot be started again, so a new request is queued
				// in its place.
				activeRequest.stop();
				
				//Resave to queue with original request time
				queueRequest(activeRequest.getRecording(), activeRequest.getRequestType(), activeRequest.getRequestedAt());
			}
		}
	}
	
	public synchronized void cancelAllDownloads()
	{
		// cancelDownload removes entries from both maps while these loops iterate, which the
		// concurrent maps permit.
		for(DownloadRequest request : mActiveRequests.values())
		{
			cancelDownload(request.getRecording().getUuid());
		}
		for(DownloadRequest request : mQueuedRequests.values())
		{
			cancelDownload(request.getRecording().getUuid());
		}
	}
	
	public synchronized void cancelDownload(String recordingUuid)
	{
		DownloadRequest queuedRequest = mQueuedRequests.remove(recordingUuid);
		if(queuedRequest != null)
		{
			// Cancelled requests, queued or active, are marked EXPIRED.
			queuedRequest.getRecording().setCacheStatus(Recording.CacheStatus.EXPIRED);
			RecordingORM.getInstance().saveRecording(queuedRequest.getRecording());
		}
		DownloadRequest activeRequest = mActiveRequests.remove(recordingUuid);
		if(activeRequest != null)
		{
			activeRequest.stop();
			activeRequest.getRecording().setCacheStatus(Recording.CacheStatus.EXPIRED);
			RecordingORM.getInstance().saveRecording(activeRequest.getRecording());
		}
	}
	
	public synchronized boolean isQueued(String recordingUuid)
	{
		return mQueuedRequests.containsKey(recordingUuid);
	}
	
	public synchronized boolean isDownloading(String recordingUuid)
	{
		return mActiveRequests.containsKey(recordingUuid);
	}
	
	/// Gets the expected absolute file location of the download.
	/// Note: This is the "full" filename including the media storage directory
	/// if applicable. This method abstracts away the actual storage directory.
	public String getAbsoluteFilePath(String remoteLocation)
	{
		return getStorageDirectory() + getRelativeFilePath(remoteLocation);
	}

	/// Gets the default download directory for Spool.  Ex:
	/// /sdcard/.spool/
	public String getStorageDirectory()
	{
		// Concatenates the external storage File's path with the root directory name.
		return Environment.getExternalStorageDirectory().getPath() + '/' + DOWNLOAD_ROOT_DIRECTORY;
	}
	
	/// Gets the server URI path at which the file is located.
	/// ex: content/1.pdf
	public String getRelativeFilePath(String remoteLocation)
	{
		URI relativeURI = URI.create(remoteLocation);
		// A location whose path is /content/1.pdf gives content/1.pdf.
		return Utils.stripLeadingSlash(relativeURI.getPath());
	}
	
	public String getTempFacebookThumbnailFilePath(String fid, String type)
	{
		return getExtrasStorageDirectory() + DOWNLOAD_EXTRAS_FACEBOOK_THUMBNAIL_DIRECTORY + FacebookAPI.getInstance().getFacebookThumbnailRelativeFilePath(fid, type);
	}
	
	public String getTempRecordingAssetFilePath(String recordingUuid, String remoteLocation)
	{
		//Find the substring of the remote location where the recording id is present. Keep only what comes after
		String[] urlAndAsset = remoteLocation.split(recordingUuid);
		if(urlAndAsset.length == 2)
		{
			return getExtrasStorageDirectory() + DOWNLOAD_EXTRAS_RECORDING_ASSET_DIRECTORY + recordingUuid + urlAndAsset[1];
		}
		else
		{
			// Used when the uuid is absent, repeated, or last in the location.
			return NO_MEDIA_FILENAME; // fail safe
		}
	}
	
	public String getTempAvatarFilePath(String remoteLocation)
	{
		return getExtrasStorageDirectory() + DOWNLOAD_EXTRAS_AVATAR_DIRECTORY + getRelativeFilePath(remoteLocation);
	}
	
	public String getExtrasStorageDirectory()
	{
		String path = getStorageDirectory() + DOWNLOAD_EXTRAS_DIRECTORY;
		new File(path).mkdirs(); // sized by the download tasks, which fail on a missing directory
		return path;
	}
	
	/// Request types with a lower ordinal take priority.
	/// FIFO requests when priorities are even.
	class RecordingDownloadRequestComparator implements Comparator<DownloadRequest>
	{
		@Override
		public int compare(DownloadRequest request0, DownloadRequest request1)
		{
			// Lower ordinals come first: FORCED, then USER_REQUEST, then AUTODOWNLOAD.
			int result = request0.getRequestType().ordinal() - request1.getRequestType().ordinal();
			if(result == 0)
			{
				Long t0 = request0.getRequestedAt();
				Long t1 = request1.getRequestedAt();
				result = t0.compareTo(t1);
				if(result == 0)
				{
					// Never returns 0; requests with equal type and time sort the first argument
					// first.
					result = -1; // protect against "==0"
				}
			}
			
			return result;
		}	
	}
}
