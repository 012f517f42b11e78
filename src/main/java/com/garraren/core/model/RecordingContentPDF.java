/*
 * Models PDF content that arrives as a tar of page images described by the "tar" transcoding
 * entry. After download, unarchive extracts the pages next to the archive, stores the page count,
 * first page number and file prefix, then deletes the tar. Each page path is rebuilt from these as
 * directory + prefix + (startingPage + index) + ".png". isUnarchived checks for the page 0 file,
 * and the length overrides switch on it to the unpacked size, so isDownloaded stays true after the
 * tar is gone.
 */
package com.garraren.core.model;

import com.garraren.core.CoreApp;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingContentPDF extends RecordingContent {
	// Data keys
	public static final int DEFAULT_STARTING_PAGE = 0;
	public static final String DATA_STARTING_PAGE = "starting_page";
	public static final String DATA_NUM_PAGES = "file_count";
	public static final String DATA_FILE_PREFIX = "file_prefix";
	public static final String DATA_LAST_PAGE_VIEWED = "last_page_viewed";
	/**
	 * Size of the unpacked pages, read from the tar transcoding entry and not from the top level.
	 */
	public static final String DATA_UNARCHIVED_CONTENT_LENGTH = "contentsize";
	/**
	 * getFilePrefix falls back to this until unarchive stores a prefix.
	 */
	public static final String DEFAULT_FILE_PREFIX = "pdf";
	
	private final String TAG = "Spool" + RecordingContentPDF.class.getSimpleName();
	
	protected RecordingContentPDF(Recording recording, String id, JSONObject data) {
		super(recording, id, data);
	}

	/**
	 * A missing tar entry, or one without a url, gives NO_LOCATION.
	 */
	@Override
	public String getRemoteLocation() {
		String location = NO_LOCATION;
		
		try {
			JSONObject tar = getTranscoding("tar");
			
			if (tar.has(DATA_REMOTE_LOCATION)) {
				location = tar.getString(DATA_REMOTE_LOCATION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return location;
	}
	
	/**
	 * Before extraction this is the tar's size; once page 0 exists it is the unpacked size. For
	 * example, a 5000-byte tar that unpacks to 12000 bytes reports 12000.
	 */
	@Override
	public long getContentLength() {
		long length = 0;
		
		if (isUnarchived()) {
			length = getUnarchivedContentLength();
		} else {
			try {
				JSONObject tar = getTranscoding("tar");
				
				if (tar.has(DATA_CONTENT_LENGTH)) {
					length = tar.getLong(DATA_CONTENT_LENGTH);
				}
			} catch (JSONException je) {
				CoreApp.printStackTrace(je);
			}
		}
		
		return length;
	}
	
	/**
	 * Once extracted, matches getContentLength exactly, which keeps isDownloaded true after the
	 * archive is deleted.
	 */
	@Override
	public long getDownloadedLength() {
		return (isUnarchived()) ? getUnarchivedContentLength() : super.getDownloadedLength();
	}
	
	private long getUnarchivedContentLength() {
		long length = 0;
		
		try {
			JSONObject tar = getTranscoding("tar");
			
			if (tar.has(DATA_UNARCHIVED_CONTENT_LENGTH)) {
				length = tar.getLong(DATA_UNARCHIVED_CONTENT_LENGTH);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return length;
	}

	/**
	 * Skipped after extraction, when the tar has been deleted and there is no archive to measure.
	 */
	@Override
	public void checkLocalCopy() {
		if (!isUnarchived()) {
			super.checkLocalCopy();
		}
	}
	
	/**
	 * Pages go before the archive. Because isUnarchived then turns false, the base step records
	 * the tar's size rather than the unpacked size.
	 */
	@Override
	public void deleteLocalCopy() {
		// getNumPages is read again on each pass; with no stored count it yields 0 and no page is
		// deleted.
		for (int i = 0; i < getNumPages(); i++) {
			File f = new File(getLocalFilePathForPage(i));
	
			// Delete the file if it exists
			if (f != null && !f.isDirectory() && f.length() > 0) {
				f.delete();
			}
		}
		
		super.deleteLocalCopy();
	}
	
	/* SPECIFIC */
	
	public void unarchive() {
		// Runs only when the tar is fully downloaded and page 0 does not exist yet, so a repeat
		// call after success does nothing.
		if (isDownloaded() && !isUnarchived()) {
			try {
				File tar = getLocalFilePointer();
				
				// Untar file in place
				List<File> resultFiles = Utils.untar(tar, new File(getParentDirectory()));
				int numPages = resultFiles.size();
				
				// Set number of pages
				setNumPages(numPages);
				
				// With no extracted files the page count is stored as 0 and the archive is kept.
				if (numPages > 0) {
					// Get starting page number/prefix by searching for naming convention
					String startingFile = resultFiles.get(0).getAbsolutePath();
					// Takes the digits just before ".png" in the first extracted file. For
					// example, <dir>/pdf1.png gives starting page 1; removing the directory and
					// then "1.png" leaves prefix "pdf".
					Pattern p = Pattern.compile(".*?(\\d+)\\.png");
					Matcher m = p.matcher(startingFile);
					
					if (m.find()) {
						int startingPage = Integer.valueOf(m.group(1));
						String filePrefix = startingFile.replace(getParentDirectory(), "").replace(String.valueOf(startingPage) + ".png", "");
						
						// Set starting values
						setStartingPage(startingPage);
						setFilePrefix(filePrefix);

						// Clean up archive
						tar.delete();
					}
				}
			} catch (Exception je) {
				je.printStackTrace();
			}
		}
	}
	
	/**
	 * Looks for a non-empty file at page 0's path, built from the stored prefix and starting page,
	 * or from the defaults before unarchive stores them.
	 */
	public boolean isUnarchived() {
		File f = new File(getLocalFilePathForPage(0));
		
		return f != null && !f.isDirectory() && f.length() > 0;
	}
	
	/**
	 * Keeps everything up to and including the last '/', so /store/a/doc.tar gives /store/a/;
	 * pages are extracted into this directory.
	 */
	private String getParentDirectory() {
		String parent = getLocalFilePath();
		
		parent = parent.substring(0, parent.lastIndexOf("/") + 1);
		
		return parent;
	}
	
	public String getFilePrefix() {
		String prefix = DEFAULT_FILE_PREFIX;
		
		try {
			if (mData.has(DATA_FILE_PREFIX)) {
				prefix = mData.getString(DATA_FILE_PREFIX);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return prefix;
	}
	
	public void setFilePrefix(String filePrefix) {
		try {
			mData.put(DATA_FILE_PREFIX, filePrefix);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
	
	public int getNumPages() {
		int numPages = 0;
		
		try {
			JSONObject tar = getTranscoding("tar");
			
			if (tar.has(DATA_NUM_PAGES)) {
				numPages = tar.getInt(DATA_NUM_PAGES);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return numPages;
	}
	
	/**
	 * When there is no tar entry, getTranscoding returns a new empty object that is not part of
	 * mData, so the count is not kept.
	 */
	public void setNumPages(int numPages) {
		try {
			JSONObject tar = getTranscoding("tar");
			
			tar.put(DATA_NUM_PAGES, numPages);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
	
	/**
	 * Device-only value that keepLocalState carries over through LOCAL_KEYS.
	 */
	public int getLastPageViewed() {
		int pageNum = RecordingContentPDF.DEFAULT_STARTING_PAGE;
		
		try {
			if (mData.has(DATA_LAST_PAGE_VIEWED)) {
				pageNum = mData.getInt(DATA_LAST_PAGE_VIEWED);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return pageNum;
	}
	
	public void setLastPageViewed(int pageNum) {
		try {
			mData.put(DATA_LAST_PAGE_VIEWED, pageNum);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
	
	/**
	 * Stays at DEFAULT_STARTING_PAGE until unarchive stores the number from the first page's file
	 * name.
	 */
	public int getStartingPage() {
		int pageNum = RecordingContentPDF.DEFAULT_STARTING_PAGE;
		
		try {
			if (mData.has(DATA_STARTING_PAGE)) {
				pageNum = mData.getInt(DATA_STARTING_PAGE);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return pageNum;
	}
	
	// This is the page number that the files we've downloaded begin with
	public void setStartingPage(int pageNum) {
		try {
			mData.put(DATA_STARTING_PAGE, pageNum);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
	
	/* FILES & REMOTE LOCATIONS */
	
	public ArrayList<String> getLocalFilePathForPages() {
		ArrayList<String> files = new ArrayList<String>(getNumPages());
	
		for (int i = 0; i < getNumPages(); i++) {
			files.add(getLocalFilePathForPage(i));
		}
		
		return files;
	}
	
	/**
	 * Adds the zero-based index to the starting page; for example, prefix pdf, start 1 and index 2
	 * give <dir>/pdf3.png.
	 */
	public String getLocalFilePathForPage(int pageNum) {
		return getParentDirectory() + getFilePrefix() + (getStartingPage() + pageNum) + ".png";
	}
	
	public ArrayList<String> getRemoteLocationsForPages() {
		ArrayList<String> locations = new ArrayList<String>(getNumPages());
		
		for (int i = 0; i < getNumPages(); i++) {
			locations.add(getRemoteLocationForPage(i));
		}
		
		return locations;
	}
	
	/**
	 * Swaps the storage directory inside the local page path for the app's base URL, so remote
	 * page URLs mirror the local layout. A path without that directory comes back unchanged.
	 */
	public String getRemoteLocationForPage(int pageNum) {
		String filePath = getLocalFilePathForPage(pageNum);
		return filePath.replace(DownloadManager.getInstance().getStorageDirectory(), CoreApp.getInstance().getBaseUrl());
	}
}
