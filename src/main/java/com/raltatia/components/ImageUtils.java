/*
 * Two small helpers for card images: reading pixel dimensions without decoding the image, and
 * choosing a card file with a fallback name.
 */
package com.raltatia.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.File;

public class ImageUtils {
	public static final String logTag = "ImageUtils";

	public static Point getImageDimensions(byte[] input) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Only the header is decoded and no bitmap is allocated; if decoding fails, Android sets
		// outWidth and outHeight to -1.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(input, 0, input.length, options);

		Point result = new Point(options.outWidth, options.outHeight);

		Log.d(logTag, "getImageDimensions: " + result.x + " x " + result.y);

		return result;
	}

	public static File resolveCardFile(BaseCard card, String backupLocalFilename, String localFilename) {
		if (card == null) {
			return null;
		}

		String cardPath = card.directoryPath;

		File result = new File(cardPath + "/" + localFilename);

		// The backup name is returned without checking that it exists.
		if (!result.exists()) {
			result = new File(cardPath + "/" + backupLocalFilename);
		}

		return result;
	}
}
