/*
 * Supplies a Bitmap thumbnail for the entry with the given id.
 */
package com.raltatia.components;

import android.graphics.Bitmap;

public interface ThumbnailProvider {

    Bitmap getThumbnail(int entryId);
}
