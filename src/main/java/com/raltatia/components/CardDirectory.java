/*
 * Installs a .pkpass archive into a new random folder under the app's files directory and loads
 * its images and pass text into this object's fields. loadPass runs the steps in order: unzip,
 * read manifest.json, and decode each image, preferring the @2x file. It then replaces the
 * background on disk with a blurred quarter-size copy, reads pass.json, and deletes the source
 * archive and the top-level metadata files. loadOk starts true and is cleared when reading a text
 * file or any later step fails.
 */
package com.raltatia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardDirectory {
    private boolean loadOk = true;
    String passJson;
    public Bitmap logoBitmap, backgroundBitmap, stripBitmap;
    public Bitmap footerBitmap, thumbnailBitmap;

    private static Bitmap decodeImageOrFallback(JsonObject json, String basePath, String scale1x, String scale2x) {
        if (json == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (json.get(scale2x) != null) {
            bitmap = BitmapFactory.decodeFile(basePath + "/" + scale2x);
        }
        if (bitmap == null && json.get(scale1x) != null) {
            bitmap = BitmapFactory.decodeFile(basePath + "/" + scale1x);
        }
        return bitmap;
    }

    /**
     * Concatenates lines without their line breaks, starting from an empty string, so a two-line
     * file "a" / "b" reads as "ab". On any read failure it clears loadOk and rethrows a fresh
     * IOException without the original cause.
     */
    private synchronized String readTextFile(String path) throws IOException {
        String cadena = "";
        try {
            FileReader f = new FileReader(path);
            BufferedReader b = new BufferedReader(f);
            String linea = "";
            while (linea != null) {
                cadena += linea;
                linea = b.readLine();
            }
            b.close();
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
            loadOk = false;
            throw new IOException();
        }
        return cadena;
    }

    /**
     * Writes every entry of the zip under targetPath in 16 KiB chunks, overwriting existing files.
     * An IOException, including one from resolving an entry path, is printed and ends extraction.
     * The folder may then hold only part of the archive, and callers see this only when a later
     * read fails.
     */
    private static synchronized void unzipTo(String targetPath, String zipPath) {
        File file = new File(targetPath);
        if (!file.exists()) {
            file.mkdir();
        }
        try (FileInputStream fis = new FileInputStream(zipPath);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                // Entries whose canonical path lands outside the target folder, such as "../x",
                // get null here and are skipped without writing.
                File entryFile = resolveEntry(file, name);
                if (entryFile == null) {
                    zis.closeEntry();
                    continue;
                }

                // create the parent directories of the entry first
                int lastSlashIndex = name.lastIndexOf("/");
                if (lastSlashIndex != -1) {
                    File parentDir = entryFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                }

                if (ze.isDirectory()) {
                    if (!entryFile.isDirectory()) {
                        entryFile.mkdirs();
                    }
                } else {
                    byte[] buffer = new byte[16384];
                    try (FileOutputStream outstream = new FileOutputStream(entryFile)) {
                        int count = -1;
                        while ((count = zis.read(buffer)) != -1)
                            outstream.write(buffer, 0, count);
                    }
                    zis.closeEntry();
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are canonicalized so "." and ".." segments are resolved before comparing. The
     * separator added to the prefix keeps a sibling like "/base2" from matching "/base". The base
     * itself is accepted.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        File canonicalBase = baseDir.getCanonicalFile();
        File entryFile = new File(canonicalBase, name).getCanonicalFile();
        if (!entryFile.equals(canonicalBase)
            && !entryFile.getPath().startsWith(canonicalBase.getPath() + File.separator)) {
            return null;
        }
        return entryFile;
    }

    /**
     * Removes manifest.json, pass.json and signature from the top level of the folder only; nested
     * files are left. It must run after pass.json has been read, since that text is gone
     * afterwards.
     */
    private static void deleteMetadataFiles(Context c, String targetPath) {
        if (c == null || targetPath == null) {
            return;
        }

        File folder = new File(targetPath);
        if (!folder.exists()) {
            return;
        }

        for (File fileEntry : folder.listFiles()) {
            Log.d(CardDirectory.class.getSimpleName(), "file: " + fileEntry.getName());

            if (fileEntry.getName().equals("manifest.json") || fileEntry.getName().equals("pass.json")
                || fileEntry.getName().equals("signature")) {
                LocationUtils.deleteRecursive(fileEntry);
            }
        }
    }

    public final File loadPass(Context c, String zipPath) {
        if (c == null || zipPath == null || zipPath.isEmpty() || !zipPath.endsWith(".pkpass")) {
            return null;
        }

        // Draws random UUID names until one does not exist yet, so a new pass never writes into an
        // earlier pass folder.
        File destinationDirectory;
        do {
            String randomFileName = UUID.randomUUID().toString();
            String absolutePath = c.getFilesDir() + "/" + randomFileName;
            destinationDirectory = new File(absolutePath);
        }
        while (destinationDirectory.exists());
        destinationDirectory.mkdirs();

        unzipTo(destinationDirectory.getAbsolutePath(), zipPath);

        try {
            final String targetPath = destinationDirectory.getAbsolutePath();

            // parse manifest rules
            final String jsonRaw = readTextFile(targetPath + "/manifest.json");

            if (jsonRaw != null) {
                final JsonObject json = new Gson().fromJson(jsonRaw.trim(), JsonObject.class);

                this.thumbnailBitmap = decodeImageOrFallback(json, targetPath, "thumbnail.png", "thumbnail@2x.png");
                this.logoBitmap = decodeImageOrFallback(json, targetPath, "logo.png", "logo@2x.png");
                this.stripBitmap = decodeImageOrFallback(json, targetPath, "strip.png", "strip@2x.png");
                this.footerBitmap = decodeImageOrFallback(json, targetPath, "footer.png", "footer@2x.png");
                this.backgroundBitmap = decodeImageOrFallback(json, targetPath, "background.png", "background@2x.png");
            }

            if (backgroundBitmap != null) {
                // scale the background down to a quarter, blur it and store it over the original image
                Bitmap temp = backgroundBitmap;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(temp, temp.getWidth() / 4, temp.getHeight() / 4,
                    false);
                // The original is recycled right after scaling; only the blurred copy stays
                // referenced.
                temp.recycle();

                Bitmap blurredBitmap = StackBlur.blur(scaledBitmap);
                scaledBitmap.recycle();
                backgroundBitmap = blurredBitmap;

                File backgroundFile2x = new File(targetPath + "/background@2x.png");
                File backgroundFile = backgroundFile2x.exists() ? backgroundFile2x
                    : new File(targetPath + "/background.png");
                LocationUtils.saveBitmap(c, backgroundFile.getAbsolutePath(), backgroundBitmap);
            }

            passJson = readTextFile(targetPath + "/pass.json");

            // delete the source file after install, the pass stays in the application files dir
            LocationUtils.deleteRecursive(new File(zipPath));
            deleteMetadataFiles(c, destinationDirectory.getAbsolutePath());
        } catch (Exception e1) {
            e1.printStackTrace();
            loadOk = false;
            LocationUtils.deleteRecursive(destinationDirectory);
        }
        return destinationDirectory;
    }
}
