/*
 * Blurs a copy of a bitmap with a stack blur of radius 5 and leaves the input bitmap unchanged. A
 * horizontal pass writes the blurred red, green and blue channels into separate arrays. A vertical
 * pass blurs those arrays and writes the result back into the pixel buffer, keeping each pixel's
 * alpha. Both passes slide one weighted window along a row or column and update running sums in
 * constant time per pixel.
 */
package com.raltatia.components;

import android.graphics.Bitmap;

public final class StackBlur {

	public static Bitmap blur(Bitmap bitmap) {
		// A mutable copy is needed because setPixels is called on it at the end.
		Bitmap blurred = bitmap.copy(bitmap.getConfig(), true);
        int width = blurred.getWidth();
        int height = blurred.getHeight();
        int pixels[] = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);

        int routSum, goutSum, boutSum;
        int rinSum, ginSum, binSum;
        
        int rsum, gsum, bsum, x, y, i, yp, yi, yw;
        yw = yi = 0;
        
        int wm = width - 1;
        int hm = height - 1;
        // 36 is the sum of the weights 6-|i| for i from -5 to 5: 1+2+3+4+5+6+5+4+3+2+1.
        int div = 6 * 6;
        int r[] = new int[pixels.length];
        int g[] = new int[pixels.length];
        int b[] = new int[pixels.length];
        
        // Caches the index of the pixel entering the window for each x, and later each y. It is
        // filled on the first row or column and reused.
        int[] vmin = new int[Math.max(width, height)];
        
        // Lookup table for division by 36. The largest weighted sum, 255*36, stays inside its
        // 256*36 entries.
        int[] dv = new int[256 * div];
        for (i = 0; i < 256 * div; i++) {
            dv[i] = (i / div);
        }
        // Blur radius; the stack holds 2*5+1 = 11 samples of the current window.
        int ct = 5;
        
        int[][] stack = new int[ct * 2 + 1][3];

        for (y = 0; y < height; y++) {
            rinSum = ginSum = binSum = routSum = goutSum = boutSum = rsum = gsum = bsum = 0;
            // Past the left edge the first pixel of the row is repeated; past the right edge the
            // last one is.
            for(i = -ct; i <= ct; i++) {
            	int offset = yi + Math.min(wm, Math.max(i, 0));
            	int pixel = pixels[offset];
            	int[] sir = stack[i + ct];
               
            	sir[0] = (pixel & 0xFF0000) >> 16;
            	sir[1] = (pixel & 0x00FF00) >> 8;
            	sir[2] = (pixel & 0x0000FF);
               
            	int rbs = 6 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                
                // Samples right of centre are the "in" side; the centre and left samples are the
                // "out" side.
                if (i > 0) {
                	rinSum += sir[0];
                	ginSum += sir[1];
                	binSum += sir[2];
                } else {
                	routSum += sir[0];
                	goutSum += sir[1];
                	boutSum += sir[2];
                }
            }
            int stackpointer = ct;
               
            for (x = 0; x < width; x++) {
            	r[yi] = dv[rsum];
            	g[yi] = dv[gsum];
            	b[yi] = dv[bsum];
               
            	// Subtracting routSum lowers every left-side weight by one as the window moves
            	// right.
            	rsum -= routSum;
            	gsum -= goutSum;
            	bsum -= boutSum;

            	// This equals (stackpointer+6) mod 11, the slot of the oldest, leftmost sample,
            	// which leaves the window.
            	int stackstart = stackpointer - ct + ct * 2 + 1;
            	int[] sir = stack[(stackstart) % (ct * 2 + 1)];
               
            	routSum -= sir[0];
            	goutSum -= sir[1];
            	boutSum -= sir[2];
               
            	if (y == 0) {
            		// The entering pixel is clamped to the last column, so the right edge repeats.
            		vmin[x] = Math.min(x + ct + 1, wm);
            	}
            	int pixel = pixels[yw + vmin[x]];
               
            	sir[0] = (pixel & 0xFF0000) >> 16;
            	sir[1] = (pixel & 0x00FF00) >> 8;
            	sir[2] = (pixel & 0x0000FF);

            	rinSum += sir[0];
            	ginSum += sir[1];
            	binSum += sir[2];
               
            	rsum += rinSum;
            	gsum += ginSum;
            	bsum += binSum;
               
            	// The centre moves one slot, and the new centre sample moves from the in sums to
            	// the out sums.
            	stackpointer = (stackpointer + 1) % (ct * 2 + 1);
            	sir = stack[stackpointer % (ct * 2 + 1)];
               
            	routSum += sir[0];
            	goutSum += sir[1];
            	boutSum += sir[2];
               
            	rinSum -= sir[0];
            	ginSum -= sir[1];
            	binSum -= sir[2];
            	yi++;
            }
            yw += width;
        }
        // The vertical pass uses the same window on the horizontally blurred channels, column by
        // column.
        for (x = 0; x < width; x++) {
        	rinSum = ginSum = binSum = routSum = goutSum = boutSum = rsum = gsum = bsum = 0;
        	yp = -ct * width;
        	for(i = -ct; i <= ct; i++) {
        		// A negative yp clamps to row 0, so the top row repeats above the image.
        		yi = Math.max(0, yp) + x;
        		int[] sir = stack[i + ct];
        		
        		sir[0] = r[yi];
        		sir[1] = g[yi];
        		sir[2] = b[yi];
        		
        		int rbs = 6 - Math.abs(i);
        		rsum += r[yi] * rbs;
        		gsum += g[yi] * rbs;
        		bsum += b[yi] * rbs;
        		
        		if (i > 0) {
        			rinSum += sir[0];
        			ginSum += sir[1];
        			binSum += sir[2];
        		} else {
        			routSum += sir[0];
        			goutSum += sir[1];
        			boutSum += sir[2];
        		}
        		
        		// yp stops advancing at the last row, so short images repeat their bottom row.
        		if(i < hm) {
        			yp += width;
        		}
        	}

        	yi = x;
        	int stackpointer = ct;
        	for (y = 0; y < height; y++) {
        		// The alpha byte is kept from the original pixel, and only the colour channels are
        		// replaced.
        		pixels[yi] = (0xFF000000 & pixels[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
        		
        		rsum -= routSum;
        		gsum -= goutSum;
        		bsum -= boutSum;

        		int stackstart = stackpointer - ct + ct * 2 + 1;
        		int[] sir = stack[(stackstart) % (ct * 2 + 1)];
        		
        		routSum -= sir[0];
        		goutSum -= sir[1];
        		boutSum -= sir[2];
        		
        		if (x == 0) {
        			// Stored as a row offset, index times width, so adding x gives the array
        			// index.
        			vmin[y] = Math.min(y + ct + 1, hm) * width;
        		}
        		int p = vmin[y] + x;
        		
        		sir[0] = r[p];
        		sir[1] = g[p];
        		sir[2] = b[p];
        		
        		rinSum += sir[0];
        		ginSum += sir[1];
        		binSum += sir[2];
        		
        		rsum += rinSum;
        		gsum += ginSum;
        		bsum += binSum;
        		
        		stackpointer = (stackpointer + 1) % (ct * 2 + 1);
        		sir = stack[stackpointer];
        		
        		routSum += sir[0];
        		goutSum += sir[1];
        		boutSum += sir[2];
        		
        		rinSum -= sir[0];
        		ginSum -= sir[1];
        		binSum -= sir[2];
        		
        		yi += width;
        	}
        }
        
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }
}
