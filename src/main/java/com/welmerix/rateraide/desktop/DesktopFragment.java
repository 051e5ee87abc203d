/*
 * Shows one task in a vertical RecyclerView through DesktopAdapter. With no task it shows instead
 * a controls panel whose button opens AppPrefs.urlEndpoint through DisplayUtils.customTabIntent.
 * The task arrives through newInstance arguments or saved state in onCreate; onCreateView wires
 * the views and then calls setTask, which switches the visible panel and hands the task and
 * current flip setting to the adapter. Header and block taps start BrowserActivity with the task,
 * flip setting and a block id, while a long press opens the block's cleaned URL and sets a
 * BarStateStore flag that colors its title.
 */
package com.welmerix.rateraide.desktop;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welmerix.rateraide.FirebaseActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.browser.BrowserActivity;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;

public class DesktopFragment extends Fragment {

  /**
   * Null means no task; onCreate and setTask are its only writers.
   */
  private DesktopTask task;

  private RelativeLayout controlsContainer;
  private SwipeRefreshLayout swipeRefresh;

  private RecyclerView recyclerView;
  private DesktopAdapter adapter;

  public static DesktopFragment newInstance(DesktopTask task) {
    final DesktopFragment fragment = new DesktopFragment();
    final Bundle args = new Bundle();
    // A null task is left out of the arguments, so onCreate reads null back.
    if (task != null) {
      args.putParcelable("Task", task);
    }
    fragment.setArguments(args);
    return fragment;
  }

  private boolean isFlipped() {
    // A static shared across the app and read fresh at each use, so the adapter, openBrowser and
    // the intents agree on which side comes first.
    return FirebaseActivity.flipDesktopSides;
  }

  private void refreshUi() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    // Dereferences swipeRefresh, so this must run after onCreateView; onResume meets that.
    if (swipeRefresh.isRefreshing()) {
      swipeRefresh.setRefreshing(false);
    }
  }

  public void refresh() {
    // Clearing every stored flag resets all title colors, then rebinding the same task with a
    // scroll reset redraws and stops the spinner.
    BarStateStore.clearAll(getActivity());
    setTask(getTask(), true);
  }

  public void setTask(DesktopTask task, boolean scrollReset) {
    this.task = task;
    // A task hides the controls and shows the list; null does the reverse.
    if (task != null) {
      if (adapter != null) {
        // Set before setTask because its notify triggers the bind that reads flipped.
        adapter.flipped = isFlipped();
        adapter.setTask(task);
      }
      if (controlsContainer != null) {
        controlsContainer.setVisibility(View.GONE);
      }
      if (swipeRefresh != null) {
        swipeRefresh.setVisibility(View.VISIBLE);
      }
    } else {
      if (adapter != null) {
        adapter.setTask(null);
      }
      if (controlsContainer != null) {
        controlsContainer.setVisibility(View.VISIBLE);
      }
      if (swipeRefresh != null) {
        swipeRefresh.setVisibility(View.GONE);
      }
    }
    // recyclerView is only assigned in onCreateView, so a scroll reset needs the view created.
    if (scrollReset) {
      recyclerView.scrollToPosition(0);
    }
    if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
      swipeRefresh.setRefreshing(false);
    }
  }

  public DesktopTask getTask() {
    return task;
  }

  public boolean hasContent() {
    // Both sides must hold blocks; openBrowser's get(0) needs at least one block.
    return this.task != null && this.task.hasBothSides();
  }

  public void openBrowser() {
    if (task != null) {
      final Intent intent = new Intent(getActivity(), BrowserActivity.class);
      // First block in display order: right side first when flipped, else left. Example: flipped,
      // with right [R1] and left [L1], opens R1.
      final DesktopBlock openBlock = task.getBlocksOrdered(isFlipped()).get(0);
      intent.putExtra("block", openBlock);
      intent.putExtra("task", task);
      intent.putExtra("flipped", isFlipped());
      startActivity(intent);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebinds without scrolling so the adapter redraws with the new orientation's column layout.
    setTask(this.task, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // Saved state wins over the arguments, so a recreated fragment keeps the latest task given
      // to setTask rather than the one it was created with.
      task = savedInstanceState.getParcelable("Task");
    } else if (getArguments() != null) {
      task = getArguments().getParcelable("Task");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_desktop, container, false);
    controlsContainer = (RelativeLayout) rootView.findViewById(R.id.controls_container);

    Button open = (Button) rootView.findViewById(R.id.open_s2d_url);
    open.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = DisplayUtils.customTabIntent(AppPrefs.urlEndpoint, true);
        startActivity(intent);
      }
    });

    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh();
      }
    });
    swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_light,
        android.R.color.holo_blue_light);
    // Pull-to-refresh starts disabled, so the listener above fires only if something enables it;
    // refresh can still be called directly.
    swipeRefresh.setEnabled(false);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);

    adapter = new DesktopAdapter(getActivity());
    adapter.listener = new DesktopAdapter.BlockListener() {
      @Override public void onQueryClicked() {
        final Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("task", task);
        intent.putExtra("flipped", isFlipped());
        // "serp" stands for the search page itself in place of a block id.
        intent.putExtra("blockId", "serp");
        startActivity(intent);
      }
      @Override public void onBlockClicked(DesktopBlock block) {
        final Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("task", task);
        intent.putExtra("flipped", isFlipped());
        intent.putExtra("blockId", block.getId());
        startActivity(intent);
      }
      @Override public void onBlockLongClicked(DesktopBlock block) {
        final String url = block.getCleanUrl();
        final Intent intent = DisplayUtils.customTabIntent(url, true);
        startActivity(intent);

        final String blockId = block.getId();
        final String taskId = task.getTaskId();
        // The flag changes this block's title color on the next bind, such as when onResume calls
        // refreshUi.
        BarStateStore.setFlag(blockId, taskId, getActivity());
      }
    };
    recyclerView.setAdapter(adapter);

    RecyclerView.ItemDecoration decoration = new SpacingDecoration();
    recyclerView.addItemDecoration(decoration);

    // Applies the task loaded in onCreate now that the views exist, setting panel visibility and
    // scrolling to the top.
    setTask(this.task, true);

    return rootView;
  }

  /**
   * Row margins in dp scaled by screen density: 8 on each side, 8 above and 4 below the first row,
   * 8 below the last. Example: density 2.0 gives 16 px sides. A lone row counts as first, so it
   * gets no 8 below.
   */
  private class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final float density = getResources().getDisplayMetrics().density;
    private final int color = 0xC0000000;
    private final Paint paint;
    {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setColor(this.color);
      paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      if (position == 0) {
        outRect.top = (int) (8 * density);
        outRect.bottom = (int) (4 * density);
      } else if (parent.getAdapter().getItemCount() - 1 == position) {
        outRect.bottom = (int) (8 * density);
      }
      outRect.left = (int) (8 * density);
      outRect.right = (int) (8 * density);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Notifying here picks up flags set while a custom tab was open, so titles show their new
    // color on return.
    refreshUi();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // May store null, which onCreate then reads back as no task.
    outState.putParcelable("Task", task);
  }
}
