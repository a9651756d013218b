/*
 * Holds one process-wide list of HTTP response bodies keyed by request URL. The list is restored
 * from, and written to, a serialized file under the directory given to the first getInstance call.
 * Responses are appended in arrival order, and after each addition the earliest-added entries are
 * dropped until the estimated total fits the size limit. Lookups match by substring and refresh an
 * entry's access time; save must be called to persist changes.
 */
package com.raltatia.components;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseCache {
	public static final String logTag = "HttpResponseCache";
	public final String cachePath;
	private static HttpResponseCache instance;
	public LinkedList<CachedResponse> entries;

	private HttpResponseCache(String path) {
		this.cachePath = path + "/http_cached_responses.txt";
		this.entries = null;
		// load returns null when the file gave no object; in that case the cache starts empty and
		// the file is deleted.
		this.entries = load(cachePath);

		// If nothing could be loaded from the cache file
		if (this.entries == null) {

			// Create a new empty cache
			this.entries = new LinkedList<CachedResponse>();

			// Get a handle to the file
			File file = new File(this.cachePath);

			// If it exists, delete it
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * The path matters only on the first call; later calls return the same instance whatever they
	 * pass.
	 */
	public static HttpResponseCache getInstance(String cachePath) {
		if (instance == null) {
			instance = new HttpResponseCache(cachePath);
		}

		return instance;
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<CachedResponse> load(String cache) {
		LinkedList<CachedResponse> result = null;
		Object obj = CardHelper.readObjectFromFile(cache);
		
		if (obj != null) {
			try {
				result = (LinkedList<CachedResponse>) obj;
			} catch (ClassCastException e) {
				Log.e(logTag, "load - ClassCastException - Differences exist between serialized collection. Dropping old cache.");

				result = new LinkedList<CachedResponse>();
			}
		}
		
		return result;
	}

	private long getCacheSize() {
		long result = 0;

		for (CachedResponse entry : this.entries) {
			result += entry.getSize();
		}

		Log.d(logTag, "getCacheSize - total size: " + result);

		return result;
	}

	private void enforceEvictionPolicy() {
		boolean needsEviction = false;
		long cacheSize = getCacheSize();
		// 5 * 1024 * 1024 bytes, compared against the estimates from getSize.
		long maxSize = 5242880L;
		
		Log.d(logTag, "enforceEvictionPolicy - cacheSize: " + cacheSize);
		Log.d(logTag, "enforceEvictionPolicy - MAX_CACHE_SIZE: " + maxSize);

		needsEviction = cacheSize > maxSize;

		if (needsEviction) {
			// Eviction walks from the head, which is the earliest-added entry, regardless of
			// accessTime. With a total of 5,250,000, entries are removed until the total is at or
			// below 5,242,880.
			Iterator<CachedResponse> it = this.entries.iterator();

			while (cacheSize > maxSize && it.hasNext()) {
				CachedResponse value = it.next();

				// Remove from the original list
				it.remove();

				// Reduce the size of the cache
				cacheSize -= value.getSize();
				
				Log.d(logTag, "enforceEvictionPolicy - evicting: " + value.uri);
			}
		}
	}
	
	public final void save() {
		CardHelper.writeObjectToFile(this.cachePath, this.entries);
	}

	public final synchronized void removeEntry(CachedResponse entry) {
		this.entries.remove(entry);
	}

	public final synchronized void addResponse(String url, String response) {
		// Parsing response looking for server_time parameter
		String serverTime = null;
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(response.trim());
			// A response that is not a JSON object, or that lacks server_time, is stamped with the
			// current time in milliseconds instead.
			serverTime = jObject.getString("server_time");
		} catch (JSONException e) {
			serverTime = Long.toString(System.currentTimeMillis());
		}

		CachedResponse entry = new CachedResponse(url, serverTime, response);
		
		// No existing entry for the same URL is replaced, so repeated URLs accumulate until they
		// are evicted.
		this.entries.add(entry);
		
		// Performs eviction policy
		enforceEvictionPolicy();
	}

	public final synchronized CachedResponse getResponse(String url) {
		CachedResponse result = null;

		// Every entry is checked and each match gets its accessTime refreshed. When several URIs
		// contain the given text, the last one in the list wins.
		for (CachedResponse cr : this.entries) {
			boolean match = cr.uri.contains(url);

			if (match) {
				cr.accessTime = System.currentTimeMillis();
				result = cr;
			}
		}

		return result;
	}

	public static final class CachedResponse implements Serializable, Comparable<Object> {
		String uri;
		String lastUpdated;
		String response;
		long accessTime;

		public CachedResponse(String uri, String lastUpdated, String response) {
			this.uri = uri;
			this.lastUpdated = lastUpdated;
			this.response = response;
			this.accessTime = System.currentTimeMillis();
		}

		public final long getSize() {
			// Estimates two bytes per character plus 64 bytes of overhead: a 50-character URI with
			// a 1,000-character body gives 100 + 64 + 2,000 = 2,164.
			long size = (this.uri.length() * 2) + 64L + (this.response.length() * 2);
			Log.d(logTag, "CachedResponse - object size: " + size + " bytes");
			return size;
		}

		@Override
		public String toString() {
			return "CachedResponse{" + "mUri='" + uri + '\'' + ", mLastUpdated=" + lastUpdated + ", mResponse='" + response + '\'' + '}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			CachedResponse that = (CachedResponse) o;

			return !(uri != null ? !uri.equals(that.uri) : that.uri != null);

		}

		@Override
		public int hashCode() {
			return uri != null ? uri.hashCode() : 0;
		}

		@Override
		public int compareTo(Object o) {
			long compareAccess = ((CachedResponse) o).accessTime;
			return this.accessTime > compareAccess ? 1 : 0;
		}
	}
}
