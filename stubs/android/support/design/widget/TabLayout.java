// Stand-in for the design library's android.support.design.widget.TabLayout, written for this
// project: a row of tab views, one per pager page. Tapping a tab selects it, tells the
// OnTabSelectedListener and moves the pager. It follows the pager's page changes (swipes and
// setCurrentItem) through the pager's internal listener, leaving the public OnPageChangeListener
// to its owner, and keeps its own selected tab.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private ViewPager viewPager;
    private OnTabSelectedListener listener;
    private Tab selected;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public TabLayout(Context context) {
        this(context, null);
    }

    /**
     * In this stub, attrs reach only LinearLayout. The library's TabLayout reads its own tab
     * attributes from them and draws a selected-tab indicator; this stub ignores those attributes
     * and draws no indicator.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        removeAllViews();
        tabs.clear();
        selected = null;
        followPageChanges(viewPager);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = new Tab(i, adapter.getPageTitle(i));
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        if (!tabs.isEmpty()) {
            selectTab(tabs.get(viewPager.getCurrentItem()));
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** support-v4 r7 keeps a package-private second listener, setInternalPageChangeListener, for its own title strips. */
    private void followPageChanges(ViewPager viewPager) {
        try {
            Method internal = ViewPager.class.getDeclaredMethod("setInternalPageChangeListener", ViewPager.OnPageChangeListener.class);
            internal.setAccessible(true);
            internal.invoke(viewPager, new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    Tab tab = getTabAt(position);
                    if (tab != null && tab != selected) {
                        selectTab(tab);
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void selectTab(Tab tab) {
        Tab previous = selected;
        selected = tab;
        for (Tab t : tabs) {
            t.view.setSelected(t == tab);
        }
        if (listener != null) {
            if (previous == tab) {
                listener.onTabReselected(tab);
            } else {
                if (previous != null) {
                    listener.onTabUnselected(previous);
                }
                listener.onTabSelected(tab);
            }
        }
        if (viewPager.getCurrentItem() != tab.position) {
            viewPager.setCurrentItem(tab.position);
        }
    }

    public final class Tab {
        private final int position;
        private final LinearLayout view;
        private final ImageView iconView;
        private final TextView textView;
        private View customView;

        Tab(int position, CharSequence text) {
            this.position = position;
            view = new LinearLayout(getContext());
            view.setOrientation(VERTICAL);
            view.setGravity(Gravity.CENTER);
            iconView = new ImageView(getContext());
            textView = new TextView(getContext());
            textView.setText(text);
            view.addView(iconView);
            view.addView(textView);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(Tab.this);
                }
            });
            updateViews();
        }

        public int getPosition() {
            return position;
        }

        public Tab setIcon(int resId) {
            iconView.setImageResource(resId);
            updateViews();
            return this;
        }

        public Tab setCustomView(int layoutResId) {
            return setCustomView(LayoutInflater.from(getContext()).inflate(layoutResId, view, false));
        }

        public Tab setCustomView(View customView) {
            if (this.customView != null) {
                view.removeView(this.customView);
            }
            this.customView = customView;
            if (customView != null) {
                view.addView(customView);
            }
            updateViews();
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        private void updateViews() {
            iconView.setVisibility(customView == null && iconView.getDrawable() != null ? VISIBLE : GONE);
            textView.setVisibility(customView == null && !TextUtils.isEmpty(textView.getText()) ? VISIBLE : GONE);
        }
    }
}
