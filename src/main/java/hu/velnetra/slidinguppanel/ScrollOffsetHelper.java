/*
 * Computes how many pixels a ScrollView, ListView or RecyclerView can still scroll towards its top
 * or its bottom, for use by the sliding panel library's scrollable-view handling. A null view, any
 * other view type, an empty list or a list without an adapter gives 0. Lists lay out only their
 * visible children, so hidden items are assumed to be as tall as the first or last visible child.
 * This makes the result an estimate when item heights differ.
 */
package hu.velnetra.slidinguppanel;

import com.sothree.slidinguppanel.ScrollableViewHelper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollOffsetHelper extends ScrollableViewHelper
{
    // Returns how far the view is scrolled from its top (fromTop) or from its bottom, or 0 for unsupported views
    @Override
    public int getScrollableViewScrollPosition(View view, boolean fromTop)
    {
        int scrollOffset;

        if (view == null)
        {
            scrollOffset = 0;
        }
        else if (view instanceof ScrollView)
        {
            if (fromTop)
            {
                scrollOffset = view.getScrollY();
            }
            else
            {
                ScrollView scrollView = (ScrollView)view;
                // Remaining distance below the viewport: a content bottom of 2000, a height of 800
                // and a scrollY of 1000 give 2000 - 1800 = 200 pixels.
                scrollOffset = scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
            }
        }
        else if (view instanceof ListView && ((ListView) view).getChildCount() > 0)
        {
            // The child-count check guarantees that getChildAt(0) and the last child exist; a list
            // with no visible children falls through to 0.
            ListView listView = (ListView)view;

            if (listView.getAdapter() == null)
            {
                scrollOffset = 0;
            }
            else if (fromTop)
            {
                final View topChild = listView.getChildAt(0); // Get the top item in the visible list
                // Items above the first visible one are counted at the top child's height, and the
                // top child's negative top adds the part already scrolled off. For example, first
                // visible position 3, height 100 and top -40 give 300 + 40 = 340.
                scrollOffset = listView.getFirstVisiblePosition() * topChild.getHeight() - topChild.getTop();
            }
            else
            {
                final View bottomChild = listView.getChildAt(listView.getChildCount() - 1);
                // Items after the last visible one are counted at the bottom child's height, then
                // the part of the bottom child extending past the list's bottom is added. For
                // example, 20 items, last visible position 15 and height 100 give 4 * 100 = 400
                // plus that overhang.
                scrollOffset = (listView.getAdapter().getCount() - listView.getLastVisiblePosition() - 1) * bottomChild.getHeight() + bottomChild.getBottom() - listView.getBottom();
            }
        }
        else if (view instanceof RecyclerView && ((RecyclerView)view).getChildCount() > 0)
        {
            RecyclerView list = (RecyclerView)view;
            RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
            if (list.getAdapter() == null)
            {
                scrollOffset = 0;
            }
            else if (fromTop)
            {
                final View topChild = list.getChildAt(0); // Get the top item in the visible list
                // Same estimate as for ListView, but it uses layout positions and the layout
                // manager's decorated sizes, so item decorations are included in each item's
                // height.
                scrollOffset = list.getChildLayoutPosition(topChild) * layoutManager.getDecoratedMeasuredHeight(topChild) - layoutManager.getDecoratedTop(topChild);
            }
            else
            {
                final View bottomChild = list.getChildAt(list.getChildCount() - 1);
                // The adapter's item count takes the place of the ListView adapter count, and the
                // decorated bottom of the last child gives the overhang past the list's bottom.
                scrollOffset = (list.getAdapter().getItemCount() - list.getChildLayoutPosition(bottomChild) - 1) * layoutManager.getDecoratedMeasuredHeight(bottomChild) + layoutManager.getDecoratedBottom(bottomChild) - list.getBottom();
            }
        }
        else
        {
            scrollOffset = 0;
        }

        return scrollOffset;
    }
}
