/*
 * An ImageView that can hand back the bitmap it is currently showing, when it has one.
 */
package com.raltatia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class RemoteImageView extends ImageView
{
    public RemoteImageView(Context context)
    {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public final Bitmap getBitmap()
    {
        // Returns null when no drawable is set or the drawable is not a BitmapDrawable, because
        // instanceof fails for null.
        return (getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)getDrawable()).getBitmap() : null);
    }

}
