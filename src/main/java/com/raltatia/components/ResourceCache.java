/*
 * Keeps resources as files in a sharedresources folder under the app's files directory and bounds
 * that folder's size. storeResource writes a value as text or as Base64-decoded bytes through
 * LocationUtils, then evictIfNeeded deletes files, oldest modification time first, until the
 * folder fits the limit read from the card store's resourceCacheSize. touchResource refreshes a
 * file's modification time so recently used files are evicted last, which gives
 * least-recently-used order. listLargeResources and getCacheStats report on the same folder as
 * JSON.
 */
package com.raltatia.components;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltatia.purple.PurpleApp;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ResourceCache {

    /**
     * Lists files strictly larger than minimumSize bytes as {resource, size} objects; the folder
     * is created first so listFiles has a directory to read.
     */
    public static JsonArray listLargeResources(Context context, int minimumSize) {

        JsonArray jSharedResources = new JsonArray();

        String pathString = context.getFilesDir() + "/sharedresources/";
        File path = new File(pathString);
        if (!path.exists()) {
            path.mkdirs();
        }

        for (File file : path.listFiles()) {
            if (file.length() > minimumSize) {
                JsonObject jFile = new JsonObject();
                jFile.addProperty("resource", file.getName());
                jFile.addProperty("size", file.length());

                jSharedResources.add(jFile);
            }
        }

        return jSharedResources;
    }

    public static JsonObject getCacheStats(Context context) {
        String pathString = context.getFilesDir() + "/sharedresources/";
        File path = new File(pathString);
        if (!path.exists()) {
            path.mkdirs();
        }

        long remainingSize = PersistentLruCache.sizeOf(path);
        int maxCacheSize = ((PurpleApp) context.getApplicationContext())
                .getCardStore(context)
                .resourceCacheSize;


        JsonObject jCacheStats = new JsonObject();
        jCacheStats.addProperty("max_cache_size", maxCacheSize);
        jCacheStats.addProperty("cache_used", remainingSize);
        // cache_remaining goes negative when usage exceeds the limit, since nothing is evicted
        // here.
        jCacheStats.addProperty("cache_remaining", maxCacheSize - remainingSize);
        jCacheStats.addProperty("cache_file_count", path.listFiles().length);

        return jCacheStats;
    }

    public static String storeResource(Context context, String value, String fileId, int format) {
        if (context == null
                || value == null
                || fileId == null) {
            Log.e(ResourceCache.class.getSimpleName(), "cache - Invalid input parameters");
            return null;
        }

        String pathString = context.getFilesDir() + "/sharedresources/";
        File path = new File(pathString);
        if (!path.exists()) {
            path.mkdirs();
        }

        try {
            // Decoding first turns encoded separators such as %2F into real ones before the
            // containment check below.
            fileId = URLDecoder.decode(fileId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String filePath = pathString + fileId;

        try {
            String basePath = path.getCanonicalPath() + File.separator;
            // Canonical paths resolve .. and links, so a fileId that decodes to ../x resolves
            // outside sharedresources and is rejected. The trailing separator stops a sibling
            // folder whose name starts with sharedresources from passing.
            if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
                Log.e(ResourceCache.class.getSimpleName(), "cache - Invalid input parameters");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        /*
            Store file in path.
         */
        try {
            // A nonzero format stores the string as text; zero treats value as Base64 and stores
            // the decoded bytes. Malformed Base64 throws IllegalArgumentException, caught below.
            if (format != 0) {
                LocationUtils.writeStringToFile(filePath, value);
            } else {
                LocationUtils.writeBytesToFile(filePath, Base64.decode(value, Base64.DEFAULT));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        /*
            Purge if needed.
        */
        evictIfNeeded(context, path);

        return filePath;
    }

    private static void evictIfNeeded(final Context context, File path) {
        if (!path.isDirectory()) {
            Log.e(ResourceCache.class.getSimpleName(), "evictIfNeeded - Invalid input parameters");
            return;
        }

        ArrayList<File> files = new ArrayList<File>(Arrays.asList(path.listFiles()));

        /*
            Sort based on last modified, oldest first
         */
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });

        /*
            Delete files until all is good again.
         */
        int maxCacheSize = ((PurpleApp) context.getApplicationContext())
                .getCardStore(context)
                .resourceCacheSize;

        // used drops by each deleted file's length and the loop stops once the total fits: limit
        // 100, used 130, oldest files 20 and 15 give 110 then 95, so only those two go. A new file
        // larger than the limit on its own is deleted as well.
        long used = PersistentLruCache.sizeOf(path);
        for (Iterator<File> iterator = files.iterator();
             iterator.hasNext() && used > maxCacheSize; ) {

            File file = iterator.next();
            used -= file.length();
            file.delete();
        }
    }

    /**
     * Setting lastModified to now moves the file to the end of evictIfNeeded's oldest-first order;
     * a null or missing path returns false.
     */
    public static boolean touchResource(String path) {
        if (path == null) {
            Log.e(ResourceCache.class.getSimpleName(), "evictIfNeeded - Invalid input parameters");
            return false;
        }

        File file = new File(path);
        boolean res = file.exists();

        if (res) {
            file.setLastModified(System.currentTimeMillis());
        }

        return res;
    }

}
