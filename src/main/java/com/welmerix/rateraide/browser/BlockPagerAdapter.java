/*
 * Supplies a ViewPager with one BrowserTabFragment per block of a DesktopTask, with a
 * search-results page always at position 0. setTask must run before pages are shown: it orders the
 * task's left and right blocks, filters them through the seen-ids set, prepends the results block
 * and notifies observers. getFragmentAt and getAllFragments only find fragments the adapter has
 * already created, so pages not yet instantiated give null.
 */
package com.welmerix.rateraide.browser;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.desktop.DesktopBlock;
import com.welmerix.rateraide.desktop.DesktopSerpBlock;
import com.welmerix.rateraide.desktop.DesktopTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlockPagerAdapter extends FragmentPagerAdapter {

    private DesktopTask task;
    private List<DesktopBlock> blocks = new ArrayList<>();

    public BlockPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Builds the id set once, then removes each block whose own id is in that set, going through
     * the iterator so the list can shrink during the loop.
     */
    private void removeDuplicateBlocks(List<DesktopBlock> targetList) {
        Set<String> seenIds = collectBlockIds(targetList);
        Iterator<DesktopBlock> iterator = targetList.iterator();
        while (iterator.hasNext()) {
            DesktopBlock b = iterator.next();
            if (seenIds.contains(b.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Walks the blocks in order and adds a block's seen ids only when its own id is not already in
     * the set, so a block named by an earlier block's seen ids contributes nothing.
     */
    private Set<String> collectBlockIds(List<DesktopBlock> targetList) {
        Set<String> results = new HashSet<>();
        for (int i = 0; i < targetList.size(); i++) {
            DesktopBlock b = targetList.get(i);
            if (!results.contains(b.getId())) {
                results.addAll(b.getSeenIds());
            } else {
                // Already seen this one
            }
        }
        return results;
    }

    /**
     * Returns the first position whose block id equals srcId, or -1 for a null id or no match;
     * positions count the results page at 0.
     */
    public int indexOfBlock(String srcId) {
        if (null != srcId) {
            for (int i = 0; i < blocks.size(); i++) {
                String id = blocks.get(i).getId();
                if (srcId.equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        return BrowserTabFragment.newInstance(blocks.get(position));
    }

    /**
     * Relies on the tag FragmentPagerAdapter gives the fragments it adds, built from the container
     * view id and the item id, which defaults to the position.
     */
    public BrowserTabFragment getFragmentAt(int position, FragmentManager fragmentManager) {
        return (BrowserTabFragment) fragmentManager
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    public List<BrowserTabFragment> getAllFragments(FragmentManager fragmentManager) {
        List<BrowserTabFragment> results = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            BrowserTabFragment frag = getFragmentAt(i, fragmentManager);
            if (frag != null) {
                results.add(frag);
            }
        }
        return results;
    }

    public void setTask(DesktopTask newTask, boolean flipped, String initialBlockId) {
        task = newTask;
        blocks = new ArrayList<>();

        boolean foundInitial = false;
        if (initialBlockId != null) {
            // Check if the initial block is among the blocks of the chosen side.
            List<DesktopBlock> mainBlocks = task.getRightOrLeft(flipped);
            for (DesktopBlock b : mainBlocks) {
                if (b.getId().equals(initialBlockId)) {
                    foundInitial = true;
                }
            }
        }

        // foundInitial stays false when no initial id is given. Example: left [A, B], right [C],
        // flipped with no matching initial block gives [C, A, B]; any other case gives [A, B, C].
        // The results block inserted below then shifts every block up by one.
        if (flipped && !foundInitial) {
            blocks.addAll(task.getRightBlocks());
            blocks.addAll(task.getLeftBlocks());
        } else {
            blocks.addAll(task.getLeftBlocks());
            blocks.addAll(task.getRightBlocks());
        }
        removeDuplicateBlocks(blocks);
        String title = task.getQuery().trim();
        title = title.isEmpty() ? "" : title;
        blocks.add(0, DesktopSerpBlock.createSerpBlock(title));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        DesktopBlock block = blocks.get(position);
        return (block instanceof DesktopSerpBlock) ? "" : block.getLabel();
    }

    public DesktopTask getTask() {
        return task;
    }
}
