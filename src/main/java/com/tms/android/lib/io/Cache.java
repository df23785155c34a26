package com.tms.android.lib.io;

import java.util.Collections;
import java.util.Map;

/**
 * A simple cache interface that allows programmatic request of an entity. Each
 * entry must have some key, data payload, creation time, TTL, soft TTL, and
 * server-provided ETag.
 */
public interface Cache {
	/**
	 * Returns the entry stored under key.
	 */
	Entry get(String key);

	void put(String key, Entry entry);

	void initialize();

	void invalidate(String key, boolean fullExpire);

	void remove(String key);

	void clear();

	/**
	 * Data and metadata regarding an entry in the cache.
	 */
	class Entry {
		public byte[] data;
		public String etag;
		public long serverDate;

		public long ttl;
		public long softTtl;

		/**
		 * Defaults to an immutable empty map, so callers must assign a new map rather than add to
		 * this one.
		 */
		public Map<String, String> responseHeaders = Collections.emptyMap();

		/**
		 * ttl and softTtl are absolute epoch-millisecond times, not durations; an entry past
		 * softTtl but not ttl can still be served while it is refreshed.
		 */
		public boolean isExpired() {
			return this.ttl < System.currentTimeMillis();
		}

		public boolean refreshNeeded() {
			return this.softTtl < System.currentTimeMillis();
		}
	}
}
