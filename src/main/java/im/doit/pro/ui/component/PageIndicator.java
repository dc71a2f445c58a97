/*
 * Contract for a ViewPager page indicator: it takes page-change callbacks itself and can be bound
 * to a pager, optionally at a start page.
 */
package im.doit.pro.ui.component;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);
    public void setViewPager(ViewPager view, int initialPosition);
    public void setCurrentItem(int item);
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    public void notifyDataSetChanged();
}
