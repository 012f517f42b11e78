/*
 * Builds and sends the app's HTTP requests to its server through one shared instance, which is
 * created when the class loads and reads the base URL from CoreApp once. Each endpoint method adds
 * a fixed path to that base, packs its arguments into name-value pairs, and hands them with the
 * caller's HttpTaskListener to a new HttpTask. No method returns data; results and errors reach
 * the caller only through that listener. The static get and post helpers send to any URI with a
 * run mode the caller picks, while each endpoint method fixes its own request type and run mode.
 * The instance also holds a shared GMT date format for timestamps written with a literal Z.
 */
package com.garraren.core.api;

import android.text.TextUtils;

import com.garraren.core.CoreApp;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.HttpTask.HttpTaskListener;
import com.garraren.core.util.HttpTask.Method;
import com.garraren.core.util.HttpTask.Request;
import com.garraren.core.util.RandomString;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class API {
	/**
	 * Constant page size; like the other limits, it affects a request only when a caller passes it
	 * as a limit argument.
	 */
	public static final int LOG_LIMIT = 100;

	/**
	 * Sentinel 0 meaning no limit: userLog and list compare against it and then leave the limit
	 * pair out entirely, so the server picks the page size. suggestedList, feed and publicFeed
	 * don't check it, so passing 0 to them sends limit=0.
	 */
	public static final int LIST_NO_LIMIT = 0;
	public static final int LIST_LIMIT = 50;
	public static final int FEED_LIMIT = 50;
	
	/**
	 * Eager singleton built during class initialization, so CoreApp.getInstance() must already
	 * return an app with its base URL by the time API is first touched. The URL is read only once,
	 * and later changes to it are never seen.
	 */
	private static API sAPI = new API();
	private final String TAG = "Spool" + API.class.getSimpleName();
	/**
	 * Prefix for every endpoint path. Paths are joined to it with no separator, so a base ending
	 * in a slash gives base + "api/list", while a base without one fuses its last segment with the
	 * path.
	 */
	private final String mAPIBaseUrl;
	
	private static final int RANDOM_PASSWORD_LENGTH = 8;
	
	/**
	 * The quoted Z is a literal character, not a zone field, so parsing reads no offset from the
	 * text. The constructor pins the zone to GMT so these values are taken as UTC.
	 */
	private final SimpleDateFormat mCreatedAtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
	
	private API() {
		mAPIBaseUrl = CoreApp.getInstance().getBaseUrl();
		// Without this line the format would use the device's default zone and shift every parsed
		// or formatted time by that zone's offset.
		mCreatedAtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public static API getInstance() {
		return sAPI;
	}
	
	/**
	 * Returns the shared formatter itself, so a change to its zone or pattern affects every user.
	 * SimpleDateFormat keeps mutable state, so callers on several threads need their own
	 * synchronization.
	 */
	public SimpleDateFormat getDateFormat() {
		return mCreatedAtDateFormat;
	}
	
	/**
	 * Appends the URL-encoded pairs to the base's string form and parses the result. The pairs
	 * become name=value joined by & in list order, with form escaping; for (a,1),(b,x y) the tail
	 * is a=1&b=x+y. No ? or other separator is inserted, so the base must already end with the one
	 * wanted. A null list gives an empty tail, and URI.create throws IllegalArgumentException if
	 * the joined string is not a valid URI.
	 */
	public static URI buildUrl(URI base, ArrayList<NameValuePair> paramsIn) {
		// Setup params
		ArrayList<NameValuePair> params;
		if (paramsIn != null) {
			params = paramsIn;
		} else {
			params = new ArrayList<NameValuePair>();
		}
		String url = base.toString() + URLEncodedUtils.format(params, "UTF-8");
		return URI.create(url);
	}
	
	/**
	 * Sends a GET to base with the given pairs and lets the caller choose the run mode, unlike the
	 * endpoint methods below, which each fix theirs. A null list is replaced by an empty one, so
	 * HttpTask always receives a list.
	 */
	public static void get(Method method, URI base, ArrayList<NameValuePair> paramsIn, HttpTaskListener listener) {
		// Setup params
		ArrayList<NameValuePair> params;
		if (paramsIn != null) {
			params = paramsIn;
		} else {
			params = new ArrayList<NameValuePair>();
		}
		
		new HttpTask(base, Request.GET, params, listener).run(method);
	}
	
	/**
	 * POST counterpart of get, with the same null handling; HttpTask decides how the pairs are
	 * carried.
	 */
	public static void post(Method method, URI base, ArrayList<NameValuePair> paramsIn, HttpTaskListener listener) {
		// Setup params
		ArrayList<NameValuePair> params;
		if (paramsIn != null) {
			params = paramsIn;
		} else {
			params = new ArrayList<NameValuePair>();
		}
		
		new HttpTask(base, Request.POST, params, listener).run(method);
	}
	
	/**
	 * Only the keys "text", "image" and "video" are read from issues, and any other entries are
	 * ignored. A missing key gives that pair a null value, since HashMap.get returns null. A null
	 * issues map throws NullPointerException before any request is built.
	 */
	public void sendFeedback(String token, String uuid, HashMap<String, String> issues, String other, HttpTaskListener listener) throws UnsupportedEncodingException {
		URI url = URI.create(mAPIBaseUrl + "api/feedback");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("text", issues.get("text")),
				new BasicNameValuePair("image", issues.get("image")),
				new BasicNameValuePair("video", issues.get("video")),
				new BasicNameValuePair("other", other)
			};

		// Arrays.asList gives a fixed-size view; copying it into an ArrayList yields an ordinary
		// list that keeps the array's pair order. The same two-step build recurs in most methods
		// below.
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));
	
		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * The only endpoint method here run with Method.ASYNC; all the others use Method.SYNC. offset
	 * is sent as its decimal string, so 20 becomes "20".
	 */
	public void search(String query, int offset, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/search/query");
		NameValuePair[] params = new NameValuePair[] {
			new BasicNameValuePair("query", query),
			new BasicNameValuePair("offset", String.valueOf(offset))
		};
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.ASYNC);
	}
	
	/**
	 * Sends the trimmed email under the name userid and the password unchanged, so spaces around
	 * the email are dropped but spaces in the password are kept. A null email throws
	 * NullPointerException from trim before the request is made.
	 */
	public void authenticate(String email, String password, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/auth_with_stats");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("userid", email.trim()),
				new BasicNameValuePair("password", password)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * The one password is sent as both password and confirm_password, so any server-side
	 * confirmation check always matches. A null email fails at trim, as in authenticate.
	 */
	public void register(String email, String name, String password, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "user/register");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email", email.trim()),
				new BasicNameValuePair("name", name),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("confirm_password", password)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Sends only the service name and its access token, with no token of this app, unlike
	 * associateWithService, which also sends the user token.
	 */
	public void authenticateWithService(String service, String accessToken, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "user/auth_with_service_token");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("service", service),
				new BasicNameValuePair("access_token", accessToken)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void associateWithService(String token, String service, String accessToken, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "oauth/associate_service_token");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("service", service),
				new BasicNameValuePair("access_token", accessToken)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Sends the same pairs as associateWithService, minus the access token.
	 */
	public void unlinkService(String token, String service, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "oauth/unlink");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("service", service)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void userSettings(String token, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "user/settings");
		// The trailing comma in the array initializer is legal Java and adds no element, so only
		// the token pair is sent.
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
		};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * email is trimmed but password is not. Placing token last only changes its position in the
	 * encoded form.
	 */
	public void upgradeDeviceAccount(String token, String email, String password, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "user/upgrade_device_account");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email", email.trim()),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("token", token)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Makes a fresh random password of RANDOM_PASSWORD_LENGTH (8) characters on each call and
	 * sends it, but neither stores nor returns it, so the caller never learns it from this method.
	 * A null email becomes "" before trimming, so unlike the other account methods, a missing
	 * email does not throw here.
	 */
	public void provisionDeviceAccount(String email, String deviceId, HttpTaskListener listener) {
		String randomPassword = new RandomString(RANDOM_PASSWORD_LENGTH).nextString();
		URI url = URI.create(mAPIBaseUrl + "user/provision_device_account");
		
		if (email == null) {
			email = "";
		}
		
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email", email.trim()),
				new BasicNameValuePair("device_id", deviceId),
				new BasicNameValuePair("password", randomPassword)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void requestExtensionReminder(String token, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "user/send_extension_reminder");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Builds the list step by step so the limit pair can be left out. offset goes under the name
	 * start; offset 100 with LIST_NO_LIMIT sends only token and start=100, while limit 50 adds
	 * limit=50.
	 */
	public void userLog(String token, int offset, int limit, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/user_log");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("start", String.valueOf(offset)));
		if (limit != LIST_NO_LIMIT) {
			params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, params, listener).run(Method.SYNC);
	}
	
	/**
	 * The two optional pairs are dropped independently: a null lastUuid leaves out since_id, and
	 * LIST_NO_LIMIT leaves out limit. So list(token, null, 0, l) sends the token alone.
	 */
	public void list(String token, String lastUuid, int limit, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/list");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		
		if (lastUuid != null) {
			params.add(new BasicNameValuePair("since_id", lastUuid));
		}
		if (limit != LIST_NO_LIMIT) {
			params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, params, listener).run(Method.SYNC);
	}
	
	public void recordingStatus(String token, ArrayList<String> uuids, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/recording_status");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// The uuids are joined with commas into one value, so [a, b, c] gives "a,b,c" and an empty
		// list sends an empty string. The joined value cannot tell ids apart if any id itself
		// contains a comma.
		params.add(new BasicNameValuePair("uuids", TextUtils.join(",", uuids)));
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, params, listener).run(Method.SYNC);
	}
	
	/**
	 * The uuid argument is sent under enqueue_key, not uuid. url and type travel nested inside the
	 * recording JSON rather than as separate pairs.
	 */
	public void enqueue(String token, String uuid, String url, String type, String visibility, String note, HttpTaskListener listener) {
		URI apiUrl = URI.create(mAPIBaseUrl + "api/enqueue");
		
		JSONObject recordingJSON = new JSONObject();
		// If put fails, the error goes to listener.onError and the method returns without sending
		// anything. With org.json, putting a null value removes the key, so a null url or type is
		// left out of the JSON rather than sent as null.
		try {
			recordingJSON.put("url", url);
			recordingJSON.put("type", type);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("recording", recordingJSON.toString()),
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("enqueue_key", uuid),
				new BasicNameValuePair("visibility", visibility),
				new BasicNameValuePair("note", note)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(apiUrl, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Unlike enqueue, the item's uuid and the enqueue key are separate arguments here, sent under
	 * the names uuid and enqueue_key.
	 */
	public void respool(String token, String enqueueKey, String uuid, String visibility, String note, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/respool");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("enqueue_key", enqueueKey),
				new BasicNameValuePair("visibility", visibility),
				new BasicNameValuePair("note", note)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * ts is a long sent as its decimal string. markRead, favorite, unfavorite, archive, unarchive,
	 * destroy and thanks all send these same three pairs and differ only in path.
	 */
	public void markRead(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/mark_as_read");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Sends note along with visibility, the same pairing that enqueue and respool use.
	 */
	public void setVisibility(String token, String uuid, String visibility, String note, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/set_visibility");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("visibility", visibility),
				new BasicNameValuePair("note", note)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void favorite(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/favorite");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void unfavorite(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/unfavorite");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void archive(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/archive");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void unarchive(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/unarchive");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void destroy(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/destroy");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * An instance overload of the static post helper, told apart by its parameter list. serviceIds
	 * is sent as one value under the name services, so the caller must join any list beforehand.
	 */
	public void post(String token, String uuid, long ts, String message, String serviceIds, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "share/social");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts)),
				new BasicNameValuePair("message", message),
				new BasicNameValuePair("services", serviceIds)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * The users string is sent under the name facebook. users and emails are each a single value
	 * the caller has already joined.
	 */
	public void send(String token, String uuid, long ts, String message, String users, String emails, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/omni_share");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts)),
				new BasicNameValuePair("message", message),
				new BasicNameValuePair("facebook", users),
				new BasicNameValuePair("emails", emails)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Multi-item form of send: uuids is one caller-joined string rather than a list. ts comes last
	 * among the arguments but is encoded the same way.
	 */
	public void batch(String token, String uuids, String message, String users, String emails, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/batch_share");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuids", uuids),
				new BasicNameValuePair("message", message),
				new BasicNameValuePair("facebook", users),
				new BasicNameValuePair("emails", emails),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void thanks(String token, String uuid, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/thanks");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
				new BasicNameValuePair("ts", String.valueOf(ts))
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Sends a GET with token and uuid; the trailing comma adds no element.
	 */
	public void getShareLink(String token, String uuid, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "recording/share_link");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("uuid", uuid),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * limit is always sent, even when it equals LIST_NO_LIMIT, because this method doesn't check
	 * it. last_seen_top is a long encoded as decimal text.
	 */
	public void suggestedList(String token, int offset, long last_seen_top, int limit, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/search/suggest");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("limit", String.valueOf(limit)),
				new BasicNameValuePair("offset", String.valueOf(offset)),
				new BasicNameValuePair("last_seen_top", String.valueOf(last_seen_top)),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Same pairs as suggestedList without last_seen_top; FEED_LIMIT with offset 50 sends token,
	 * limit=50 and offset=50.
	 */
	public void feed(String token, int offset, int limit, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/feed");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("limit", String.valueOf(limit)),
				new BasicNameValuePair("offset", String.valueOf(offset)),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Sends only limit and offset, with no token pair.
	 */
	public void publicFeed(int offset, int limit, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/public_feed");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("limit", String.valueOf(limit)),
				new BasicNameValuePair("offset", String.valueOf(offset)),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));
	
		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Posts the device id together with the registration id. expireC2DMRegistrationId sends the
	 * same token and device id without the registration id.
	 */
	public void sendC2DMRegistrationId(String token, String deviceId, String registrationId, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/store_android_token");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("device_id", deviceId),
				new BasicNameValuePair("registration_id", registrationId)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	public void expireC2DMRegistrationId(String token, String deviceId, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/expire_android_token");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("device_id", deviceId)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * androidSettings is sent as one string under the name android_settings, posted to the
	 * api/motd path.
	 */
	public void sendDeviceSettings(String token, String androidSettings, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/motd");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("android_settings", androidSettings)
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * since_id is a long here, rendered in decimal, whereas list sends since_id as a uuid string.
	 */
	public void getMemosSince(String token, long since_id, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/memo/list");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("since_id", String.valueOf(since_id)),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP GET Request
		new HttpTask(url, Request.GET, paramsArray, listener).run(Method.SYNC);
	}
	
	/**
	 * Posts only the token and ts, with no memo id, so the server receives a time rather than an
	 * item.
	 */
	public void setMemoSeen(String token, long ts, HttpTaskListener listener) {
		URI url = URI.create(mAPIBaseUrl + "api/memo/touch");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("token", token),
				new BasicNameValuePair("ts", String.valueOf(ts)),
			};
		
		ArrayList<NameValuePair> paramsArray = new ArrayList<NameValuePair>(Arrays.asList(params));

		// Execute HTTP POST Request
		new HttpTask(url, Request.POST, paramsArray, listener).run(Method.SYNC);
	}
}
