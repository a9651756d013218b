/*
 * Keeps a list of pending HTTP records that outlives the process by serializing it to a file in
 * the app's files directory, whose path is remembered in the default shared preferences. The
 * constructor either restores that list or starts an empty one, and enables the network broadcast
 * receiver when restored records are waiting. Callers look records up by id and call save after
 * changing the list.
 */
package com.raltatia.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatia.purple.PurpleApp;
import com.raltatia.services.NetworkBroadcastReceiver;

import java.io.Serializable;
import java.util.LinkedList;

public class HttpDelayedQueue implements Serializable {
	private String queuePath;
	public LinkedList<HttpQueueRecord> queue;

	public HttpDelayedQueue(Context context) {
		// A null context leaves both fields null; isEmpty and size treat that as an empty queue.
		if (context == null) {
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Restores old repository
		this.queuePath = preferences.getString("pref_http_delayed_queue", "");

		// An empty stored path means no queue was ever saved, so the path is built and committed
		// at once so that later constructions load the same file.
		if (this.queuePath.isEmpty()) {
			// No saved files create new one
			this.queuePath = context.getFilesDir() + "/httpdelayedqueue.txt";
			preferences.edit().putString("pref_http_delayed_queue", queuePath).commit();
			this.queue = new LinkedList<HttpQueueRecord>();
		} else {
			// There exists old files load them
			Object obj = CardHelper.readObjectFromFile(queuePath);

			if (obj != null) {
				this.queue = (LinkedList<HttpQueueRecord>) obj;

				// Restoring broadcast receiver at runtime
				if (this.queue.size() > 0) {
					NetworkBroadcastReceiver.enableReceiver(context);
				}
			} else {
				this.queue = new LinkedList<HttpQueueRecord>();
			}
		}

		dumpToLogcat(this.getClass());
	}

	private void dumpToLogcat(Class clazz) {
		if ((clazz == null) || (this.queue == null) || this.queue.isEmpty()) {
			return;
		}

		for (HttpQueueRecord entry : this.queue) {
			Log.d(clazz.getSimpleName(), "toLogcat - " + entry.toString());
		}
	}

	/**
	 * Linear scan by the record's UUID string; returns the first match, or null when none matches.
	 * It needs the queue to have been set up by a non-null context.
	 */
	public final HttpQueueRecord findRecordById(String id) {
		for (HttpQueueRecord record : this.queue) {
			if (record.id.equals(id)) {
				return record;
			}
		}

		return null;
	}

	public final void save(Context context, boolean isLockable) {
		if (isLockable) {
			((PurpleApp) context.getApplicationContext()).getFileLock().writeLock().lock();
		}

		CardHelper.writeObjectToFile(this.queuePath, this.queue);

		if (isLockable) {
			((PurpleApp) context.getApplicationContext()).getFileLock().writeLock().unlock();
		}
	}
	
	public final boolean isEmpty() {
		return this.queue == null || this.queue.isEmpty();
	}
	
	public final int size() {
		return this.queue != null ? this.queue.size() : 0;
		
	}
}
