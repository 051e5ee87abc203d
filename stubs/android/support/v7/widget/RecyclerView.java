// Stand-in for the support library's android.support.v7.widget.RecyclerView, written for this
// project: a plain vertical list in a ScrollView. On setAdapter, addItemDecoration and each
// notifyDataSetChanged it drops its rows and makes and binds one holder per item through the
// adapter; each ItemDecoration's offsets become the row's margins. No recycling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every row is laid out anyway.
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        // Rows are built even with no LayoutManager set, unlike the support library, which lays
        // out nothing without one.
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        rebuild();
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < holders.size()) {
            scrollTo(0, holders.get(position).itemView.getTop());
        }
    }

    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public int getChildPosition(View child) {
        return getChildAdapterPosition(child);
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // Each rebuild creates and binds a new holder for every item, even off screen; the
            // support library does so only for visible rows and reuses holders.
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            // Item views are children of the inner LinearLayout, so their parent is not this
            // RecyclerView as in the support library.
            rows.addView(holder.itemView);
        }
        State state = new State();
        for (ViewHolder holder : holders) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemView.getLayoutParams();
            for (ItemDecoration decoration : decorations) {
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, holder.itemView, this, state);
                params.leftMargin += offsets.left;
                params.topMargin += offsets.top;
                params.rightMargin += offsets.right;
                params.bottomMargin += offsets.bottom;
            }
            holder.itemView.setLayoutParams(params);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private boolean hasStableIds;
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            this.hasStableIds = hasStableIds;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        /**
         * The support library rejects a null itemView with IllegalArgumentException; this one
         * stores it.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
    }
}
