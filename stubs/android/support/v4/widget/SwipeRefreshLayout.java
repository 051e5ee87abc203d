// Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout, written for
// this project: a pull down, while the child cannot scroll up, past a set distance starts a
// refresh and shows a spinner until setRefreshing(false).
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    private static final int TRIGGER_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private int[] colorResIds;
    private ProgressBar spinner;
    private final int touchSlop;
    private float downY;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        this.colorResIds = colorResIds;
        if (spinner != null) {
            tintSpinner();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && spinner == null) {
            // A plain ProgressBar appears only once a refresh starts; the support library's
            // spinner follows the finger during the pull and animates away on
            // setRefreshing(false), while this one just hides.
            spinner = new ProgressBar(getContext());
            spinner.setIndeterminate(true);
            tintSpinner();
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (spinner != null) {
            spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the content (the first child) can scroll further up. */
    public boolean canChildScrollUp() {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return ev.getY() - downY > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return !canChildScrollUp();
            case MotionEvent.ACTION_UP:
                float triggerDistance = TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (ev.getY() - downY > triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void tintSpinner() {
        // Only the first color is used, unlike the support library, which cycles through all the
        // given colors.
        if (colorResIds != null && colorResIds.length > 0) {
            spinner.setIndeterminateTintList(
                    ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
        }
    }
}
