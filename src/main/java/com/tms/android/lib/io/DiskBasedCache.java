package com.tms.android.lib.io;

import android.content.Context;
import android.util.Log;

import com.tms.android.lib.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's response cache, kept on disk under the app's cache directory so that the last good
 * answer for a request path can still be shown when the server cannot be reached. One file per
 * key, named by the MD5 of the key, holding the entry's metadata followed by its data.
 */
public class DiskBasedCache implements Cache {
	private static final String DIRECTORY = "responses";
	// Marks the file layout below; files without it are not read
	private static final int MAGIC = 0x544d5301;

	private static DiskBasedCache instance;

	private final File root;

	private DiskBasedCache(File root) {
		this.root = root;
	}

	/**
	 * The single cache of the app, in its cache directory.
	 */
	public static synchronized Cache getInstance(Context context) {
		if (instance == null) {
			instance = new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), DIRECTORY));
			instance.initialize();
		}
		return instance;
	}

	/**
	 * An entry for a successful response body, stored as UTF-8. Answers are only read back when
	 * the server cannot be reached, so the entry never expires (ttl) but always asks for a refresh
	 * (softTtl).
	 */
	public static Cache.Entry createCacheEntry(String response) {
		Cache.Entry entry = new Cache.Entry();
		long now = System.currentTimeMillis();
		try {
			entry.data = response.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		entry.serverDate = now;
		entry.softTtl = now;
		entry.ttl = Long.MAX_VALUE;
		return entry;
	}

	/**
	 * The entry stored under key, expired or not, or null when there is none or it cannot be read.
	 */
	@Override
	public synchronized Entry get(String key) {
		File file = getFileForKey(key);
		if (!file.exists()) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (in.readInt() != MAGIC || !key.equals(in.readUTF())) {
				return null;
			}
			Entry entry = new Entry();
			String etag = in.readUTF();
			entry.etag = etag.length() > 0 ? etag : null;
			entry.serverDate = in.readLong();
			entry.ttl = in.readLong();
			entry.softTtl = in.readLong();
			int headerCount = in.readInt();
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 0; i < headerCount; i++) {
				headers.put(in.readUTF(), in.readUTF());
			}
			entry.responseHeaders = headers;
			entry.data = new byte[in.readInt()];
			in.readFully(entry.data);
			return entry;
		} catch (IOException e) {
			Log.d(Util.getTag(), "Unable to read cache entry for " + key + ": " + e.getMessage());
			file.delete();
			return null;
		} finally {
			close(in);
		}
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		if (!root.exists()) {
			initialize();
		}
		File file = getFileForKey(key);
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			out.writeInt(MAGIC);
			out.writeUTF(key);
			out.writeUTF(entry.etag != null ? entry.etag : "");
			out.writeLong(entry.serverDate);
			out.writeLong(entry.ttl);
			out.writeLong(entry.softTtl);
			Map<String, String> headers = entry.responseHeaders != null ? entry.responseHeaders : new HashMap<String, String>();
			out.writeInt(headers.size());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				out.writeUTF(header.getKey());
				out.writeUTF(header.getValue() != null ? header.getValue() : "");
			}
			out.writeInt(entry.data.length);
			out.write(entry.data);
			out.flush();
		} catch (IOException e) {
			Log.d(Util.getTag(), "Unable to write cache entry for " + key + ": " + e.getMessage());
			// A partly written entry is not kept
			close(out);
			out = null;
			file.delete();
		} finally {
			close(out);
		}
	}

	/**
	 * Creates the cache directory when it is missing.
	 */
	@Override
	public synchronized void initialize() {
		if (!root.exists() && !root.mkdirs()) {
			Log.e(Util.getTag(), "Unable to create cache directory " + root.getAbsolutePath());
		}
	}

	/**
	 * Marks the entry as needing a refresh, and as expired when fullExpire is set.
	 */
	@Override
	public synchronized void invalidate(String key, boolean fullExpire) {
		Entry entry = get(key);
		if (entry != null) {
			entry.softTtl = 0;
			if (fullExpire) {
				entry.ttl = 0;
			}
			put(key, entry);
		}
	}

	@Override
	public synchronized void remove(String key) {
		getFileForKey(key).delete();
	}

	/**
	 * Deletes every entry, e.g. when the server no longer accepts the user.
	 */
	@Override
	public synchronized void clear() {
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File getFileForKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return new File(root, name.toString());
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Both are required on every platform
			throw new IllegalStateException(e);
		}
	}

	private static void close(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d(Util.getTag(), "Unable to close cache file: " + e.getMessage());
			}
		}
	}
}
