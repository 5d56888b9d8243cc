/*
 * Builds one equal-width TextView tab for each page of a ViewPager inside a horizontally scrolling
 * strip, and keeps the tab colours in step with the pager. setupWithViewPager must run before
 * setTitle, because setTitle only rewrites tabs that already exist. The pager's page-change
 * callback and the initial current item both go through select, which recolours every tab.
 */
package io.agora.openvcall.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.agora.openvcall.R;

import java.util.List;

/**
 * A tab strip over a ViewPager: one tab a page, the current one highlighted; tapping a tab turns to
 * its page.
 */
public class MyTabLayout extends HorizontalScrollView {

    /**
     * The single child of this scroll view; a HorizontalScrollView holds only one direct child, so
     * every tab goes into this row.
     */
    private final LinearLayout mTabs;
    private ViewPager mViewPager;

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the row to the view's full width when the tabs are narrower, so the weight-1
        // tabs spread evenly instead of bunching at the start.
        setFillViewport(true);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * autoRefresh: the pages are fixed here, so the tabs are made once.
     */
    public void setupWithViewPager(ViewPager viewPager, boolean autoRefresh) {
        mViewPager = viewPager;
        mTabs.removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            // A fixed copy of the index for the lambda, so each tab turns to its own page.
            final int page = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(page));
            // Width 0 with weight 1 gives each tab an equal share, e.g. 3 tabs in 900 px get 300
            // px each.
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Colours the tab of the page already showing, since the listener only reports later
        // changes.
        select(viewPager.getCurrentItem());
    }

    public void setTitle(List<String> titles) {
        // Stops at the shorter of the two lists: extra titles are ignored, and extra tabs keep
        // their old text.
        for (int i = 0; i < titles.size() && i < mTabs.getChildCount(); i++) {
            ((TextView) mTabs.getChildAt(i)).setText(titles.get(i));
        }
    }

    /**
     * A position matching no tab, e.g. -1, leaves every tab in the normal colour.
     */
    private void select(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            ((TextView) mTabs.getChildAt(i)).setTextColor(getResources().getColor(
                    i == position ? R.color.tab_selected : R.color.tab_normal, null));
        }
    }
}
