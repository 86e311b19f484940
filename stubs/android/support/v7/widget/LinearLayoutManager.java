// Small stand-in for the Android support library class LinearLayoutManager,
// written for this project. Works on the ListView inside RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.listView();
        int height = list.getHeight();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= height) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Before the manager is set on a RecyclerView, this stub drops the position, unlike the
     * library, which keeps it for the next layout.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.listView().setSelection(position);
        }
    }
}
