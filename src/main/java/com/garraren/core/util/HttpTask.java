/*
 * Performs a single GET or POST with Apache HttpClient and hands the decoded response body, or any
 * exception, to an HttpTaskListener. Construction stores the request and appends a cver parameter
 * to the payload. run executes doHttpTask either on an AsyncTask background thread or directly on
 * the caller's thread. For GET the payload becomes the query string, for POST a UTF-8 form body,
 * and an optional date becomes an If-Modified-Since header. Each request uses a fresh client from
 * getTolerantClient, whose hostname check falls back to MyVerifier.
 */
package com.garraren.core.util;

import android.os.AsyncTask;
import android.util.Log;

import com.garraren.core.CoreApp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTask {
	
	private static final String TAG = "Spool" + HttpTask.class.getSimpleName();
	private URI mURI;
	private List<NameValuePair> mPayload;
	private Request mRequestMethod;
	private HttpTaskListener mListener;
	private Date mLastModified;
	
	/**
	 * Both values are milliseconds and apply to every client getTolerantClient builds.
	 */
	private static final int SOCKET_TIMEOUT = 	30000;
	private static final int CONNECTION_TIMEOUT =	30000;
	
	public static enum Method {
		ASYNC, SYNC;
	}
	
	public static enum Request {
		GET, POST;
	}
	
	private class HttpAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			doHttpTask();
			return null;
		}
		
	}
	
	private class HttpSync implements Runnable {

		@Override
		public void run() {
			doHttpTask();
		}
	}
	
	public static interface HttpTaskListener {
		public void onStart();
		public void onComplete(String result);
		public void onError(Exception e);
	}
	
	public HttpTask(URI uri, Request method, List<NameValuePair> payload, HttpTaskListener listener) {
		init(uri, method, payload, listener);
	}
	
	/**
	 * init resets mLastModified to null, so the date has to be assigned after it.
	 */
	public HttpTask(URI uri, Request method, List<NameValuePair> payload, Date last_modified, HttpTaskListener listener) {
		init(uri, method, payload, listener);
		mLastModified = last_modified;
	}
	
	private void init(URI uri, Request method, List<NameValuePair> payload, HttpTaskListener listener) {
		mURI = uri;
		mRequestMethod = method;
		mListener = listener;
		// A given list is changed in place: the cver pair is appended to the caller's own list.
		mPayload = payload == null ? new ArrayList<NameValuePair> () : payload;
		mPayload.add(new BasicNameValuePair("cver", Utils.getAppCver()));
		mLastModified = null;
	}
	
	public void run(Method type) {
		switch (type) {
		case ASYNC:
			// AsyncTask runs doHttpTask on a background thread, so listener callbacks arrive
			// there. SYNC blocks the caller until the callbacks have run.
			new HttpAsync().execute();
			break;
		case SYNC:
			new HttpSync().run();
			break;
		default:
			// This should never happen.
			break;
		}
	}
	
	private void doHttpTask() {
		HttpResponse	response;

		HttpRequestBase httpRequest;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		if(mRequestMethod == Request.POST) {
			httpRequest = new HttpPost(mURI);
			try {
				((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(mPayload, "UTF-8"));
			} catch (UnsupportedEncodingException usee) {
				// If encoding fails, the error is only logged and the POST goes out with no body.
				if(CoreApp.canLog())
				Log.i(TAG, "Could not encode the name value pairs:", usee);
			}
		} else {
			String baseUri = mURI.toString();
			// Joins with & when the URI already has a query, otherwise with ?, and mURI is
			// replaced by the combined URI.
			if(mPayload.size() > 0) baseUri += baseUri.contains("?") ? "&" : "?";
			this.mURI = URI.create(baseUri + URLEncodedUtils.format(mPayload, "UTF-8"));
			httpRequest = new HttpGet(mURI);
		}

		try {
			
			if(mLastModified != null) {
				// The English locale keeps day and month names in English, and the GMT zone gives
				// the HTTP date form this header uses.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
						
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				String formattedDate = dateFormat.format(mLastModified);
				
				httpRequest.setHeader("If-Modified-Since", formattedDate);
			}
			
			if(CoreApp.canLog())
			Log.i(TAG, "Executing request: " + httpRequest.getURI().toString());
			// The status code isn't inspected, so for any response that arrives, error or 304
			// alike, its body or an empty string reaches onComplete.
			response = getTolerantClient().execute(httpRequest);
		
			HttpEntity entity	= response.getEntity();
			if(CoreApp.canLog())
			Log.i(TAG, "Finished request: " + httpRequest.getURI().toString());
			
			if (entity != null) {
				entity.writeTo(buffer);

				// The Content-Encoding header value, when present, is used as the charset name. An
				// unknown name throws UnsupportedEncodingException, which lands in the catch below
				// and reaches onError.
				if (entity.getContentEncoding() != null) {
					mListener.onComplete(new String(buffer.toByteArray(),
							entity.getContentEncoding().getValue()));
				} else
					mListener.onComplete(new String(buffer.toByteArray(),
							"UTF-8"));
			} else {
				mListener.onComplete("");
			}
		} catch (Exception e) {
			CoreApp.printStackTrace(e);
			this.mListener.onError(e);
		}
	}
	
	// Also accepts a host that matches a wildcard common name without its "*." prefix
	public static class MyVerifier extends AbstractVerifier {

		private final X509HostnameVerifier delegate;

		public MyVerifier(X509HostnameVerifier delegate ) {

			this.delegate = delegate;

		}

		@Override

		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {

			try {

				// The default check runs first, and the fallback runs only when it rejects.
				this.delegate.verify( host, cns, subjectAlts );

			} catch ( SSLException e ) {

				

				boolean ok = false;

				for ( String cn : cns ) {

					if ( cn.startsWith( "*." ) ) {

						try {

							// For example, host example.com with common name *.example.com is
							// retried against example.com, and any one success is enough.
							delegate.verify( host, new String[]{ cn.substring( 2 ) }, subjectAlts );
							ok = true;

						} catch ( Exception dontCare ) {

							

						}

					}

				}

				if ( !ok ) {

					// Rethrows the delegate's first exception when no stripped name matched.
					throw e;

				}

			}

		}

	}
	
	public static DefaultHttpClient getTolerantClient() {

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Casts the https scheme's socket factory to SSLSocketFactory and wraps its current
		// verifier. The instanceof check keeps a MyVerifier from being nested inside another.
		SSLSocketFactory sslSocketFactory = (SSLSocketFactory) httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSchemeSocketFactory();
		X509HostnameVerifier delegate = sslSocketFactory.getHostnameVerifier();

		if ( !( delegate instanceof MyVerifier ) ) {

			sslSocketFactory.setHostnameVerifier( new MyVerifier( delegate ) );

		}
		return httpClient;

	}
}
