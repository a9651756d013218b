/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager adapter's page titles and
 * keeps that row in step with the pager. setViewPager clears the strip, moves the single shared
 * page-change listener from the old pager to the new one, and adds one clickable TextView per
 * page; a click sets the pager's current item. While pages move, the listener passes the position
 * and fraction to the strip for the indicator and scrolls this view so the tab's left edge
 * follows. scrollState, written by the same listener, decides whether onPageSelected moves the
 * indicator itself.
 */
package com.raltatia.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page title of the ViewPager's adapter, above the pager. A tab
 * click selects its page; page scrolls move the indicator that SlidingTabStrip draws.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator and divider colors per tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private int scrollState;

    /**
     * One listener only, kept across setViewPager calls, since MarketActivity rebinds the pager
     * after every data change.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a built tab are ignored, so a pager with more pages than tabs
            // cannot index past the strip.
            if (position < tabStrip.getChildCount()) {
                tabStrip.setSelectedPositionAndOffset(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only while the pager is idle does a selection jump the indicator, at offset 0;
            // during a drag or settle onPageScrolled already tracks it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setSelectedPositionAndOffset(position, 0f);
                scrollToTab(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width when the tabs together are narrower
        // than this view.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.customColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's adapter titles.
     */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        // Detaching from the previous pager first means only the newly bound pager drives the
        // strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        // A null pager or adapter leaves an empty strip with no listener attached.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(pageChangeListener);

        final PagerAdapter adapter = pager.getAdapter();
        // 16 dp in pixels: at density 2.0 this is 32 px of padding on each side.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, which is the pager this call bound.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        if (adapter.getCount() > 0) {
            // The current item is clamped to the last tab: item 5 with 3 pages selects tab 2.
            tabStrip.setSelectedPositionAndOffset(Math.min(pager.getCurrentItem(), adapter.getCount() - 1), 0f);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scroll x is the tab's left edge plus the passed fraction of its width: a tab at left
            // 200, width 100, offset 0.5 scrolls to 250.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }
}
