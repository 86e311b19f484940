// Small stand-in for the Android support library class RecyclerView,
// written for this project. A FrameLayout holding a ListView that shows
// one row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private final ListView listView;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignores the flag, while the library keeps it to skip some relayouts.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.bridge = null;
        }
        adapter = newAdapter;
        if (newAdapter == null) {
            listView.setAdapter(null);
            return;
        }
        Bridge bridge = new Bridge(newAdapter);
        newAdapter.bridge = bridge;
        listView.setAdapter(bridge);
    }

    /** The ListView that shows the rows, for the layout manager. */
    ListView listView() {
        return listView;
    }

    /** Feeds the ListView from a RecyclerView.Adapter. */
    private static final class Bridge extends BaseAdapter {

        private final Adapter<ViewHolder> adapter;
        private final Map<View, ViewHolder> holders = new WeakHashMap<>();

        @SuppressWarnings("unchecked")
        Bridge(Adapter<?> adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null) {
                // Always asks for view type 0, whereas the library passes the adapter's
                // getItemViewType result.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            // Set only after binding, so getAdapterPosition inside onBindViewHolder still gives
            // the old value, unlike the library, which sets it first.
            holder.position = position;
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound at, or NO_POSITION. */
        public int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
