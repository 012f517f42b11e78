/*
 * Image content whose preview is its own file, so the relative preview path comes from its own
 * remote location and not from a separate preview item.
 */
package com.garraren.core.model;

import com.garraren.core.download.DownloadManager;

import org.json.JSONObject;

public class RecordingContentImage extends RecordingContent {
	@SuppressWarnings("unused")
	private final String TAG = "Spool" + RecordingContentImage.class.getSimpleName();
	
	protected RecordingContentImage(Recording recording, String id, JSONObject data) {
		super(recording, id, data);
	}

	@Override
	public String getPreviewRelativeFilePath() {
		return DownloadManager.getInstance().getRelativeFilePath(getRemoteLocation());		
	}
}
