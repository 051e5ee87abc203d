package com.welmerix.rateraide;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Task;
import com.welmerix.rateraide.model.Type;
import com.welmerix.rateraide.services.AlarmReceiver;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work timer shared by the main and summary screens: one active session, one resumable
 * session, the current task and type, and the countdown of the current task. The state lives in
 * SharedPreferences, so every screen and a restarted process see the same timer. Times are in
 * milliseconds.
 */
public abstract class BaseTimerActivity extends FirebaseActivity {
    /**
     * The session being timed, or null when idle. Its task is always the current task, relinked
     * after every load.
     */
    private Session activeSession;
    private Session resumableSession;
    /**
     * The task whose countdown runs. It is replaced on each start and submit.
     */
    private Task currentTask;
    private String currentType;
    /**
     * Wall-clock milliseconds at which the current task's countdown began. It is moved by
     * resetTimer and seekBy.
     */
    private long countdownStart = 0L;
    /**
     * The moment the active session's duration counts from: its start, or for a resumed session
     * the resume moment less the duration it already had, so the stopped time is not counted.
     */
    private long activeSince = 0L;
    /**
     * The last period handed to onPeriodLoaded, or null after clearPeriod.
     */
    private Period lastPeriod;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by pauseTimer: the refresh still redraws the countdown, which the timer tab shows on
     * every page, but not the active session.
     */
    private boolean sessionRefreshPaused = false;

    /**
     * The once-a-second refresh: while a session runs, the active session is brought up to now
     * and the subclass redraws the countdown and the session.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            // Once no session is active the runnable stops reposting itself, so the loop ends on
            // its own after a stop or delete.
            if (BaseTimerActivity.this.isActive()) {
                if (!BaseTimerActivity.this.sessionRefreshPaused) {
                    BaseTimerActivity.this.onSessionUpdated(BaseTimerActivity.this.getActiveSession());
                }
                // The type string is redrawn even while sessionRefreshPaused is set, so the
                // countdown keeps moving.
                BaseTimerActivity.this.onTaskTypeChanged(BaseTimerActivity.this.getTaskInfo());
                BaseTimerActivity.this.tickHandler.postDelayed(this, 1000L);
            }
        }
    };

    public abstract Period getCurrentPeriod();

    public void onSessionStarted(final Session session) {
    }

    public void onSessionStopped(final Session session) {
    }

    public void onTimerReset() {
    }

    public void onTaskSubmitted() {
    }

    public void onSubmitIgnored(final Task task) {
    }

    public void onSessionChanged(final Session session, final boolean remove) {
    }

    public void onTaskTypeChanged(final String type) {
    }

    public void onPeriodChanged(final Period period) {
        this.onPeriodLoaded(period);
    }

    public void onSessionUpdated(final Session session) {
    }

    public void onSessionDeleted(final Session session) {
    }

    public void onSummaryClosed() {
    }

    public void onSummaryRefreshed() {
    }

    public void onSessionSelected(final Session session, final boolean refresh) {
    }

    public void onTitleChanged(final String title) {
    }

    public void onTaskSelected(final Task task) {
    }

    /**
     * The current type string, "name,seconds[,device]".
     */
    public String getTaskInfo() {
        return this.currentType;
    }

    public long getTotalTime() {
        return DisplayUtils.parseSecondsMillis(this.currentType);
    }

    /**
     * The full time when idle. While active it goes below 0 once the task is overdue.
     */
    public long getRemainingTime() {
        long remaining = this.getTotalTime();
        if (this.isActive()) {
            // Example: a total of 300000 whose countdown started 420000 ago gives -120000, two
            // minutes overdue.
            remaining -= TimeUtils.nowNormalized().getMillis() - this.countdownStart;
        }
        return remaining;
    }

    public boolean isActive() {
        return this.activeSession != null;
    }

    /**
     * A stopped session can be resumed while its last task is still recent (the two-hour task
     * window of Task.isRecentlyAcquired).
     */
    public boolean isResumable() {
        return this.resumableSession != null && this.resumableSession.getTask() != null && this.resumableSession.getTask().isRecentlyAcquired();
    }

    /**
     * The active session with its stop and duration brought up to now, or null when idle.
     */
    public Session getActiveSession() {
        // This mutates the stored session, so every call moves its stop and duration to now.
        if (this.activeSession != null) {
            final DateTime now = TimeUtils.nowNormalized();
            this.activeSession.setStop(now);
            // Example: resumed at T with 600000 already counted gives activeSince = T - 600000,
            // and at T + 60000 the duration is 660000.
            this.activeSession.setDuration(now.getMillis() - this.activeSince);
        }
        return this.activeSession;
    }

    public Session getResumableSession() {
        Session session;
        if (this.isResumable()) {
            session = this.resumableSession;
        }
        else {
            session = null;
        }
        return session;
    }

    public Session.Status getStatus(final Session session) {
        Session.Status status = Session.Status.INACTIVE;
        if (session != null && session.equals(this.activeSession)) {
            status = Session.Status.ACTIVE;
        }
        else if (session != null && this.isResumable() && session.equals(this.resumableSession)) {
            status = Session.Status.RESUMABLE;
        }
        return status;
    }

    public int getTaskCount() {
        int count;
        if (this.isActive()) {
            count = this.activeSession.getTotalEarnings();
        }
        else {
            count = 0;
        }
        return count;
    }

    public Task getCurrentTask() {
        return this.currentTask;
    }

    /**
     * Idle: resumes the resumable session, or begins a new one. Either way a new task of the
     * current type starts its countdown now. Active: stops the session and keeps it as resumable.
     */
    public void toggleTimer() {
        if (!this.isActive()) {
            final DateTime now = TimeUtils.nowNormalized();
            Session session;
            if (this.isResumable()) {
                session = this.resumableSession;
                // The stopped gap is left out by moving activeSince back by the duration already
                // counted.
                this.activeSince = now.getMillis() - session.getDuration();
            }
            else {
                session = new Session();
                session.setStart(now);
                // Session.getDeviceCode reads this note.
                session.setNote("Android");
                this.activeSince = session.getStart().getMillis();
            }
            // A session is never both active and resumable.
            this.resumableSession = null;
            // A resumed session still starts a fresh task. Its old countdown is not continued.
            this.currentTask = new Task(this.currentType);
            session.setTask(this.currentTask);
            this.countdownStart = now.getMillis();
            this.activeSession = session;
            // The session is saved through getActiveSession so its stop and duration are current.
            this.saveSession(this.getActiveSession());
            this.saveTimerState();
            this.scheduleAlert();
            this.resumeTimerAfterScroll();
            this.onSessionStarted(session);
        }
        else {
            // The session is read through getActiveSession before it is cleared, so its final
            // stretch is counted.
            final Session session = this.getActiveSession();
            this.activeSession = null;
            this.resumableSession = session;
            this.saveSession(session);
            this.saveTimerState();
            this.cancelAlert();
            // This only pauses the session redraw. The tick stops on its next run because nothing
            // is active.
            this.pauseTimer();
            this.onSessionStopped(session);
        }
    }

    /**
     * Adds one task of the current type to the active session, then starts the next task and its
     * countdown. Ignored when idle.
     */
    public void submitTask() {
        if (!this.isActive()) {
            this.onSubmitIgnored(this.getCurrentTask());
            return;
        }
        final Session session = this.getActiveSession();
        final long now = TimeUtils.nowNormalized().getMillis();
        final long allotted = this.getTotalTime();
        // Time spent on this task, counted from the countdown start. It can exceed allotted when
        // the task was overdue.
        final long taken = now - this.countdownStart;
        final String key = this.currentType;
        final Type type = session.findType(key);
        if (type != null) {
            // Example: a type at 2 tasks, 600000 allotted and 500000 taken, submitted with 300000
            // allotted and 240000 taken, becomes 3, 900000, 740000.
            session.putType(new Type(key, type.getEarnings() + 1L, type.getAllotted() + allotted, type.getSurplus() + taken));
        }
        else {
            session.putType(new Type(key, 1L, allotted, taken));
        }
        session.setEarnings(session.getEarnings() + 1L);
        // Allotted is set from the session's total over its types rather than incremented here.
        session.setAllotted(session.getTotalAllotted());
        session.setSurplus(session.getSurplus() + taken);
        this.currentTask = new Task(key);
        session.setTask(this.currentTask);
        // The next countdown starts at the same now that measured this task, so no time falls
        // between tasks.
        this.countdownStart = now;
        this.saveSession(session);
        this.saveTimerState();
        this.scheduleAlert();
        this.onSessionChanged(session, false);
        this.onSessionUpdated(session);
        this.onTaskSubmitted();
    }

    public void resetTimer() {
        // The state is saved even when idle, but an alert is scheduled only while a session is
        // active.
        this.countdownStart = TimeUtils.nowNormalized().getMillis();
        this.saveTimerState();
        if (this.isActive()) {
            this.scheduleAlert();
        }
        this.onTimerReset();
    }

    /**
     * After a submit sent from a notification, the next countdown starts from the full time.
     */
    public void resetAfterSubmit() {
        this.resetTimer();
    }

    /**
     * Moves the countdown forward: the remaining time drops by the given amount.
     */
    public void seekBy(final long ms) {
        // Example: seekBy(60000) on 200000 remaining leaves 140000. A negative amount moves the
        // countdown back. When idle the callbacks receive null.
        this.countdownStart -= ms;
        this.saveTimerState();
        this.scheduleAlert();
        final Session session = this.getActiveSession();
        this.onSessionChanged(session, false);
        this.onSessionUpdated(session);
    }

    /**
     * How far the countdown start lags the task's acquire time. When nothing lags, the remaining
     * time, meaning no mark is ahead.
     */
    public long markTimeFor(final Task task) {
        // Example: a countdown started 5000 after the task's acquire time gives 5000.
        final long lag = this.countdownStart - task.getAcquireTime();
        long mark;
        if (lag > 0L) {
            mark = lag;
        }
        else {
            mark = this.getRemainingTime();
        }
        return mark;
    }

    public void pauseTimer() {
        this.sessionRefreshPaused = true;
    }

    public void resumeTimerAfterScroll() {
        this.sessionRefreshPaused = false;
        // Any pending tick is removed first so only one refresh loop runs.
        this.tickHandler.removeCallbacks(this.tick);
        this.tickHandler.postDelayed(this.tick, 1000L);
    }

    /**
     * Makes the type current, also on the given task or else on the current task. A running
     * countdown gets its alert moved to the new end.
     */
    public void updateTaskType(final String type, final Task task) {
        this.currentType = type;
        // With no task given and no current task, only the current type changes.
        final Task target = (task != null) ? task : this.currentTask;
        if (target != null) {
            target.setType(type);
        }
        this.saveTimerState();
        if (this.isActive()) {
            this.scheduleAlert();
        }
        this.onTaskTypeChanged(type);
    }

    /**
     * The hub reported a task: it becomes the current task (also the active session's) and its
     * type the current type.
     */
    public void notifyTaskLoaded(final Task task) {
        // The task must not be null, since its type is read below.
        this.currentTask = task;
        if (this.isActive()) {
            this.activeSession.setTask(task);
        }
        this.updateTaskType(task.getType(), task);
    }

    /**
     * The hub's task page went to an outside browser: the current task, with its hub URL, is kept
     * so the timer goes on with it.
     */
    public void onOpenedInBrowser() {
        this.saveTimerState();
    }

    public void signOutOfDropbox() {
        this.logout();
    }

    /**
     * The shown period changed: its sessions are loaded again and the timer state read again.
     */
    public void refreshTimerState() {
        this.onSessionsChanged();
        this.loadTimerState();
    }

    /**
     * The last loaded period when it is a Month holding the active session, else a new Month.
     */
    public Month getSessionPeriod() {
        final Session session = this.getActiveSession();
        Month month;
        // When idle there is no session to find, so a new Month is returned.
        if (session != null && this.lastPeriod instanceof Month && ((Month) this.lastPeriod).findSession(session.getSessionId()) != null) {
            month = (Month) this.lastPeriod;
        }
        else {
            month = new Month();
        }
        return month;
    }

    /**
     * Merges the session, or the active session when null, into the period.
     */
    public void updatePeriodSession(final Period period, final Session session) {
        period.updateSession((session != null) ? session : this.getActiveSession());
    }

    public void onPeriodLoaded(final Period period) {
        this.lastPeriod = period;
    }

    public void clearPeriod() {
        this.lastPeriod = null;
    }

    @Override
    public Period getPeriod() {
        return this.getCurrentPeriod();
    }

    @Override
    public void onPeriod(final Period period) {
        this.onPeriodChanged(period);
    }

    /**
     * Deleting the active or resumable session drops it from the timer too.
     */
    @Override
    public void deleteSession(final Session session) {
        // The session must not be null. The parent deletes it before the timer fields are cleared.
        super.deleteSession(session);
        if (session.equals(this.activeSession)) {
            this.activeSession = null;
            this.cancelAlert();
            this.pauseTimer();
        }
        if (session.equals(this.resumableSession)) {
            this.resumableSession = null;
        }
        this.saveTimerState();
        this.onSessionChanged(session, true);
        this.onSessionDeleted(session);
    }

    /**
     * The state is read here too, because subclasses and restored fragments read the timer before
     * the first onResume.
     */
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.loadTimerState();
    }

    /**
     * Another screen may have changed the timer, so the state is read again. The refresh runs
     * while a session is active; a subclass may pause its session part right after.
     */
    protected void onResume() {
        super.onResume();
        this.loadTimerState();
        if (this.isActive()) {
            this.resumeTimerAfterScroll();
        }
    }

    protected void onPause() {
        super.onPause();
        // The refresh stops while the screen is hidden. onResume restarts it if a session is
        // active.
        this.tickHandler.removeCallbacks(this.tick);
    }

    /**
     * Sessions and the countdown go to the tracker prefs, the current type and task to the task
     * prefs.
     */
    private void saveTimerState() {
        // apply updates the in-memory prefs at once and writes to disk later, so a following load
        // in this process sees the values.
        final SharedPreferences.Editor tracker = this.getSharedPreferences(AppPrefs.trackerPrefsName, Context.MODE_PRIVATE).edit();
        this.putSession(tracker, "active-session", this.activeSession);
        this.putSession(tracker, "resumable-session", this.resumableSession);
        tracker.putLong("countdown-start", this.countdownStart);
        tracker.putLong("active-since", this.activeSince);
        tracker.apply();
        final SharedPreferences.Editor task = this.getSharedPreferences(AppPrefs.taskPrefsName, Context.MODE_PRIVATE).edit();
        task.putString("current-type", this.currentType);
        if (this.currentTask != null) {
            task.putString("current-task", this.currentTask.toJson().toString());
        }
        else {
            task.remove("current-task");
        }
        task.apply();
    }

    private void putSession(final SharedPreferences.Editor editor, final String key, final Session session) {
        if (session != null) {
            // A null session removes the key, so loading reads it back as null.
            editor.putString(key, session.toJson(true).toString());
        }
        else {
            editor.remove(key);
        }
    }

    /**
     * The active session's task is the current task, so the two are linked again after reading.
     */
    private void loadTimerState() {
        final SharedPreferences tracker = this.getSharedPreferences(AppPrefs.trackerPrefsName, Context.MODE_PRIVATE);
        this.activeSession = this.readSession(tracker, "active-session");
        this.resumableSession = this.readSession(tracker, "resumable-session");
        // Missing values read as 0.
        this.countdownStart = tracker.getLong("countdown-start", 0L);
        this.activeSince = tracker.getLong("active-since", 0L);
        final SharedPreferences task = this.getSharedPreferences(AppPrefs.taskPrefsName, Context.MODE_PRIVATE);
        // With no saved type, the default type from resources is used.
        this.currentType = task.getString("current-type", this.getString(R.string.default_task_type));
        // The task is cleared first, so a missing or unreadable task leaves null rather than the
        // previous one.
        this.currentTask = null;
        final String taskJson = task.getString("current-task", null);
        if (taskJson != null) {
            try {
                this.currentTask = new Task(new JSONObject(taskJson));
            }
            catch (JSONException ex) {
                // Malformed JSON is only logged and leaves the task null.
                ex.printStackTrace();
            }
        }
        if (this.activeSession != null && this.currentTask != null) {
            this.activeSession.setTask(this.currentTask);
        }
    }

    private Session readSession(final SharedPreferences prefs, final String key) {
        final String json = prefs.getString(key, null);
        Session session = null;
        if (json != null) {
            try {
                final JSONObject data = new JSONObject(json);
                // A session without "sid", or with malformed JSON, reads as null.
                session = new Session(data.getString("sid"), data);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return session;
    }

    /**
     * The submit alert: a broadcast to AlarmReceiver at the moment the countdown reaches zero.
     */
    private PendingIntent alertIntent() {
        // The same request code and intent are used every time, so each call yields the same
        // PendingIntent. Setting an alarm again replaces the earlier one, and cancel matches it.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleAlert() {
        final AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // Example: a countdown started at 1000000 with a 300000 total alerts at 1300000. A moment
        // already past fires at once.
        final long when = this.countdownStart + this.getTotalTime();
        // setExact exists only from API 19, where plain set may deliver late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, this.alertIntent());
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, this.alertIntent());
        }
    }

    private void cancelAlert() {
        final AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(this.alertIntent());
    }
}
