/*
 * Uploads a file to an HTTP server in resumable chunks. upload first calls handshake, which sends
 * an empty POST naming the total size. On a 308 reply, handshake records the ETag and moves offset
 * past the byte range the server reports. upload then opens the file channel that uploadChunk
 * reads from and posts one chunk per request until the end of the file, stopping with an
 * IOException on the first non-200 reply. Registered ProgressListeners hear of transferred bytes,
 * failed chunks and final success, and every request goes to one URL carrying the credentials and
 * file metadata as query parameters.
 */
package com.garraren.core.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class Uploader {

	private String uploadServer = "https://media-host.example";
	private String userId;
	private String token;
	private File file;
	private String title;
	private String eTag;
	private String range;
	/**
	 * Byte position where upload starts. handshake changes it only on a 308 reply carrying a Range
	 * header, so otherwise it keeps its old value across calls.
	 */
	private long offset;
	/**
	 * Both timeouts default to 0, which HttpURLConnection treats as no timeout.
	 */
	private int connectTimeout;
	private int readTimeout;
	/**
	 * 1 << 20 is 1048576 bytes. The X-Chunk index and the loop step in upload are both derived
	 * from this value.
	 */
	private int chunkSize = 1 << 20;
	/**
	 * Open only while upload runs. uploadChunk reads through it, so calling uploadChunk on its own
	 * hits a null channel, which is reported to onError and rethrown.
	 */
	private FileChannel fileChannel;
	private long timeTaken;
	private boolean force;
	/**
	 * Copy-on-write list, so each notification loop walks a snapshot, and listeners added or
	 * removed during a callback count only from the next notification.
	 */
	private CopyOnWriteArrayList<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();

	public Uploader(String token, String userId, File file, String title) {
		super();
		this.token = token;
		this.userId = userId;
		this.file = file;
		this.title = title;
	}

	public void addProgressListener(ProgressListener listener) {
		if (listener == null) throw new IllegalArgumentException("ProgressListener can't be null");
		progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		if (listener == null) throw new IllegalArgumentException("ProgressListener can't be null");
		progressListeners.remove(listener);
	}

	public void upload() throws IOException, InterruptedException {
		long start = System.currentTimeMillis();
		int handshakeCode = handshake();
		// A status of 400 or more aborts before the file is opened, while 2xx and 3xx replies,
		// including 308, continue.
		if (handshakeCode > 399) throw new IOException("handshake error " + handshakeCode);

		final long filesize = file.length();
		try {
			fileChannel = new FileInputStream(file).getChannel();
			// Steps from the resume offset in whole chunks. For example, offset 524288 with the
			// default size gives i = 524288, 1572864, … and X-Chunk 0, 1, …
			for (long i = offset; i < filesize; i += chunkSize) {
				System.out.print("uploading chunk " + i / chunkSize + " ");
				int chunkCode = uploadChunk(i);
				if (chunkCode != 200) throw new IOException("chunk error " + chunkCode);
			}
			timeTaken = System.currentTimeMillis() - start;
			notifyListeners();
		} finally {
			if (fileChannel != null) {
				fileChannel.close();
				fileChannel = null;
			}
		}
	}

	int uploadChunk(long offset) throws IOException {

		try {
			// The last chunk is shortened to what is left. With a 2500000-byte file and chunkSize
			// 1048576, offset 2097152 gives contentLength 402848 and "bytes
			// 2097152-2499999/2500000".
			final long remainingBytes = file.length() - offset;
			final long contentLength = Math.min(chunkSize, remainingBytes);
			java.net.URI uri = java.net.URI.create(buildUrl());
			java.net.URL url = uri.toURL();

			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setDoOutput(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("POST");
			connection.addRequestProperty("If-Match", eTag);
			// The chunk index is offset divided by chunkSize, rounded down.
			connection.addRequestProperty("X-Chunk", String.valueOf(offset / chunkSize));
			connection.addRequestProperty("Content-Type", "application/octet-stream");
			connection.addRequestProperty("Content-Length", String.valueOf(contentLength));
			connection.addRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + contentLength - 1) + "/" + file.length());

			final OutputStream outputStream = connection.getOutputStream();

			final WritableByteChannel writableByteChannel = Channels.newChannel(outputStream);

			long start = offset;
			long remaining = contentLength;

			// transferTo may move fewer bytes than asked, so it repeats from the advanced position
			// until the chunk is written. Each step reports the absolute file position, not the
			// bytes sent in this chunk.
			while (remaining > 0) {
				long transferred = fileChannel.transferTo(start, remaining, writableByteChannel);
				if (transferred > 0) {
					start += transferred;
					remaining -= transferred;
					notifyListeners(start, file.length());
				}
			}
			long length = start - offset;
			System.out.print(length / 1024 + "KB. ");

			// getResponseCode completes the request and reads the reply. A non-200 code goes to
			// onError with no exception, and upload then turns it into an IOException.
			if(connection.getResponseCode() == 200) {
				System.out.println( "ok" );
			} else {
				notifyListeners( connection.getResponseCode(), null );
			}

			return connection.getResponseCode();
		} catch (IOException e) {
			notifyListeners( 0, e );
			throw e;
		} catch (RuntimeException e) {
			notifyListeners( 0, e );
			throw e;
		}
	}

	private void notifyListeners(long start, long length) {
		for (ProgressListener progressListener : progressListeners) {
			progressListener.onProgress(this, start, length);
		}
	}

	private void notifyListeners() {
		for (ProgressListener progressListener : progressListeners) {
			progressListener.onSuccess(this);
		}
	}

	private void notifyListeners(int responseCode, Exception e) {
		for (ProgressListener progressListener : progressListeners) {
			progressListener.onError(this, responseCode, e);
		}
	}


	public int handshake() throws IOException {
		java.net.URI uri = java.net.URI.create(buildUrl());
		java.net.URL url = uri.toURL();

		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod("POST");
		connection.addRequestProperty("Content-Length", "0");
		connection.addRequestProperty("Content-Range", "bytes */" + file.length());

		// A 308 reply tells how much of the file the server already holds
		if (connection.getResponseCode() == 308) {
			eTag = connection.getHeaderField("ETag");
			range = connection.getHeaderField("Range");

			if (!force && range != null) {
				// Takes the number after the dash as the last byte held, so Range "bytes=0-524287"
				// gives offset 524288. With force set, offset is left unchanged.
				offset = Long.parseLong(range.split("-")[1]) + 1;
			}
		}
		return connection.getResponseCode();
	}

	String buildUrl() {

		return uploadServer + "/upload/drop?" + buildQuery();
	}

	String buildQuery() {

		// The numeric filesize and last_modified go in unencoded. The strings are URL-encoded, so
		// none contains a raw & or = that would split a pair.
		return joinPair("&", "=", "token", urlEncode(token),
				"user_uuid", urlEncode(userId), "title", urlEncode(title),
				"filename", urlEncode(file.getName()),
				"filesize", file.length(), "last_modified",
				file.lastModified());
	}

	String join(String joiner, Object... array) {

		StringBuilder builder = new StringBuilder();

		for (Object s : array) {
			builder.append(s).append(joiner);
		}

		return rtrim(joiner, builder);
	}

	/**
	 * Expects key, value, key, value…, and an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key. For example ("&", "=", "a", 1, "b", 2) builds "a=1&b=2&" before rtrim.
	 */
	String joinPair(String pairJoiner, String valueJoiner, Object... array) {

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < array.length; i += 2) {
			builder.append(array[i]).append(valueJoiner)
			.append(array[i + 1]).append(pairJoiner);
		}

		return rtrim(pairJoiner, builder);
	}

	/**
	 * Strips the joiner appended after the last element. An empty builder (index -1), or one whose
	 * only joiner sits at index 0, yields "".
	 */
	String rtrim(String joiner, StringBuilder builder) {
		int lastIndexOfJoiner = builder.lastIndexOf(joiner);

		return lastIndexOfJoiner > 0 ? builder.substring(0, lastIndexOfJoiner) : "";
	}

	String urlEncode(Object o) {
		try {
			// Null becomes an empty value. Every Java platform must support UTF-8, so the catch
			// only satisfies the checked exception.
			return o == null ? "" : URLEncoder.encode(String.valueOf(o), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError("The sky is falling. The world can't exist without utf-8");
		}
	}

	/**
	 * onProgress gets the absolute byte position and the file length. onError gets either an HTTP
	 * status with a null exception or 0 with the thrown exception.
	 */
	public static interface ProgressListener extends EventListener {

		void onSuccess(Uploader uploader);

		void onProgress(Uploader uploader, long transfered, long total);

		void onError(Uploader uploader, int responseCode, Exception e);

	}

	public String getUploadServer() {
		return uploadServer;
	}

	public void setUploadServer(String uploadServer) {
		this.uploadServer = uploadServer;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public boolean isForce() {
		return force;
	}

	/**
	 * When set, handshake still records ETag and Range but leaves offset where it is.
	 */
	public void setForce(boolean force) {
		this.force = force;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
