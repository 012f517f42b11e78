package com.garraren.core.task;

import com.garraren.core.api.API;
import com.garraren.core.model.Feed;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIRefreshFeedTask extends APITask implements APITaskListener.APIListenerCallback {

	public static final String TAG = "Spool" + APIRefreshFeedTask.class.getSimpleName();

	// fetch 50 at a time
	private final int mOffset;
	private final int mLimit;

	public APIRefreshFeedTask(
			boolean persistent,
			int offset,
			TaskListener taskListener) {

		super(persistent, taskListener);

		mOffset = offset;
		mLimit = 50;
	}

	@Override
	public void run() {

		if (!isAPIRequestPossible(true)) {
			// do nothing
		} else {
			final User user = User.getInstance();
			final API api = API.getInstance();

			// Authenticated users get their own feed; everyone else gets the public feed. Both use
			// the same offset and limit.
			if (user.isAuthenticated()) {
				api.feed(user.getToken(), mOffset, mLimit, mAPIListener);

			} else {
				api.publicFeed(mOffset, mLimit, mAPIListener);
			}
		}
	}

	@Override
	public void onAPIComplete(boolean ok, JSONObject json) {

		try {
			if (!ok) {
				onAPIError(json);

			} else {
				JSONArray arr;
				if ((arr = json.optJSONArray("collection")) != null) {

					if (arr.length() > 0) {
						final int numAdded = Feed.getInstance().processList(arr, mOffset);

						// A follow-up page is queued only when every returned item was added. For
						// example, offset 0 with 50 added queues offset 50. An empty or missing
						// "collection" ends the chain.
						if (numAdded == arr.length()) {
							/*
							 * There's a better chance there's more stuff on the server
							 * since we got a full page.
							 */
							final int nextOffset = mOffset + numAdded;

							final TaskService service = TaskService.getInstance();
							// Follow-up pages are always persistent and report to the same
							// listener.
							service.addTask(
									new APIRefreshFeedTask(true, nextOffset, mTaskListener));
						}
					} else {
						// An empty page still reports, so an empty feed shows its empty message.
						Feed.getInstance().processList(arr, mOffset);
					}
				}
			}
		} catch (Exception e) {
			onAPIError(e);
		}
	}
}
