// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager, written for
// this project: it only records the orientation; the stand-in RecyclerView is always a vertical
// list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
