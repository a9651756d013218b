package com.raltatia.components;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts typed input only if the resulting integer lies within 0..maxValue, inclusive.
 */
public final class IntRangeInputFilter implements InputFilter
{
	private int minValue= 0;
	private int maxValue;
    
    public IntRangeInputFilter(int maxValue)
    {
        this.maxValue=maxValue;
    }

    @Override
    public final CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
    {
        try
        {
            // The candidate is the field's text with dstart..dend replaced by the inserted text. For
            // example, with max 100, "10" followed by "0" gives 100 and is kept, while a further "0"
            // gives 1000 and is rejected.
            String result = dst.subSequence(0, dstart) + src.subSequence(start, end).toString()
                    + dst.subSequence(dend, dst.length());
            // Deleting the last digit empties the field, which is kept.
            if (result.isEmpty())
                return null;
            int input = Integer.parseInt(result);
            if (isInRange(minValue, maxValue, input))
                return null;
        }
	    catch (NumberFormatException e)
        {
        	// Non-numeric input or a value beyond int range falls through and is rejected.
        	e.printStackTrace();
        }
        
        // Returning "" drops the input, while null keeps it.
        return "";
    }

    private boolean isInRange(int a, int b, int c)
    {
        // Inclusive, and the bounds may be given in either order.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }       
}
