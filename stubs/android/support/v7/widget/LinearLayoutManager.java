// Stand-in for the support library's LinearLayoutManager (not served by the registries here): the
// vertical list's positions, read from and set on the framework list underneath.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int height = recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                // Measured against the list's full height, ignoring padding; the library measures
                // inside the padding.
                if (child.getTop() >= 0 && child.getBottom() <= height) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
