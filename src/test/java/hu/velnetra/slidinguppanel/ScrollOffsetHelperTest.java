/*
 * Checks ScrollOffsetHelper on a RecyclerView that is measured and laid out by hand, without an
 * activity. Passing true gives the distance scrolled from the top, and false gives the distance
 * left to the end.
 */
package hu.velnetra.slidinguppanel;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import hu.velnetra.avgspeed.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScrollOffsetHelperTest extends AppTestCase {

    /** Twenty rows of 50 px in a list 200 px high. */
    private RecyclerView list() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        // Without a layout pass the LinearLayoutManager has created no rows to measure from.
        layout(list);
        return list;
    }

    private static void layout(View view) {
        // Exact specs fix the list at 100 × 200 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
    }

    @Test
    public void aListTellsHowFarItIsFromItsTopAndItsEnd() {
        ScrollOffsetHelper helper = new ScrollOffsetHelper();
        RecyclerView list = list();
        assertEquals(0, helper.getScrollableViewScrollPosition(list, true));
        // Four rows are visible; the 16 below make 16 × 50 = 800 px to the end.
        assertEquals(800, helper.getScrollableViewScrollPosition(list, false));   // 16 rows below

        list.scrollToPosition(19);
        // scrollToPosition takes effect only on the next layout pass, which puts row 19 at the
        // bottom, 800 px from the top.
        layout(list);
        assertEquals(800, helper.getScrollableViewScrollPosition(list, true));
        assertEquals(0, helper.getScrollableViewScrollPosition(list, false));
    }
}
