/*
 * Hosts a tabbed in-app browser for one DesktopTask: a search-results tab followed by one tab per
 * block, each a BrowserTabFragment inside a ViewPager. Task and flip state come from the launching
 * intent or the saved instance state and reach the pager through setupTask. Fragment callbacks
 * drive the progress bar, query-bar highlighting, seen flags and mirroring of the open block to
 * the desktop. loadNextPendingBlock loads later tabs one after another once the visible one is
 * nearly done. On a fresh start the ready flag stays false until the first tab reports ready, and
 * the tab listeners do nothing before then.
 */
package com.welmerix.rateraide.browser;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.welmerix.rateraide.FirebaseActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.desktop.BarStateStore;
import com.welmerix.rateraide.desktop.DesktopBlock;
import com.welmerix.rateraide.desktop.DesktopSerpBlock;
import com.welmerix.rateraide.desktop.DesktopTask;
import com.welmerix.rateraide.querybar.BarState;
import com.welmerix.rateraide.querybar.QueryBarEditDialog;
import com.welmerix.rateraide.querybar.QueryBarView;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.List;

public class BrowserActivity extends FirebaseActivity
        implements TabLayout.OnTabSelectedListener,
        PopupMenu.OnMenuItemClickListener,
        BrowserTabFragment.BrowserTabDelegate,
        QueryBarView.QueryBarListener,
        QueryBarEditDialog.EditQuerybarListener {

    private CustomTabsSession customTabsSession;
    private BrowserTabsCallback tabsCallback;

    private BrowserProgressBar progressBar;
    private ViewPager viewPager;
    private BlockPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private QueryBarView queryBar;
    private CustomTabsClient customTabsClient;
    private CustomTabsServiceConnection serviceConnection;

    /**
     * Set by onTabReady on a fresh start, or at once when state is restored; the tab selection
     * listeners check it.
     */
    private boolean ready;
    /**
     * Passed to the adapter to choose which side's blocks come first; carried across restarts
     * through the intent extra or saved state.
     */
    private boolean flipped;

    /**
     * Shows the fragment's current progress if it is loading, reloads it and shows 5 if it never
     * finished, or sets 101, which BrowserProgressBar treats as not loading and does not draw. It
     * then flags the block as seen and refreshes highlighting. A real block is sent to the
     * desktop; the results tab instead marks the desktop inactive. Nothing happens if the page's
     * fragment has not been created.
     */
    private void loadBlockAt(int position) {
        BrowserTabFragment frag = pagerAdapter.getFragmentAt(position, getFragmentManager());
        if (frag != null) {
            if (frag.isLoadingInProgress()) {
                progressBar.setLoadProgress(frag.getProgress());
            } else if (!frag.isLoadComplete()) {
                frag.reload();
                progressBar.setLoadProgress(5);
            } else {
                progressBar.setLoadProgress(101);
            }
            markBlocksSeen(frag.getBlock());
            syncQueryBar();
            DesktopBlock block = frag.getBlock();
            if (!(block instanceof DesktopSerpBlock)) {
                super.sendToDesktop(block, pagerAdapter.getTask(), true);
            } else {
                super.markDesktopLiveInactive();
            }
        }
    }

    private void updateQueryBarToggle(Configuration newConfig) {
        ImageButton item = (ImageButton) findViewById(R.id.toggle_querybar_item);
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Stores a flag keyed by block id and task id for the block itself and for each block in the
     * task that its seen ids name.
     */
    private void markBlocksSeen(DesktopBlock block) {
        DesktopTask task = pagerAdapter.getTask();
        BarStateStore.setFlag(block.getId(), task.getTaskId(), this);
        Iterable<DesktopBlock> seenBlocks = task.getBlocksByIds(block.getSeenIds());
        for (DesktopBlock seenBlock : seenBlocks) {
            BarStateStore.setFlag(seenBlock.getId(), task.getTaskId(), this);
        }
    }

    /**
     * A null task leaves the pager empty. The query bar gets the state saved for this task, or a
     * new one built from the query. The adapter is reattached and the tabs are rebuilt from it
     * after setTask fills it. Without a block id, position 1 (the first block, past the results
     * tab) opens. With one, its index is used only if in range, so an unknown id leaves position
     * 0.
     */
    private void setupTask(DesktopTask task, String blockId) {
        if (task != null) {
            String title = task.getQuery();
            BarState state = BarStateStore.loadBarState(task.getTaskId(), this);
            if (state == null) {
                state = new BarState(title);
            }
            queryBar.setState(state);
            pagerAdapter.setTask(task, flipped, blockId);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setOnTabSelectedListener(this);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.setIcon(R.drawable.ic_action_google);
            }
            if (null == blockId) {
                if (pagerAdapter.getCount() > 1) {
                    viewPager.setCurrentItem(1);
                }
            } else {
                int blockIndex = pagerAdapter.indexOfBlock(blockId);
                if (0 <= blockIndex && blockIndex < pagerAdapter.getCount()) {
                    viewPager.setCurrentItem(blockIndex);
                }
            }
        }
    }

    private void clearCurrentCache() {
        BrowserTabFragment frag = currentFragment();
        if (null != frag) {
            // Passing true also clears the cache files on disk, not only the in-memory cache.
            frag.getWebView().clearCache(true);
        }
    }

    private BrowserTabFragment currentFragment() {
        int currentPosition = viewPager.getCurrentItem();
        return pagerAdapter.getFragmentAt(currentPosition, getFragmentManager());
    }

    /**
     * Runs only while the visible tab is nearly complete. Scanning from the current position, it
     * skips nearly complete tabs and reloads the first one that is neither loading nor nearly
     * complete. It stops at a tab still loading or at a position with no fragment. onPageLoaded,
     * onTabReady and nearly-complete progress on the current tab call it again, so the chain
     * advances one tab per finished load.
     */
    private void loadNextPendingBlock() {
        BrowserTabFragment currentFrag = currentFragment();
        if (currentFrag != null && currentFrag.isNearlyComplete()) {
            for (int startAt = viewPager.getCurrentItem(); startAt < pagerAdapter.getCount(); startAt++) {
                BrowserTabFragment frag = pagerAdapter.getFragmentAt(startAt, getFragmentManager());
                if (frag != null) {
                    if (!frag.isLoadingInProgress() && !frag.isNearlyComplete()) {
                        frag.reload();
                        return;
                    } else if (frag.isNearlyComplete()) {
                        // Loaded this one, keep looking.
                    } else {
                        // Still loading this one, so let it finish.
                        return;
                    }
                } else {
                    // No fragment at this position, so we can't locate any fragments after it, either.
                    return;
                }
            }
        } else {
            // Current fragment is not ready to load the next fragment.
        }
    }

    private void syncQueryBar() {
        BrowserTabFragment frag = currentFragment();
        if (frag != null) {
            queryBar.highlightWebView(frag.getWebView());
        }
    }

    @Override
    public void onTabProgressChanged(BrowserTabFragment tab, int current, int previous) {

        if (tab == currentFragment()) {
            progressBar.setLoadProgress(current);
            // Refreshes highlighting only when progress crosses 20, 50 or 80, not on every update:
            // previous 45 and current 55 crosses 50 and syncs, while 55 to 60 does not.
            if (   current >= 20 && previous < 20
                || current >= 50 && previous < 50
                || current >= 80 && previous < 80
                ) {
                syncQueryBar();
            }
            if (tab.isNearlyComplete()) {
                loadNextPendingBlock();
            }
        } else {
            // Not current tab.
        }
    }

    @Override
    public void onDesktopTask(DesktopTask task, boolean reopen) {
        // Restarts this activity with the new task in the same intent. Dropping blockId makes
        // setupTask open position 1, and the zero transitions suppress the restart animation.
        if (task != null && reopen) {
            Intent intent = getIntent();
            intent.putExtra("task", task);
            intent.removeExtra("blockId");
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onTagTapped(Integer color) {
        syncQueryBar();
        BarState state = queryBar.getState();
        BarStateStore.saveBarState(state, pagerAdapter.getTask().getTaskId(), this);
    }

    @Override
    public void onTermEdited(Integer color, String currentText) {
        // The dialog reports back through onSaveTerm, onDeleteTerm or onCancelEdit.
        QueryBarEditDialog dialog = QueryBarEditDialog.newInstance(color, currentText);
        dialog.show(getFragmentManager(), "");
    }

    @Override
    protected boolean isSendToDeviceEnabled() {
        return true;
    }

    @Override
    public boolean handleDeviceIntent(BrowserTabFragment tabFragment) {
        // Only the visible tab may act on device intents.
        return tabFragment == currentFragment();
    }

    @Override
    public void onCancelEdit() {}

    @Override
    public void onTabReady(BrowserTabFragment tabFragment) {
        // On a fresh start, the first ready tab clears the current page's cache and triggers its
        // first load; later ready tabs only advance the sequential loading.
        if (!ready) {
            ready = true;
            clearCurrentCache();
            loadBlockAt(viewPager.getCurrentItem());
        } else {
            loadNextPendingBlock();
        }
    }

    @Override
    public void onDeleteTerm(Integer color) {
        // Deleting stores an empty string for that color, then persists the bar state for this
        // task the same way the other edits do.
        queryBar.saveTerm(color, "");
        syncQueryBar();
        BarState state = queryBar.getState();
        BarStateStore.saveBarState(state, pagerAdapter.getTask().getTaskId(), this);
    }

    @Override
    public void onSaveTerm(Integer color, String updatedText) {
        queryBar.saveTerm(color, updatedText);
        syncQueryBar();
        BarState state = queryBar.getState();
        BarStateStore.saveBarState(state, pagerAdapter.getTask().getTaskId(), this);
    }


    @Override
    public void onPageLoaded(BrowserTabFragment tabFragment) {
        Log.i("RA", "Finished block " + tabFragment.getBlock().getLabel());
        loadNextPendingBlock();
    }

    @Override
    public void onTabPageStarted(BrowserTabFragment tab) {
        if (tab == currentFragment()) {
            // Shows 5 at page start only when the bar is not already showing a load, so an
            // in-progress value is not pushed back.
            if (!progressBar.isLoading()) {
                progressBar.setLoadProgress(5);
            }
        }
    }

    @Override
    public void onBackPressed() {
        BrowserTabFragment fragment = currentFragment();
        if (fragment != null) {
            // Back first walks the tab's web history, then returns to position 1 and scrolls every
            // created tab to the top. Only from position 0 or 1, with no history left, does the
            // activity close.
            if (fragment.canGoBack()) {
                fragment.goBack();
                return;
            } else if (viewPager.getCurrentItem() > 1) {
                viewPager.setCurrentItem(1);
                List<BrowserTabFragment> fragments = pagerAdapter.getAllFragments(getFragmentManager());
                for (BrowserTabFragment frag : fragments) {
                    frag.scrollToTop();
                }
                return;
            } else {
                // Nothing to step back to
            }
        }
        super.markDesktopLiveInactive();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateQueryBarToggle(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        progressBar = (BrowserProgressBar) findViewById(R.id.progress_bar);

        pagerAdapter = new BlockPagerAdapter(getFragmentManager());
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // The large offscreen limit keeps block pages alive once created, so getFragmentAt can
        // find them and loadNextPendingBlock can load ahead.
        viewPager.setOffscreenPageLimit(99);

        LinearLayout queryBarTrack = (LinearLayout) findViewById(R.id.querybar_track);
        queryBar = new QueryBarView(this, queryBarTrack, FirebaseActivity.querybarColorList);
        queryBar.listener = this;

        ImageButton toggleItem = (ImageButton) findViewById(R.id.toggle_querybar_item);
        toggleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryBar.toggleTrack();
            }
        });

        ImageButton openItem = (ImageButton) findViewById(R.id.open_in_browser_item);
        openItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserTabFragment fragment = currentFragment();
                if (fragment != null) {
                    String url = fragment.getBlockUrl();
                    // customTabsClient is set only once the service connection made at the end of
                    // onCreate succeeds; until then the URL opens through a plain custom-tab
                    // intent. The session and its callback are created on first use and reused
                    // after that.
                    if (null != customTabsClient) {
                        if (null == customTabsSession) {
                            if (null == tabsCallback) {
                                tabsCallback = new BrowserTabsCallback();
                            }
                            customTabsSession = customTabsClient.newSession(tabsCallback);
                        } else {
                            // Session already exists
                        }
                        CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder(customTabsSession).build();
                        // Names BrowserKeepAliveService in the keep-alive extra so the browser can
                        // bind to it while the custom tab is shown.
                        Intent keepAliveIntent = new Intent().setClassName(getPackageName(), BrowserKeepAliveService.class.getCanonicalName());
                        tabsIntent.intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", keepAliveIntent);
                        tabsIntent.launchUrl(BrowserActivity.this, Uri.parse(url));
                    } else {
                        startActivity(DisplayUtils.customTabIntent(url, true));
                    }
                }
            }
        });

        ImageButton reloadItem = (ImageButton) findViewById(R.id.reload_item);
        reloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserTabFragment fragment = currentFragment();
                if (fragment != null) {
                    fragment.reload();
                }
            }
        });

        ImageButton overflowItem = (ImageButton) findViewById(R.id.overflow_item);
        overflowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(BrowserActivity.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.activity_browser, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(BrowserActivity.this);
                MenuItem queryToggleItem = popupMenu.getMenu().findItem(R.id.action_toggle_query_bar);

                // The title follows the current track visibility each time the menu opens.
                queryToggleItem.setTitle(queryBar.isTrackShown()
                        ? R.string.action_hide_querybar
                        : R.string.action_show_querybar);

                popupMenu.show();
            }
        });

        // A restored activity is marked ready at once, so onTabReady only advances loading and the
        // tab listeners act from the start; the saved selected block id is used in place of the
        // intent's.
        if (savedInstanceState != null) {
            ready = true;
            DesktopTask task = savedInstanceState.getParcelable("task");
            flipped = savedInstanceState.getBoolean("flipped", false);
            setupTask(task, savedInstanceState.getString("selectedBlockId"));
        } else {
            Intent intent = getIntent();
            DesktopTask task = intent.getParcelableExtra("task");
            flipped = intent.getBooleanExtra("flipped", false);
            setupTask(task, intent.getStringExtra("blockId"));
        }
        updateQueryBarToggle(getResources().getConfiguration());

        // The client reference is held only while connected, which the open-in-browser button
        // checks.
        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                BrowserActivity.this.customTabsClient = customTabsClient;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                BrowserActivity.this.customTabsClient = null;
            }
        };
        // Binds to the custom-tabs service of the package named here; onDestroy releases the
        // connection.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", serviceConnection);

    }

    @Override
    protected void onDestroy() {
        if (null != serviceConnection) {
            unbindService(serviceConnection);
            customTabsClient = null;
            customTabsSession = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only when a visible fragment exists, whichever item was chosen.
        BrowserTabFragment fragment = currentFragment();
        if (fragment != null) {
            switch (item.getItemId()) {

                case R.id.action_toggle_query_bar:
                    queryBar.toggleTrack();
                    break;

                case R.id.action_send_to_desktop:
                    DisplayUtils.showShortToast(this, "Opened on desktop");
                    super.sendToDesktop(fragment.getBlock(), pagerAdapter.getTask(), false);
                    break;

                default:
                    break;
            }
            return true;
        } else {
            // No current fragment.
        }
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these keys back. selectedBlockId is left out when no fragment is visible,
        // which makes setupTask open position 1.
        outState.putParcelable("task", pagerAdapter.getTask());
        outState.putBoolean("flipped", flipped);
        BrowserTabFragment fragment = currentFragment();
        if (fragment != null) {
            outState.putString("selectedBlockId", fragment.getBlock().getId());
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (ready) {
            BrowserTabFragment fragment = currentFragment();
            if (fragment != null) {
                fragment.scrollToTop();
                // Also shows the tab's current URL in a toast.
                String url = fragment.getCurrentUrl(true);
                DisplayUtils.showShortToast(this, url);
            }

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (ready) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);

            BrowserTabFragment fragment = pagerAdapter.getFragmentAt(position, getFragmentManager());
            if (fragment != null) {
                // Resumes the newly selected tab's paused loading before loadBlockAt decides
                // whether it needs a reload.
                fragment.resumeLoading();
            } else {
                // No fragment at this position.
            }
            loadBlockAt(position);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (ready) {
            int position = tab.getPosition();
            BrowserTabFragment fragment = pagerAdapter.getFragmentAt(position, getFragmentManager());
            // Pauses only a tab that has started, pairing with resumeLoading in onTabSelected.
            if (fragment != null && fragment.hasStarted()) {
                fragment.pauseLoading();
            }
        }
    }
}
