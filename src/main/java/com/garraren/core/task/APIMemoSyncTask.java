/*
 * Requests memos using the user's latest memo uuid, stores them through MemoORM, then raises
 * notifications for them. The reply arrives in onAPIComplete, which builds Memo objects from the
 * JSON, saves them and passes the same list to dispatchNotifications. A recording memo also
 * triggers a list sync.
 */
package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.api.API;
import com.garraren.core.model.Memo;
import com.garraren.core.model.User;
import com.garraren.core.notifier.Notifier;
import com.garraren.core.orm.MemoORM;

import java.util.List;

import org.json.JSONObject;

public class APIMemoSyncTask extends APITask {

	public static final String TAG = "Spool" + APIMemoSyncTask.class.getSimpleName();


	public APIMemoSyncTask(boolean persistent, TaskListener taskListener) {

		super(persistent, taskListener);
	}

	@Override
	public void run() {

		if (isAPIRequestPossible(false)) {
			final User user = User.getInstance();
			final API api = API.getInstance();

			api.getMemosSince(user.getToken(), user.getLatestMemoUuid(), mAPIListener);
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				MemoORM orm = MemoORM.getInstance();
				List<Memo> memos = orm.createMemos(json);
				// Notifications are dispatched only after the memos are saved. An exception in
				// either step skips them and goes to onAPIError.
				orm.updateMemos(memos);

				dispatchNotifications(memos);
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}

	private void dispatchNotifications(List<Memo> memos) {

		// Set by any recording memo, so syncList runs once after the loop however many recording
		// memos arrived. Memo types with no case here raise nothing.
		boolean newRec = false;

		for (Memo memo : memos) {
			final Memo.MemoType memoType = memo.getType();

			switch (memoType) {

			case FRIENDS_JOINED:
			case THANKS_SENT:
				final String mess = memo.getMessage();

				Notifier.getInstance().onFriendsUpdate(mess);
				break;

			case RECORDING_FINISHED:
			case RECORDING_SENT:
				final String recMess = memo.getMessage();
				final String recUUID = memo.getRecordingUuid();

				Notifier.getInstance().onRecordingFinished(recMess, recUUID);
				newRec = true;
				break;
			}
		}

		if (newRec) {
			// grab the new recordings
			CoreApp.getInstance().syncList();
		}
	}
}
