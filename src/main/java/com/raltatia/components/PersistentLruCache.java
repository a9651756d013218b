/*
 * Keeps an index from keys to cached file paths with last-access times, saved as a serialized
 * manifest.txt in persistentlrucache/ under the app cache directory. The single instance starts
 * LoadManifestTask in its constructor, and entries stays null until that task's onPostExecute
 * assigns the loaded map or an empty one. Until then get returns null, and trimToSize is meant for
 * use only afterwards. get stamps access times in memory, saveManifest writes the map back, and
 * trimToSize deletes the least recently used files once the directory passes 5 MB. ClearCacheTask
 * empties the map and deletes a given path.
 */
package com.raltatia.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class PersistentLruCache {
    private static final String TAG = "PersistentLruCache";
    /**
     * Created lazily by getInstance from the first context passed in; contexts passed on later
     * calls are not used.
     */
    private static PersistentLruCache instance;
    public String cacheDirectory;

    /**
     * A TreeMap built without a comparator orders keys by their natural ordering, so the keys must
     * be mutually Comparable.
     */
    public TreeMap<Object, CacheEntry> entries;

    private PersistentLruCache(Context context) {

        // Ends in a slash, so file names such as manifest.txt are appended directly.
        cacheDirectory = context.getCacheDir() + "/persistentlrucache/";

        // load manifest into the entries map
        new LoadManifestTask().execute(cacheDirectory, "manifest.txt");
    }

    public static PersistentLruCache getInstance(Context context) {
        if (instance == null) {
            instance = new PersistentLruCache(context);
        }
        return instance;
    }

    /**
     * Returns the path of a file in the cache
     *
     * @param key The key of the cached object.
     * @return The path or null, if the key doesn't exist in the cache.
     */
    public final String get(Object key) {
        String retVal = null;
        if (entries != null) {
            CacheEntry entry = entries.get(key);
            if (entry != null) {
                // The new access time lives only in memory until saveManifest writes the map.
                entry.lastAccess = System.currentTimeMillis();
                retVal = entry.path;
            }
        }
        return retVal;
    }

    /**
     * Call only after the manifest has loaded. Removes entries least recently accessed first
     * until the directory is at most 5 MB (5 * 1024 * 1024 = 5,242,880 bytes) or the map runs out.
     */
    public final void trimToSize() {
        // Ensure cache doesn't exceed the limit size
        File cacheDir = new File(cacheDirectory);
        if (cacheDir.exists()) {
            // used counts every file under the directory, including manifest.txt and files missing
            // from entries, which the loop below does not delete.
            long used = sizeOf(cacheDir);
            // Initial size set to 5 MBs
            if (used > 5 * 1024 * 1024) {
                List<Object> keys = new ArrayList<>(entries.keySet());
                // Sorts keys by lastAccess ascending, so the oldest entries are removed first.
                Collections.sort(keys, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return Long.compare(entries.get(lhs).lastAccess, entries.get(rhs).lastAccess);
                    }
                });
                Iterator<Object> iter = keys.iterator();
                // Example: with used at 6,000,000 and the two oldest files at 500,000 and 300,000
                // bytes, after the first removal 5,500,000 is still over 5,242,880; after the
                // second, 5,200,000 ends the loop.
                while (used > 5 * 1024 * 1024 && iter.hasNext()) {
                    Object key = iter.next();
                    File file = new File(entries.get(key).path);
                    // used drops by each file's length, read before deletion, instead of
                    // rescanning the directory.
                    used -= file.length();
                    entries.remove(key);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    // Total size of a file, or of all files below a directory
    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null on an I/O error, and such a directory counts as 0 bytes.
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public final void saveManifest() {
        // Create this cache directory, if it doesn't already exist
        File cacheDir = new File(cacheDirectory);
        if (!cacheDir.exists()) {
            // The directory is created first, since ClearCacheTask may have deleted it.
            cacheDir.mkdirs();
        }

        // Write the cache index to the device
        CardHelper.writeObjectToFile(cacheDirectory + "manifest.txt", entries);

    }

    /**
     * Value type of entries: a file path plus the last time get returned it. compare gives 1 when
     * the first entry's lastAccess is later and 0 otherwise; neither the entries map nor
     * trimToSize uses it.
     */
    public static final class CacheEntry implements Serializable, Comparator {
        long lastAccess;
        final String path;

        public CacheEntry(long lastAccess, String path) {
            this.lastAccess = lastAccess;
            this.path = path;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            int retVal = 0;
            final long lhs = ((CacheEntry) o1).lastAccess;
            final long rhs = ((CacheEntry) o2).lastAccess;
            if (lhs > rhs) {
                retVal = 1;
            }
            return retVal;
        }

        @Override
        public final String toString() {
            return "CachedObject{" +
                    "mLastAccess=" + lastAccess +
                    ", mPath='" + path + '\'' +
                    '}';
        }
    }

    /**
     * onPreExecute empties entries on the main thread first; doInBackground then deletes params[0]
     * recursively and saves the now empty manifest. Called without a parameter, it clears only the
     * in-memory map.
     */
    @SuppressWarnings("unchecked")
    public final class ClearCacheTask extends AsyncTask<String, Void, Void> {

        @Override
        protected final Void doInBackground(String... params) {

            if (params.length > 0) {
                File index = new File(params[0]);
                LocationUtils.deleteRecursive(index);
                // saveManifest recreates the cache directory if the deletion removed it.
                saveManifest();
            }

            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            entries.clear();
        }
    }

    /**
     * Takes the directory and the manifest file name. A missing directory or manifest is created
     * and yields null, as do a null read result and a stored object that is not a TreeMap;
     * onPostExecute turns null into an empty map.
     */
    @SuppressWarnings("unchecked")
    private final class LoadManifestTask extends AsyncTask<String, Void, TreeMap<Object, CacheEntry>> {

        @Override
        protected final TreeMap<Object, CacheEntry> doInBackground(String... params) {

            TreeMap<Object, CacheEntry> m = null;

            if (params.length > 1) {

                File f = new File(params[0]);

                if (!f.exists()) {
                    f.mkdirs();
                }

                f = new File(params[0], params[1]);

                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException ioe) {
                        Log.e(TAG, "IOException: Failed to create manifest.");
                    }
                } else {

                    Object manifest = CardHelper.readObjectFromFile(f.getPath());
                    if (manifest != null) {
                        try {
                            // The cast checks only that the object is a TreeMap; key and value
                            // types are not checked here.
                            m = (TreeMap<Object, CacheEntry>) manifest;
                        } catch (ClassCastException cce) {
                            // Drop the cache if the stored object is not a TreeMap.
                            Log.e(TAG, "ClassCastException on load: Dropping cache.");
                            m = null;
                        }
                    }
                }

            }

            return m;
        }

        @Override
        protected final void onPostExecute(TreeMap<Object, CacheEntry> map) {

            super.onPostExecute(map);

            if (map != null) {
                // Assigned on the main thread; before this runs, entries is null.
                entries = map;
            } else {
                entries = new TreeMap<>();
            }

        }
    }

}
