/*
 * Hosts a four-page tab pager (today page, timer, hub web page, desktop task) and routes events
 * between those fragments and the timer and session state kept by BaseTimerActivity.
 * TabPagerAdapter builds the fragments, and the activity later finds them again by the tags
 * FragmentPagerAdapter gives them, so each helper that touches a page first checks that its
 * fragment exists. Timer and session callbacks redraw the today page, the timer tab and the timer
 * page through showPeriod, refreshToday, updateTimerTab and updateTimer. Intents, menu clicks and
 * results from child activities move the pager and trigger submits, deletes and task-type changes,
 * some of them after a short delay on the main thread.
 */
package com.welmerix.rateraide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welmerix.rateraide.browser.BrowserProgressBar;
import com.welmerix.rateraide.desktop.DesktopFragment;
import com.welmerix.rateraide.desktop.DesktopTask;
import com.welmerix.rateraide.hub.HubFragment;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Task;
import com.welmerix.rateraide.summary.MonthSessionFragment;
import com.welmerix.rateraide.summary.SummaryActivity;
import com.welmerix.rateraide.summary.SummaryFragment;
import com.welmerix.rateraide.timer.TaskPicker;
import com.welmerix.rateraide.timer.TimerFragment;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

public class MainActivity extends BaseTimerActivity implements ViewPager.OnPageChangeListener,
        PopupMenu.OnMenuItemClickListener, HubFragment.HubFragmentDelegate,
        SummaryFragment.SummaryListener, TimerFragment.TimerDelegate {
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ImageButton startButton;
    private BrowserProgressBar progressBar;

    /**
     * Tab indices in pager order. getItem, the fragment tags and the saved pager position all rely
     * on these values, and getCount returns 4 to match them.
     */
    private final int TAB_DESKTOP = 3;
    private final int TAB_HUB = 2;
    private final int TAB_TIMER = 1;
    private final int TAB_TODAY = 0;
    /**
     * Set when a child activity's result signs out of Dropbox, so that the next onResume skips the
     * hub refresh once and then clears the flag.
     */
    private boolean skipHubRefresh = false;
    /**
     * True while the pager is dragging or settling; onSessionStopped skips the today refresh while
     * it holds.
     */
    private boolean pageScrolling = false;
    /**
     * Set when a hub task page is handed to the external browser; the next setLoading(false) tells
     * the hub that a page load started and clears the flag.
     */
    private boolean openedInBrowser = false;

    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Task the desktop page is built with; null means there is no desktop task.
         */
        DesktopTask pendingDesktopTask;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Lets the desktop page be recreated after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for the desktop page makes notifyDataSetChanged drop and
            // re-add that page, while the other three pages keep their slots.
            return object instanceof DesktopFragment ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            switch (index) {
                case TAB_HUB:
                    fragment = HubFragment.newInstance();
                    break;
                case TAB_TIMER:
                    fragment = TimerFragment.newInstance();
                    break;
                case TAB_DESKTOP:
                    fragment = DesktopFragment.newInstance(pendingDesktopTask);
                    break;
                default:
                    // The today tab, and any index outside the three cases above, shows the
                    // current month with the active session, or with the resumable one when none
                    // is active. The cast holds because getCurrentPeriod here only returns a
                    // Month.
                    Month month = (Month) getCurrentPeriod();
                    Session session = getActiveSession();
                    if (null == session) {
                        session = getResumableSession();
                    }
                    fragment = MonthSessionFragment.newInstance(month, session, getStatus(session));
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        public void setDesktopTask(DesktopTask task) {
            pendingDesktopTask = task;
            // getItem reads pendingDesktopTask only when it builds a new fragment, so a desktop
            // fragment that already exists is handed the task directly below.
            notifyDataSetChanged();

            DesktopFragment fragment = getDesktopFragment();
            if (null != fragment) {
                fragment.setTask(task, false);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so the default fragment tags end in the tab index, which the
            // fragment lookups below rebuild.
            return position;
        }

        public DesktopTask getDesktopTask() {
            return pendingDesktopTask;
        }
    }

    // Fragment tags are the ones assigned by FragmentPagerAdapter
    private DesktopFragment getDesktopFragment() {
        // For the desktop page the tag ends in ":3"; a null result means the page has not been
        // created yet.
        String name = "android:switcher:" + viewPager.getId() + ":" + TAB_DESKTOP;
        return (DesktopFragment) getFragmentManager().findFragmentByTag(name);
    }

    private HubFragment getHubFragment() {
        String name = "android:switcher:" + viewPager.getId() + ":" + TAB_HUB;
        return (HubFragment) getFragmentManager().findFragmentByTag(name);
    }

    private MonthSessionFragment getTodayFragment() {
        String name = "android:switcher:" + viewPager.getId() + ":" + TAB_TODAY;
        return (MonthSessionFragment) getFragmentManager().findFragmentByTag(name);
    }

    private TimerFragment getTimerFragment() {
        String name = "android:switcher:" + viewPager.getId() + ":" + TAB_TIMER;
        return (TimerFragment) getFragmentManager().findFragmentByTag(name);
    }

    private boolean isDesktopTabShown() {
        // Both the fragment and the current item are checked, so a pager sitting on a tab whose
        // fragment does not exist yet counts as not shown.
        return getDesktopFragment() != null && TAB_DESKTOP == viewPager.getCurrentItem();
    }

    private boolean isHubTabShown() {
        return getHubFragment() != null && TAB_HUB == viewPager.getCurrentItem();
    }

    private void showPeriod(Month month) {
        // Passing null redraws with getCurrentPeriod(). The status is ACTIVE while the timer runs,
        // else RESUMABLE when a session can be resumed, else INACTIVE with no session.
        Period period = month;
        MonthSessionFragment fragment = getTodayFragment();
        if (null != fragment) {
            if (null == month) {
                period = getCurrentPeriod();
            }

            Session session = null;
            Session.Status status = Session.Status.INACTIVE;
            if (isActive()) {
                session = getActiveSession();
                status = Session.Status.ACTIVE;
                // The active session's latest values are merged into the period before the
                // fragment receives it.
                period.updateSession(session);
            } else if (isResumable()) {
                session = getResumableSession();
                status = Session.Status.RESUMABLE;
            }

            fragment.setPeriodAndSession(period, session, status);

            // A dirty period needs the full layout, so the loading view is turned off. This is the
            // reverse of onSummaryFragmentAttached, which shows the loading view only for clean
            // periods.
            if (period.isDirty()) {
                setTodayLoading(false);
            }
        }
    }

    private void updateTimer(boolean slide, boolean fade) {
        TimerFragment fragment = getTimerFragment();
        if (fragment != null) {
            // slide wins over fade when both are true; the fragment is refreshed from the delegate
            // either way.
            if (slide) {
                fragment.animateSlide();
            } else if (fade) {
                fragment.animateFade();
            }

            fragment.refreshFromDelegate();
        }
    }

    private boolean isHubBusy() {
        // Busy means the hub shows the rater home page; submitting (below) means the hub has a
        // task page loaded.
        return getHubFragment() != null && getHubFragment().isRaterHomePage();
    }

    private boolean isHubSubmitting() {
        return getHubFragment() != null && getHubFragment().isTaskPageLoaded();
    }

    private boolean isTodayTabShown() {
        return getTodayFragment() != null && viewPager.getCurrentItem() == TAB_TODAY;
    }

    private void hideSystemUi() {
        // LAYOUT_STABLE with FULLSCREEN hides the status bar. It is applied again in onResume,
        // after configuration changes and whenever the window regains focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void handleHubTabSelected() {
        HubFragment hub = getHubFragment();
        // Callers check isHubTabShown first, so hub is non-null here. A hub that never started
        // loads its first page. On the home page it reloads if stale. On a task page it shows the
        // expiry toast when a task is known and the timer is stopped, or injects its script when
        // no task is known and the timer runs.
        if (!hub.pageStarted) {
            hub.loadInitialPage();
        } else if (isHubBusy()) {
            hub.reloadIfStale();
        } else if (isHubSubmitting()) {
            if (getCurrentTask() != null) {
                if (!isActive()) {
                    showExpiryMessage();
                }
            } else if (isActive()) {
                hub.injectScript();
            }
        }
    }

    private void refreshToday() {
        MonthSessionFragment fragment = getTodayFragment();
        if (null != fragment) {
            fragment.onDataChanged();
        }
    }

    private void showExpiryMessage() {
        SharedPreferences prefs = getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);

        // The toast appears only on the hub tab, with a task page loaded and the timer stopped.
        if (isActive() || !isHubTabShown()) {
            return;
        }

        HubFragment hub = getHubFragment();
        if (hub == null || !hub.isTaskPageLoaded()) {
            return;
        }

        // Show at most once a minute
        long sinceLastExpDisplay = TimeUtils.nowNormalized().getMillis() -
                prefs.getLong("LastExpiryDisplay", 0);
        // On a first call no time is stored and 0 is used, so the gap is large and this check
        // passes.
        if (sinceLastExpDisplay < 60000L) {
            return;
        }

        Task task = getCurrentTask();
        if (task == null || 0 == task.getInitialAcquireTime()) {
            return;
        }

        long taskAge = TimeUtils.nowNormalized().getMillis() - task.getInitialAcquireTime();
        long expiresIn = AppPrefs.twoHoursMillis - taskAge;
        // Only an expiry between 60000 and 7140000 ms ahead gives an "Expires in" toast. For
        // example, an expiresIn of 30000 returns silently without stamping the time. An expiresIn
        // of -5000 shows "Task expired" and stamps the time, so the next toast waits a minute.
        if (expiresIn < 60000L || expiresIn > 7140000L) {
            if (expiresIn < 0) {
                DisplayUtils.showShortToast(this, "Task expired");
                prefs.edit().putLong("LastExpiryDisplay",
                        TimeUtils.nowNormalized().getMillis()).apply();
            }
            return;
        }

        String expMessage = DisplayUtils.formatDurationRounded(expiresIn, false);
        DisplayUtils.showShortToast(this, "Expires in " + expMessage);
        prefs.edit().putLong("LastExpiryDisplay",
                TimeUtils.nowNormalized().getMillis()).apply();
    }

    private void showSubmitTab() {
        // The timer tab is the default. When the hub holds a task page, the hub tab is used
        // instead and its page is scrolled down. Without a pager the index is saved, so the next
        // onCreate opens on it.
        int tabId = TAB_TIMER;
        if (isHubSubmitting()) {
            tabId = TAB_HUB;
            HubFragment hub = getHubFragment();
            if (hub != null) {
                hub.pageDown();
            }
        }
        if (viewPager != null) {
            viewPager.setCurrentItem(tabId, true);
        } else {
            savePagerPosition(tabId);
        }
    }

    private void updateTimerTab() {
        if (tabLayout != null) {
            TabLayout.Tab timerTab = tabLayout.getTabAt(TAB_TIMER);
            if (isActive()) {
                // The custom view holds the countdown and task count. It is inflated only when
                // missing, so repeated updates reuse it.
                if (timerTab.getCustomView() == null) {
                    timerTab.setCustomView(R.layout.item_timer_tab);
                }

                View view = timerTab.getCustomView();

                String time = DisplayUtils.formatDuration(getRemainingTime());
                ((TextView) view.findViewById(R.id.countdown)).setText(time);

                String taskCount = DisplayUtils.formatCount(getTaskCount(), "task");
                ((TextView) view.findViewById(R.id.task_count)).setText(taskCount);

                startButton.setImageResource(R.drawable.ic_stop_white_36dp);
            } else {
                // Removing the custom view brings back the plain timer icon. This also undoes the
                // custom view that onCreate sets before its first updateTimerTab call.
                if (timerTab.getCustomView() != null) {
                    timerTab.setCustomView(null);
                    timerTab.setIcon(R.drawable.ic_timer_white_24dp);
                }

                startButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    }

    private void updateTimerControls() {
        TimerFragment fragment = getTimerFragment();
        if (fragment != null) {
            fragment.updateControls();
        }
    }

    private int getSavedPagerPosition() {
        SharedPreferences prefs = getSharedPreferences(AppPrefs.viewPrefsName, Context.MODE_PRIVATE);
        // Defaults to the today tab when nothing has been saved.
        return prefs.getInt("PagerPosition", TAB_TODAY);
    }

    private void savePagerPosition(int position) {
        SharedPreferences.Editor prefs = getSharedPreferences(AppPrefs.viewPrefsName, Context.MODE_PRIVATE).edit();
        prefs.putInt("PagerPosition", position);
        prefs.apply();
    }

    private void setHubKeepScreenOn(boolean keepScreenOn) {
        HubFragment fragment = getHubFragment();
        if (fragment != null) {
            fragment.setKeepScreenOn(keepScreenOn);
        }
    }

    private void setTodayLoading(boolean isLoading) {
        MonthSessionFragment fragment = getTodayFragment();
        if (null != fragment) {
            fragment.setLoading(isLoading);
        }
    }

    @Override
    public void onLoadProgress(int progress) {
        progressBar.setLoadProgress(progress);
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {

    }

    @Override
    public void onDesktopTask(DesktopTask task, boolean isUserSelected) {
        // A new task always goes to the adapter. The pager jumps to the desktop tab only for a
        // user-selected task, and not while the hub is shown with the timer running.
        if (null != task) {
            pagerAdapter.setDesktopTask(task);

            if ((!isHubTabShown() || !isActive()) && isUserSelected) {
                viewPager.setCurrentItem(TAB_DESKTOP, true);
            }
        } else {
            // When the task is cleared, a desktop tab that is showing a task is left for the today
            // tab before the page is cleared.
            if (isDesktopTabShown() && pagerAdapter.getDesktopTask() != null) {
                viewPager.setCurrentItem(TAB_TODAY, true);
            }

            pagerAdapter.setDesktopTask(null);
        }
    }

    @Override
    public void onPeriodLoaded(Period period) {
        super.onPeriodLoaded(period);

        // Only a Month for today is shown; a loaded period that is not today makes the base clear
        // its period.
        if (null != period && period instanceof Month) {
            if (period.isToday()) {
                setTodayLoading(false);
                showPeriod((Month) period);
            } else {
                super.clearPeriod();
            }
        }
    }

    @Override
    public void onSessionChanged(Session session, boolean remove) {
        Period period = getCurrentPeriod();
        // remove drops the session from the current period before the redraw. The screen-on hold
        // taken in onSessionStarted is released at the end.
        if (remove) {
            period.removeSession(session);
        }
        showPeriod(null);
        refreshToday();
        updateTimerTab();
        updateTimer(false, false);
        setHubKeepScreenOn(false);
    }

    @Override
    public void onSubmitIgnored(Task task) {
        DisplayUtils.showShortToast(this, getResources().getString(R.string.message_did_ignore_submit));
    }

    @Override
    public void onTaskTypeChanged(String type) {
        showPeriod(null);
        updateTimerTab();
        updateTimer(false, false);
    }

    @Override
    public void onSummaryFragmentAttached(Fragment fragment) {
        if (fragment instanceof MonthSessionFragment) {
            Period period = ((MonthSessionFragment) fragment).getPeriod();
            // A clean period starts loading; showPeriod shows it once the period turns dirty.
            if (!period.isDirty()) {
                setTodayLoading(true);
                onSessionsChanged();
            }
        }
    }

    @Override
    public void onPeriodSelected(Period period) {
        Intent intent = new Intent(this, SummaryActivity.class);
        // Every activity started here uses request code 0, so onActivityResult tells their results
        // apart by extras alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("period", period);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onTaskLoaded(Task task) {
        super.notifyTaskLoaded(task);
        showExpiryMessage();
    }

    @Override
    public void onUrlLoaded(String url) {

    }

    @Override
    public void setLoading(boolean isLoading) {
        // Only the first load end after opening in the browser is reported to the hub, as a
        // started load with a null url.
        if (!isLoading && openedInBrowser) {
            openedInBrowser = false;
            HubFragment hub = getHubFragment();
            if (hub != null) {
                hub.onPageLoadStarted(null);
            }
        }
        updateTimer(false, false);
    }

    @Override
    public void onSessionSelected(Session session) {
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("session", session);
        startActivityForResult(intent, 0);
    }

    @Override
    public void setCurrentUrl(String url) {
        // The url is ignored; only the progress bar moves to 5 to show that a load began.
        progressBar.setLoadProgress(5);
    }

    @Override
    public void onSessionStarted(Session session) {
        // The session period is updated first. If the hub already has a task page, its script is
        // injected now that the timer runs. The screen stays on until onSessionChanged releases
        // it.
        updatePeriodSession(getSessionPeriod(), null);
        if (isHubSubmitting()) {
            HubFragment fragment = getHubFragment();
            fragment.injectScript();
        }
        showPeriod(null);
        refreshToday();
        updateTimerTab();
        updateTimer(false, false);
        setHubKeepScreenOn(true);
    }

    @Override
    public void onSessionStopped(Session session) {
        updateTimerTab();
        updateTimerControls();
        // While the pager scrolls the today refresh is skipped; the timer tab and controls are
        // updated regardless.
        if (!pageScrolling) {
            MonthSessionFragment fragment = getTodayFragment();
            if (null != fragment) {
                fragment.onDataChanged();
            }
        }
    }

    @Override
    public Period getCurrentPeriod() {
        // Reuses the today fragment's Month while it still covers today, and otherwise builds a
        // new Month. The active session is merged in only if the month already contains it.
        Month today = null;
        MonthSessionFragment fragment = getTodayFragment();
        if (null != fragment) {
            Month period = (Month) fragment.getPeriod();
            if (null != period && period.isToday()) {
                today = period;
            }
        }

        if (null == today) {
            today = new Month();
        }

        Session session = getActiveSession();
        if (null != session && today.containsSession(session)) {
            today.updateSession(session);
        }

        return today;
    }

    @Override
    public long getNextMarkTime() {
        // While the timer is active the next mark is the task's mark time; otherwise it is the
        // whole remaining time.
        return isActive() ? markTimeFor(getActiveSession().getTask()) : getRemainingTime();
    }

    @Override
    public long getPrevMarkTime() {
        return AppPrefs.fastDelayMs;
    }

    @Override
    public void onTimerReset() {
        showPeriod(null);
        refreshToday();
        updateTimerTab();
    }

    @Override
    public void onTaskSubmitted() {
        updateTimerTab();
        updateTimer(true, false);
        if (isHubTabShown()) {
            DisplayUtils.showLongToast(this, getResources().getString(R.string.message_did_submit));
        }
        if (isTodayTabShown()) {
            showPeriod(null);
            refreshToday();
        }
    }

    @Override
    public boolean isSubmitInHub() {
        return false;
    }

    @Override
    public void onFastForward() {
        // Seeks by the next mark if it fits in the remaining time, else by the fixed fast delay if
        // that fits, else not at all. For example, with mark 30000, delay 5000 and remaining
        // 20000, it seeks 5000.
        if (markTimeFor(getActiveSession().getTask()) < getRemainingTime()) {
            seekBy(getNextMarkTime());
        } else if (getPrevMarkTime() < getRemainingTime()) {
            seekBy(getPrevMarkTime());
        }
        updateTimerTab();
        updateTimerControls();
    }

    @Override
    public void onRewind() {
        resetTimer();
        updateTimerTab();
        updateTimerControls();
    }

    @Override
    public void onSelect() {
        Intent intent = new Intent(this, TaskPicker.class);
        intent.putExtra("typeStr", getTaskInfo());
        startActivityForResult(intent, 0);
    }

    @Override
    public void onSubmit() {
        super.submitTask();
    }

    @Override
    public String getStartUrl() {
        Task task = getCurrentTask();
        // null when there is no task or the task has no hub url.
        return task != null && task.getHubUrl() != null ? task.getHubUrl() : null;
    }

    @Override
    public boolean shouldLoadInitialPage() {
        // The hub loads its first page at once only while its tab is visible; otherwise
        // handleHubTabSelected loads it when the tab is selected.
        return isHubTabShown();
    }

    @Override
    public void onTaskReady() {
        super.submitTask();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each extra is handled on its own. The type change and the delete are posted to a Handler
        // on the main thread and run 500 ms after this method returns.
        if (data != null && data.hasExtra("typeStr")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currString = getTaskInfo();
                    String newString = data.getStringExtra("typeStr");
                    // The type counts as new only when its parsed seconds differ. An active timer
                    // then fades before the new type is applied.
                    boolean isNewType = DisplayUtils.parseSecondsMillis(newString) !=
                            DisplayUtils.parseSecondsMillis(currString);
                    if (isActive() && isNewType) {
                        updateTimer(false, true);
                    }
                    updateTaskType(newString, null);
                }
            }, 500L);
        }
        if (data != null && data.hasExtra("sessionToDelete")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteSession((Session) data.getParcelableExtra("sessionToDelete"));
                }
            }, 500L);
        }
        if (data != null && data.hasExtra("signOutOfDropbox")) {
            skipHubRefresh = true;
            super.signOutOfDropbox();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (BrowserProgressBar) findViewById(R.id.progress_bar);

        startButton = (ImageButton) toolbar.findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });

        // Attach overflow menu to the 'more' button
        final ImageButton menuButton = (ImageButton) toolbar.findViewById(R.id.overflow_item);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility is recomputed each time the menu opens: desktop items appear only on
                // the desktop tab and hub items only on the hub tab.
                PopupMenu popup = new PopupMenu(MainActivity.this, view);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.activity_main, popup.getMenu());

                Menu menu = popup.getMenu();
                menu.findItem(R.id.action_clear_visited_links).setVisible(isDesktopTabShown());
                menu.findItem(R.id.action_flip_sides).setVisible(isDesktopTabShown());
                menu.findItem(R.id.action_open_in_browser).setVisible(isHubTabShown());
                menu.findItem(R.id.action_reload_index_page).setVisible(isHubTabShown());

                DesktopFragment desktopFragment = getDesktopFragment();
                boolean hasDesktopWebView = desktopFragment != null && desktopFragment.hasContent();
                // This later call sets the final flip-sides visibility, which also requires the
                // desktop page to have content.
                menu.findItem(R.id.action_flip_sides).setVisible(isDesktopTabShown() && hasDesktopWebView);

                popup.setOnMenuItemClickListener(MainActivity.this);
                popup.show();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A limit of 4 covers all three other pages, so they stay alive and the tag lookups keep
        // finding every fragment that has been created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(MainActivity.this);

        // Create our custom PagerAdapter
        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(TAB_DESKTOP).setIcon(R.drawable.ic_devices_white_24dp);
        tabLayout.getTabAt(TAB_HUB).setIcon(R.drawable.ic_raterhub_white_24dp);
        tabLayout.getTabAt(TAB_TODAY).setIcon(R.drawable.ic_today_white_24dp);
        // The timer tab starts with the custom view; updateTimerTab right after replaces it with
        // the icon if the timer is not active.
        tabLayout.getTabAt(TAB_TIMER).setCustomView(R.layout.item_timer_tab);

        viewPager.setCurrentItem(getSavedPagerPosition());
        updateTimerTab();

        // Launch intents go through the same action handling as later intents. This runs last
        // because those actions need the pager.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (R.id.action_clear_visited_links == item.getItemId()) {
            getDesktopFragment().refresh();
        } else if (R.id.action_flip_sides == item.getItemId()) {
            SharedPreferences prefs = getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
            // The stored flag is toggled and passed to the base. The current task is then set
            // again with its second argument true, so the page redraws with the new sides.
            boolean flipped = prefs.getBoolean("flip-desktop-sides", false);
            prefs.edit().putBoolean("flip-desktop-sides", !flipped).apply();

            super.setFlipDesktopSides(!flipped);

            DesktopFragment fragment = getDesktopFragment();
            fragment.setTask(fragment.getTask(), true);
        } else if (R.id.action_open_in_browser == item.getItemId()) {
            try {
                // Any exception while opening the url is printed, and the click still counts as
                // handled. If the hub had a task page, it returns to its home page and the base is
                // told the task was opened in the browser.
                Uri currentUrl = Uri.parse(getHubFragment().getCurrentUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, currentUrl));

                HubFragment hub = getHubFragment();
                if (null != hub && hub.isTaskPageLoaded()) {
                    openedInBrowser = true;
                    hub.loadHome();
                    super.onOpenedInBrowser();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        } else if (R.id.action_open_in_tabs == item.getItemId()) {
            DesktopFragment fragment = getDesktopFragment();
            if (null != fragment) {
                fragment.openBrowser();
            }
        } else if (R.id.action_open_send_to_device_url == item.getItemId()) {
            startActivity(DisplayUtils.customTabIntent(AppPrefs.urlEndpoint, true));
        } else if (R.id.action_reload_index_page == item.getItemId()) {
            getHubFragment().loadHome();
        } else if (R.id.action_show_settings == item.getItemId()) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
        } else {
            // Unknown items return false so that they count as not handled here.
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // An intent without an action does nothing.
        if (action == null) {
            return;
        }
        if ("clicked_submit_notification".equals(action)) {
            showSubmitTab();
        } else if ("show_hub".equals(action)) {
            viewPager.setCurrentItem(TAB_HUB, true);
        } else if ("do_submit".equals(action)) {
            // do_submit shows the submit tab and submits 250 ms later; do_sasr also resets after
            // that submit.
            showSubmitTab();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSubmit();
                }
            }, 250L);
        } else if ("do_sasr".equals(action)) {
            showSubmitTab();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSubmit();
                    resetAfterSubmit();
                }
            }, 250L);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging pauses the timer. Coming back to rest on the today tab resumes an active timer.
        // Settling changes neither.
        pageScrolling = state != ViewPager.SCROLL_STATE_IDLE;
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
            super.pauseTimer();
        } else if (state == ViewPager.SCROLL_STATE_IDLE && (isTodayTabShown() && isActive())) {
            resumeTimerAfterScroll();
        }
    }

    @Override
    public void onPageScrolled(int newPosition, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int newPosition) {
        if (isHubTabShown()) {
            handleHubTabSelected();
        }
        // The selected tab is saved so the next onCreate opens on it.
        savePagerPosition(newPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();

        // The timer is paused on every resume, before the today page is redrawn.
        super.pauseTimer();
        showPeriod(null);

        if (isHubTabShown()) {
            // skipHubRefresh is consumed here, so only one resume skips the refresh.
            if (!skipHubRefresh) {
                handleHubTabSelected();
            } else {
                skipHubRefresh = false;
            }
        }

        if (pagerAdapter.getDesktopTask() != null && getDesktopFragment() != null) {
            DesktopTask task = getDesktopFragment().getTask();
            // A desktop task that is gone or not recent is cleared, and the desktop tab is left
            // for the today tab without animation.
            if (task == null || !task.isRecent()) {
                pagerAdapter.setDesktopTask(null);

                if (isDesktopTabShown()) {
                    viewPager.setCurrentItem(TAB_TODAY, false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The today, hub and timer fragments are stored under their class names; the desktop
        // fragment is not stored.
        FragmentManager fm = getFragmentManager();
        MonthSessionFragment todayFragment = getTodayFragment();
        if (todayFragment != null) {
            fm.putFragment(state, MonthSessionFragment.class.getName(), todayFragment);
        }
        HubFragment hubFragment = getHubFragment();
        if (hubFragment != null) {
            fm.putFragment(state, HubFragment.class.getName(), hubFragment);
        }
        TimerFragment timerFragment = getTimerFragment();
        if (timerFragment != null) {
            fm.putFragment(state, TimerFragment.class.getName(), timerFragment);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
