/*
 * Draws a tab strip's decorations under and between its child title views: a thick indicator under
 * the selected tab, a thin border along the bottom and vertical dividers between titles. A caller
 * reports scroll progress through setSelectedPositionAndOffset, which stores the position and
 * fraction and asks for a redraw. onDraw then slides and color-blends the indicator toward the
 * next tab by that fraction. Colors come from customColorizer when set, otherwise from
 * defaultColorizer.
 */
package com.raltatia.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

final class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeight;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabLayout.TabColorizer customColorizer;
    final DefaultTabColorizer defaultColorizer;

    SlidingTabStrip(Context context) {
        super(context, null);
        // LinearLayout skips onDraw by default, so drawing must be enabled for the indicator and
        // dividers to appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        // 0.15 * 255 = 38.25, which the cast makes 38, about 15 percent opacity for the border.
        final byte borderAlpha = (byte) (0.15f * 255f);

        final int bottomBorderColor = withAlpha(themeForegroundColor, borderAlpha);

        defaultColorizer = new DefaultTabColorizer();
        // Single-entry arrays give every position the same color through the modulo in
        // DefaultTabColorizer.
        defaultColorizer.indicatorColors = new int[]{0xFF33B5E5};
        defaultColorizer.dividerColors = new int[]{withAlpha(themeForegroundColor, (byte) 32)};

        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (8 * density);
        selectedIndicatorPaint = new Paint();

        // A fraction of the strip height, not pixels; onDraw clamps it to 0..1.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    final void setSelectedPositionAndOffset(int position, float offset) {
        selectedPosition = position;
        // offset is the fraction moved from position toward the next tab; position must be a valid
        // child index whenever children exist.
        selectionOffset = offset;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // With a height of 48 px, 0.5 gives a 24 px divider that starts 12 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only while moving toward an existing next tab, so the last tab
            // never interpolates.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Linear mix per channel: offset 0.5 between red 0 and 255 gives 127 after
                    // truncation; Color.rgb makes the result fully opaque.
                    color = Color.rgb(
                            (int) (selectionOffset * Color.red(nextColor) + (1f - selectionOffset) * Color.red(color)),
                            (int) (selectionOffset * Color.green(nextColor) + (1f - selectionOffset) * Color.green(color)),
                            (int) (selectionOffset * Color.blue(nextColor) + (1f - selectionOffset) * Color.blue(color))
                    );
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges move linearly as well: offset 0.25 from left 0 toward a next left of
                // 200 gives 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // There is no divider after the last child; each line sits on a child's right edge.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    static final class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        int[] indicatorColors;
        int[] dividerColors;

        private DefaultTabColorizer() {
        }

        @Override
        public final int getIndicatorColor(int position) {
            // The modulo cycles through the array, so position 3 with two colors uses index 1.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

    }
}
