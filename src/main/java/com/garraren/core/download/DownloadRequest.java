package com.garraren.core.download;

import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingContent;
import com.garraren.core.model.RecordingContentPDF;
import com.garraren.core.orm.RecordingORM;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

public class DownloadRequest implements Runnable
{
	private static final String TAG = "Spool" + DownloadRequest.class.getSimpleName();
	
	private static final int MIN_UPDATE_FREQUENCY = 64*1000;
	private static final int MAX_BUFFER_SIZE = 8192;
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int SOCKET_TIMEOUT = 30000;
	
	public enum RequestType
	{
		FORCED,
		USER_REQUEST,
		AUTODOWNLOAD
	}
	
	public interface DownloadRequestListener
	{
		public void onRequestFinished(DownloadRequest request);
	}
	
	private final DownloadRequestListener mListener;
	private final Recording mRecording;
	private final RequestType mRequestType;
	private final Long mRequestedAt;
	private final Thread mThread;
	/**
	 * Volatile so the download thread sees a stop() call made on another thread.
	 */
	private volatile boolean mStopRequested;
	
	public DownloadRequest(Recording recording, RequestType requestType, long requestedAt, DownloadRequestListener listener)
	{
		mRecording = recording;
		mRequestType = requestType;
		mRequestedAt = requestedAt;
		mListener = listener;
		// The thread is created once per request, and Thread.start fails on a second call, so each
		// request can run only once.
		mThread = new Thread(this);
		mStopRequested = false;
	}
	
	public void start()
	{
		mThread.start();
	}

	public void stop()
	{
		mStopRequested = true;
	}
	
	public Recording getRecording()
	{
		return mRecording;
	}
	
	public RequestType getRequestType()
	{
		return mRequestType;
	}
	
	public long getRequestedAt()
	{
		return mRequestedAt;
	}

	@Override
	public void run()
	{
		Iterator<RecordingContent> contentIterator = mRecording.getContentIterator();
		while(contentIterator.hasNext() && !mStopRequested)
		{
			RecordingContent content = contentIterator.next();
			// Only content that recorded successfully, has a positive length and is not yet
			// downloaded is fetched.
			if(!content.isDownloaded() && content.getContentLength() > 0 && content.getRecordingStatus() == RecordingContent.ContentRecordingStatus.SUCCEEDED)
			{
				downloadContent(content);
				checkToUnarchiveContent(content);
			}
		}
		
		//Notify listener
		if(mListener != null)
		{
			// Called even after a stop, so the listener can clear its active entry.
			mListener.onRequestFinished(this);
		}
	}
	
	private boolean downloadContent(RecordingContent content)
	{
		boolean result = false;
		RandomAccessFile fout = null;
		InputStream in = null;
		HttpURLConnection connection = null;
		
		try
		{
			//Download file (or continue previous download)
			File destinationFile = content.getLocalFilePointer();
			
			//If the file already exists on the local machine, but we haven't
			//flagged it as downloaded, we might already have the local file
			//there, so a force check should be done to see that the
			//local file is the complete size of the remote.
			boolean fileAlreadyExists = false;
			// A local file of exactly the expected length counts as complete, and no connection is
			// made.
			if(destinationFile != null && !destinationFile.isDirectory() && destinationFile.exists())
			{
				//Local file exists. Does it contain the remote object?
				if(destinationFile.length() == content.getContentLength())
				{
					fileAlreadyExists = true;
				}
			}
			
			if(fileAlreadyExists)
			{
				result = true;
			}
			else
			{
				//Create parent directory to perform download
				destinationFile.getParentFile().mkdirs();
			
				long totalFileLength = content.getContentLength();
				// The length of an existing partial file is the resume offset. A missing file has
				// length 0, which gives "bytes=0-".
				long downloadedFileLength = destinationFile.length();
				long cumulativeFileLength = 0;
				
				URI remoteLocation = URI.create(content.getRemoteLocation());
				URL url = remoteLocation.toURL();
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(SOCKET_TIMEOUT);
				connection.setRequestProperty("Range", "bytes=" + downloadedFileLength + '-');
				connection.setRequestProperty("User-Agent", "AndroidDownloadManager");
				connection.connect();
				
				int responseCode = connection.getResponseCode();
				if((responseCode / 100) == 2) // Make sure it's a valid response
				{
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						// The server ignored the range and sends the whole file, which replaces the
						// partial one from its start.
						downloadedFileLength = 0;
					}
					int responseLength = connection.getContentLength();
					// The response carries only the remaining bytes. For example, 4000 bytes on
					// disk plus a 6000-byte response gives 10000.
					totalFileLength = downloadedFileLength + responseLength;
					updateDownloadStats(content, downloadedFileLength, totalFileLength); //Update the stats before any data is transferred.

					in = connection.getInputStream();
					fout = new RandomAccessFile(destinationFile, "rw");
					// Writing continues after the bytes already on disk, or from the start when the
					// whole file comes.
					fout.seek(downloadedFileLength);
					
					// Progress is saved every max(64000, 1% of the response) bytes; for example, a
					// 10,000,000-byte response saves every 100,000 bytes.
					long updateFrequency = Math.max(MIN_UPDATE_FREQUENCY, (long)(responseLength * 0.01f));
					// The buffer is no larger than the response and at least 16 bytes, which also
					// covers a -1 (unknown) length. A 500-byte response uses a 500-byte buffer.
					int bufferSize = Math.min(responseLength, MAX_BUFFER_SIZE);
					bufferSize = Math.max(bufferSize, 16); //A little more robustness
					byte[] buffer = new byte[bufferSize];
					int c = 0;
					
					while(!mStopRequested && (c = in.read(buffer)) != -1)
					{
						fout.write(buffer, 0, c);
						downloadedFileLength += c;
						cumulativeFileLength += c;
						if (cumulativeFileLength > updateFrequency)
						{
							updateDownloadStats(content, downloadedFileLength, totalFileLength);
							cumulativeFileLength = 0;
						}
					}
					
					//Update after download finished...
					updateDownloadStats(content, downloadedFileLength, totalFileLength);
					// True only when the byte count reaches the expected total; a stop or a short
					// stream gives false.
					result = downloadedFileLength == totalFileLength;
				}
				else
				{
					if(CoreApp.canLog())
					{
						Log.i(TAG, "Received response code: " + responseCode);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a 30-second connect or read timeout, leaves the result false.
			CoreApp.printStackTrace(e);
		}
		finally
		{
			if(fout != null)
			{
				try
				{
					fout.close();
				}
				catch(IOException e)
				{
					CoreApp.printStackTrace(e);
				}
			}
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					CoreApp.printStackTrace(e);
				}
			}
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		
		return result;
	}
	
	//Note: Update db if/as download progresses
	private void updateDownloadStats(RecordingContent content, long downloadedFileLength, long totalFileLength)
	{
		// Nothing is saved once a stop has been requested.
		if(!mStopRequested)
		{
			content.setLocalCopyStats(downloadedFileLength, totalFileLength);
			mRecording.checkCacheStatus();
			RecordingORM.getInstance().saveRecording(mRecording);
		}
	}
	
	private void checkToUnarchiveContent(RecordingContent content)
	{
		if(content.getType() == RecordingContent.ContentType.PDF)
		{
			// PDF-type content is expected to be a RecordingContentPDF instance.
			RecordingContentPDF pdfContent = (RecordingContentPDF)content;
			pdfContent.unarchive();
		}
	}
}
