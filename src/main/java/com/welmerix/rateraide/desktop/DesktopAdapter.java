/*
 * Renders a loaded task as at most two list rows: a header row showing the query and, when
 * present, its locale and location, then one row holding every result block from both sides.
 * getItemCount and getItemViewType together decide the rows from the task's query. bindViewHolder
 * rebuilds each row's child views from the task on every bind. Landscape shows the two sides in
 * separate columns, while other orientations stack them in one column and use the flipped flag to
 * choose which side comes first. Header and block taps go to the listener, and each block title's
 * color follows a flag read from BarStateStore.
 */
package com.welmerix.rateraide.desktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerix.rateraide.R;

public class DesktopAdapter extends RecyclerView.Adapter {
  public interface BlockListener {
    void onQueryClicked();
    void onBlockClicked(DesktopBlock block);
    void onBlockLongClicked(DesktopBlock block);
  }

  Context context;
  public BlockListener listener;
  /**
   * Read at bind time, so it must be set before setTask or another notify for it to take effect.
   */
  public boolean flipped;
  /**
   * Null until setTask; createBlockView and bindViewHolder dereference it, but they only run when
   * getItemCount is above zero, which needs a task.
   */
  private DesktopTask task;

  protected class BlockViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout rootLayout;
    public BlockViewHolder(View rootView) {
      super(rootView);
      this.rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
    }
  }

  public DesktopAdapter(Context context) {
    super();
    this.context = context;
    setHasStableIds(true);
  }

  /**
   * Builds one block card; needs the task set because the title color lookup uses its task id.
   */
  private ViewGroup createBlockView(final DesktopBlock block) {
    final ViewGroup blockItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.desktop_result_blocks_item, null);

    blockItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onBlockClicked(block);
        }
      }
    });
    blockItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (listener != null) {
          listener.onBlockLongClicked(block);
        }
        // Returning true consumes the long press so a plain click is not also delivered.
        return true;
      }
    });

    ((TextView) blockItem.findViewById(R.id.label)).setText(block.getLabel());

    final TextView title = (TextView) blockItem.findViewById(R.id.title);
    title.setText(block.getTitle());
    // Picks one of two colors by the BarStateStore flag for this block in this task; the fragment
    // sets that flag when a block is long-clicked, so the color tells long-pressed blocks apart.
    title.setTextColor(BarStateStore.getFlag(block.getId(), task.getTaskId(), context) ? 0xFF660099 : 0xFF1A0DAB);

    ((TextView) blockItem.findViewById(R.id.url)).setText(block.getDecodedUrl());
    ((TextView) blockItem.findViewById(R.id.url)).setTextColor(0xFF006621);
    final TextView dupe = (TextView) blockItem.findViewById(R.id.dupe);
    dupe.setText(block.getDupeLabel());
    // The dupe line is hidden when the block has no dupe label, meaning linkDuplicates found no
    // other block with its URL and type.
    dupe.setVisibility(block.getDupeLabel().isEmpty() ? View.GONE : View.VISIBLE);

    return blockItem;
  }

  /**
   * Type 0 inflates the header layout and type 1 the results layout; any other type yields null,
   * but getItemViewType only returns these two. Both layouts must provide a LinearLayout with id
   * root_layout.
   */
  public BlockViewHolder createBlockViewHolder(ViewGroup parent, int viewType) {
    BlockViewHolder viewHolder = null;

    if (viewType == 0) {
      View rootView = LayoutInflater.from(context).inflate(R.layout.desktop_query_block, parent, false);
      viewHolder = new BlockViewHolder(rootView);
    } else if (1 == viewType) {
      View rootView = LayoutInflater.from(context).inflate(R.layout.desktop_result_blocks, parent, false);
      viewHolder = new BlockViewHolder(rootView);
    }

    return viewHolder;
  }

  public void setTask(DesktopTask task) {
    this.task = task;
    notifyDataSetChanged();
  }

  public void bindViewHolder(BlockViewHolder blockViewHolder, int position) {
    int viewType = getItemViewType(position);

    if (viewType == 0) {
      final LinearLayout rootLayout = blockViewHolder.rootLayout;

      // Children are added fresh on each bind, so old ones are removed first or a recycled holder
      // would collect repeated rows.
      rootLayout.removeAllViews();
      rootLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onQueryClicked();
          }
        }
      });

      RelativeLayout queryItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.desktop_query_block_item, null);
      ((TextView) queryItem.findViewById(R.id.title)).setText("Query:");
      ((TextView) queryItem.findViewById(R.id.subtitle)).setText(task.getQuery());
      ((TextView) queryItem.findViewById(R.id.subtitle)).setTypeface(null, Typeface.BOLD);
      rootLayout.addView(queryItem);
      // Locale and location rows appear only when non-empty, so the header has one to three rows.
      if (!task.getLocale().isEmpty()) {
        RelativeLayout localeItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.desktop_query_block_item, null);
        ((TextView) localeItem.findViewById(R.id.title)).setText("Locale:");
        ((TextView) localeItem.findViewById(R.id.subtitle)).setText(task.getLocale());
        rootLayout.addView(localeItem);
      }
      if (!task.getLocation().isEmpty()) {
        RelativeLayout locationItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.desktop_query_block_item, null);
        ((TextView) locationItem.findViewById(R.id.title)).setText("User Location:");
        ((TextView) locationItem.findViewById(R.id.subtitle)).setText(task.getLocation());
        rootLayout.addView(locationItem);
      }
    } else if (1 == viewType) {
      final LinearLayout root = blockViewHolder.rootLayout;
      boolean landscape = Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation;
      // Flipping only applies outside landscape: in landscape the left column always gets left
      // blocks and the right column right blocks. Example: flipped true in portrait puts right
      // blocks, a spacer, then left blocks, all in the left column.
      boolean flipTabletPortrait = this.flipped && !landscape;

      final LinearLayout leftResultBlocks = (LinearLayout) root.findViewById(R.id.left_side);
      leftResultBlocks.removeAllViews();
      for (final DesktopBlock block : this.task.getLeftOrRight(flipTabletPortrait)) {
        leftResultBlocks.addView(createBlockView(block));
      }

      final LinearLayout rightResultBlocks = (LinearLayout) root.findViewById(R.id.right_side);
      rightResultBlocks.removeAllViews();
      if (landscape) {
        for (final DesktopBlock block : this.task.getLeftOrRight(!flipTabletPortrait)) {
          rightResultBlocks.addView(createBlockView(block));
        }
      } else {
        // The spacer separates the two stacked sides and is skipped when the first side had no
        // blocks, so an empty first side leaves no leading gap.
        if (leftResultBlocks.getChildCount() > 0) {
          final ViewGroup spacer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.desktop_result_blocks_spacer, null);
          leftResultBlocks.addView(spacer);
        }
        for (final DesktopBlock block : this.task.getLeftOrRight(!flipTabletPortrait)) {
          leftResultBlocks.addView(createBlockView(block));
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    // Example: no task gives 0 rows, an empty query gives only the results row, and any other
    // query gives header plus results.
    if (task == null) {
      return 0;
    }
    if (task.getQuery().isEmpty()) {
      return 1;
    }
    return 2;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 is the header only when the query is non-empty, matching getItemCount; every
    // other position is the results row.
    int viewType = 1;
    if (task != null) {
      if (!task.getQuery().isEmpty() && position == 0) {
        viewType = 0;
      }
    }
    return viewType;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindViewHolder((BlockViewHolder)viewHolder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    return createBlockViewHolder(viewGroup, viewType);
  }
}
