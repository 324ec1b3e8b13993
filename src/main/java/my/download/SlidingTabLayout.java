/*
 * Builds the horizontally scrolling tab row for a ViewPager, with one inflated tab per adapter
 * page inside a SlidingTabStrip child that draws the indicator. setViewPager rebuilds the tabs and
 * attaches a page listener that passes scroll offsets to the strip and marks the selected tab.
 * Tapping a tab calls setCurrentItem, and the pager then reports the change back through that
 * listener. The pager passed in must already have an adapter, since its page count and titles are
 * read right away.
 */
package my.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip over the main screen's pager: one tab per page, titled by the adapter, with the
 * selected tab underlined by SlidingTabStrip as the pager scrolls. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /** Colour of the underline under the tab at position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full view width when the tabs are narrower, so weighted tabs
        // can share that width.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.setCustomColorizer(colorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    /** Builds one tab per page of pager and follows its scrolling. */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        // Detaches the listener from the previous pager so it no longer moves this strip.
        if (viewPager != null && pageListener != null) viewPager.removeOnPageChangeListener(pageListener);
        pageListener = null;
        viewPager = pager;
        if (pager == null) return;
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scroll positions that have no tab are ignored.
                if (position >= 0 && position < tabStrip.getChildCount())
                    tabStrip.setScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.setScrollPosition(position, 0f);
                for (int i = 0; i < tabStrip.getChildCount(); i++)
                    tabStrip.getChildAt(i).setSelected(i == position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(LayoutIds.tab_indicator, tabStrip, false);
            // The inflated layout may be the TextView itself; otherwise the title is looked up
            // inside it.
            TextView title = tab instanceof TextView ? (TextView) tab : (TextView) tab.findViewById(ViewIds.title);
            title.setText(adapter.getPageTitle(i));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the viewPager field when the click happens, not the pager captured at
                    // build time.
                    viewPager.setCurrentItem(page);
                }
            });
            // Zero width with weight 1 gives each tab an equal share of the strip.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            tabStrip.addView(tab, lp);
            tab.setSelected(i == pager.getCurrentItem());
        }
        // No scroll event arrives for the page already showing, so the indicator is placed on it
        // here with zero offset.
        tabStrip.setScrollPosition(pager.getCurrentItem(), 0f);
    }
}
