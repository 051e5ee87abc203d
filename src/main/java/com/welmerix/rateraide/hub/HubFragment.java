/*
 * Hosts a WebView for the evaluation site and links it to the owning activity, which must
 * implement HubFragmentDelegate. Web client callbacks drive onPageLoadStarted, onPageLoadFinished
 * and progress updates, which track currentUrl, loading and taskAcquired. On task pages these
 * callbacks inject a script read from assets. That script calls back through the "RA" JavaScript
 * interface: task info becomes a Task handed to the delegate, and an expired task sends the view
 * home, both on the main thread. Redirect and intent links open outside the WebView, and file
 * chooser requests go through startActivityForResult. A local "check_for_tasks" broadcast,
 * received only while resumed, reloads the home page once its last load is a minute old.
 */
package com.welmerix.rateraide.hub;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.Task;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class HubFragment extends Fragment
{

    /**
     * The host activity must implement these callbacks; onAttach casts the activity and throws if
     * it does not.
     */
    public interface HubFragmentDelegate
    {

        void onLoadProgress(int progress);

        void onFragmentAttached(Fragment fragment);

        void onTaskLoaded(Task task);

        void onUrlLoaded(String url);

        void setLoading(boolean isLoading);

        void setCurrentUrl(String url);

        String getStartUrl();

        boolean shouldLoadInitialPage();

        void onTaskReady();
    }

    /**
     * Set by loadInitialPage or by any page start. It stops loadInitialPage from loading the start
     * page more than once per instance.
     */
    public boolean pageStarted = false;
    private boolean loading;
    private String currentUrl, previousUrl;
    private int progress = 0;

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private HubFragmentDelegate delegate;
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private String script;
    /**
     * Reset at every page start and set once task info from the injected script has been parsed.
     * While it is false, progress updates and page finish keep injecting the script on task pages.
     */
    private boolean taskAcquired = false;
    /**
     * Registered in onResume and unregistered in onPause, so staleness checks run only while the
     * fragment is visible.
     */
    private final BroadcastReceiver checkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadIfStale();
        }
    };

    public static HubFragment newInstance()
    {
        return new HubFragment();
    }

    /**
     * Injects before the page finishes once progress passes 10. Because taskAcquired stays false
     * until task info arrives, several progress updates in one load can each inject the script.
     */
    private void injectScriptIfReady(final int progress, final String url)
    {
        if (!taskAcquired && isTaskPage(url) && progress > 10)
        {
            injectScript();
        }
    }

    public void onPageLoadStarted(final String url)
    {
        taskAcquired = false;
        loading = true;
        currentUrl = url;

        if (delegate != null)
        {
            delegate.setCurrentUrl(url);
            delegate.setLoading(loading);
        }

        // Reaching the new-task page is reported to the delegate as soon as loading starts, not
        // when it finishes.
        if (isNewTaskPage(url))
        {
            notifyDelegateReady();
        }

        // Stops the pull-to-refresh spinner once the reload it triggered has actually started.
        if (swipeRefresh.isRefreshing())
        {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void onPageLoadFinished(final String url)
    {
        loading = false;
        currentUrl = url;
        // previousUrl changes only on finish or error, and it is kept across recreation through
        // onSaveInstanceState.
        previousUrl = url;

        if (isTaskPage(url))
        {
            // Injects at finish when no task info has come back yet, for loads where the progress
            // callbacks did not trigger it or the script has not reported.
            if (!taskAcquired)
            {
                injectScript();
            }

            checkFileChooser();
        }
        else if (isRaterHome(url))
        {
            // Stamps the time of the home page load, which reloadIfStale compares against.
            recordIndexLoad();
        }

        if (delegate != null)
        {
            delegate.onUrlLoaded(url);
            delegate.setLoading(loading);
        }
    }

    private void onLoadError(final String url)
    {
        Log.i("RA", "Load error: " + url);

        loading = false;
        currentUrl = url;
        previousUrl = url;

        if (delegate != null)
        {
            delegate.setLoading(false);
        }
    }

    private String unwrapRedirect(String url)
    {
        try
        {
            if (url.startsWith("https://www.google.com/evaluation/url?q="))
            {
                url = url.substring("https://www.google.com/evaluation/url?q=".length());
                url = URLDecoder.decode(url, "UTF-8");
            }
            else if (url.startsWith("https://www.raterhub.com/evaluation/url?q="))
            {
                url = url.substring("https://www.raterhub.com/evaluation/url?q=".length());
                url = URLDecoder.decode(url, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return url;
    }

    private void loadPage(final String url)
    {
        // currentUrl is updated even without a WebView, so getCurrentUrl reports the requested
        // page before the view exists.
        if (this.webView != null)
        {
            this.webView.loadUrl(url);
        }

        currentUrl = url;
    }

    private boolean isTaskPage(final String url)
    {
        // indexOf(...) == 0 is a prefix test, equivalent to startsWith.
        return url != null && url.indexOf("https://www.raterhub.com/evaluation/rater/task/show") == 0;
    }

    private boolean isExternalRedirect(final String url)
    {
        return url != null && (url.startsWith("https://www.google.com/evaluation/url?") ||
                url.startsWith("https://www.raterhub.com/evaluation/url?") ||
                url.startsWith("https://www.raterhub.com/resource") ||
                url.startsWith("https://www.raterhub.com/evaluation/rater/task_file"));
    }

    private boolean isRaterHome(final String url)
    {
        // Matches the home path with or without a trailing slash or with a query string. Deeper
        // paths under it do not match.
        return url != null && (url.equals("https://www.raterhub.com/evaluation/rater") || url.equals("https://www.raterhub.com/evaluation/rater/") || url.indexOf("https://www.raterhub.com/evaluation/rater?") == 0);
    }

    /**
     * A substring test, so it matches on any scheme or host prefix that contains this path.
     */
    private boolean isNewTaskPage(final String url)
    {
        return url != null && url.contains("raterhub.com/evaluation/rater/task/new-task");
    }

    /**
     * Requires the keys acquire, aet, taskId, type and url. A missing or mistyped key throws and
     * the task is dropped with taskAcquired still false, so the script can be injected again. The
     * status is always statusOk here.
     */
    private void onTaskInfo(final String json)
    {
        try
        {
            final JSONObject jsonObject = new JSONObject(json);

            long acquire_time = jsonObject.getLong("acquire");
            long aet = jsonObject.getLong("aet");
            int status = AppPrefs.statusOk;
            String task_id = jsonObject.getString("taskId");
            String task_title = DisplayUtils.buildKey(DisplayUtils.shortenLabel(jsonObject.getString("type")), aet, status);

            Task task = new Task(task_title, task_id, acquire_time);
            task.setHubUrl(jsonObject.getString("url"));
            // Set before the delegate is notified so that later progress callbacks stop
            // re-injecting the script.
            taskAcquired = true;

            if (delegate != null)
            {
                delegate.onTaskLoaded(task);
            }

            // Once the task is known, clicks the task link element in the page unless its class is
            // already "selected".
            selectTaskLink();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void checkFileChooser()
    {
        if (this.webView != null)
        {
            // Runs in the page as a javascript: URL and calls back through the RA interface only
            // when a file input exists.
            webView.loadUrl("javascript:if (document.querySelector('input[type=\"file\"]')) RA.onFileChooserRequired();");
        }
    }

    private void selectTaskLink()
    {
        if (this.webView != null && isTaskPageLoaded())
        {
            webView.loadUrl("javascript:var el=document.getElementById('ewok-task-link');if (el&&'selected'!=el.className)el.click()");
        }
    }

    private void handleFileChooserRequired()
    {

    }

    private void recordIndexLoad()
    {
        saveLastIndexLoad(TimeUtils.nowNormalized());
    }

    /**
     * Does nothing while no delegate is attached.
     */
    private void notifyDelegateReady()
    {
        if (delegate != null)
        {
            delegate.onTaskReady();
        }
    }

    private void resetToHome()
    {
        loadHome();
    }

    private long getLastIndexLoad()
    {
        // Returns 0 when detached or when nothing is saved, which reloadIfStale treats as stale.
        long last_index_load = 0l;

        if (getActivity() != null)
        {
            SharedPreferences preferences = getActivity().getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
            last_index_load = preferences.getLong("LastIndexLoad", 0l);
        }

        return last_index_load;
    }

    public void saveLastIndexLoad(final DateTime last_index_load)
    {
        if (getActivity() != null)
        {
            SharedPreferences preferences = getActivity().getSharedPreferences(AppPrefs.optionsPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // A null time is stored as 0.
            editor.putLong("LastIndexLoad", last_index_load != null ? last_index_load.getMillis() : 0l);
            editor.apply();
        }
    }

    public void setKeepScreenOn(final boolean keep_screen_on)
    {
        // Must only be called after onCreateView has set webView.
        webView.setKeepScreenOn(keep_screen_on);
    }

    public String getCurrentUrl()
    {
        // Before any page has been requested this falls back to the evaluation URL.
        return currentUrl != null ? currentUrl : AppPrefs.evaluationUrl;
    }

    public boolean isLoading()
    {
        return loading;
    }

    public boolean isRaterHomePage()
    {
        return isRaterHome(currentUrl);
    }

    public boolean isTaskPageLoaded()
    {
        return isTaskPage(currentUrl);
    }

    /**
     * The delegate must be attached here. A null start URL loads the home page instead.
     */
    public void loadInitialPage()
    {
        if (!pageStarted)
        {
            pageStarted = true;

            String url = delegate.getStartUrl();
            if (url == null)
            {
                loadHome();
            }
            else
            {
                loadPage(url);
            }
        }
    }

    public void loadHome()
    {
        loadPage(AppPrefs.evaluationUrl);
    }

    /**
     * Acts only on an idle home page. Example: last load 1,000,000 ms and now 1,040,000 ms gives
     * 40,000, below 60,000, so nothing happens; at 1,060,000 ms the difference reaches a minute
     * and home reloads.
     */
    public void reloadIfStale()
    {
        boolean should_check = isRaterHomePage() && !isLoading();

        if (should_check)
        {
            DateTime now = TimeUtils.nowNormalized();
            long last_index_load = getLastIndexLoad();
            if (now.getMillis() - last_index_load >= DateUtils.MINUTE_IN_MILLIS)
            {
                loadHome();
            }
        }
    }

    public void pageDown()
    {
        if (webView != null)
        {
            webView.pageDown(true);
        }
    }

    /**
     * Runs the asset script in the current page through a javascript: URL.
     */
    public void injectScript()
    {
        if (webView != null)
        {
            webView.loadUrl("javascript:" + this.script);
        }
    }

    @Override
    public void onActivityCreated(final Bundle saved_instance_state)
    {
        super.onActivityCreated(saved_instance_state);
        // The delegate was set in onAttach, which runs before this.
        delegate.onFragmentAttached(this);
    }

    /**
     * Request code 7348 comes from onShowFileChooser and 1 from openFileChooser. Each pending
     * callback gets exactly one value, null on cancel, and is then cleared so the WebView can
     * issue the next request. Other codes go to super.
     */
    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent)
    {
        Uri[] results = null;

        if (7348 == request_code && this.filePathCallback != null)
        {
            if (result_code == Activity.RESULT_OK && intent != null)
            {
                String dataString = intent.getDataString();
                if (dataString != null)
                {
                    // Only the single URI in the data string is returned.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        }
        else if (1 == request_code)
        {
            if (null == this.fileCallback)
            {
                return;
            }

            Uri result = intent == null || result_code != Activity.RESULT_OK ? null : intent.getData();
            this.fileCallback.onReceiveValue(result);
            this.fileCallback = null;
        }
        else
        {
            super.onActivityResult(request_code, result_code, intent);
        }
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Any activity that does not implement the delegate fails here, at attach time.
            this.delegate = (HubFragmentDelegate) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement HubFragmentDelegate");
        }

        try
        {
            // Reads the whole asset into script. On IOException the error is printed and script
            // stays null.
            InputStream is = activity.getAssets().open("script.js");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            this.script = new String(buffer, "UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    @Override
    public View onCreateView(final LayoutInflater inflator, final ViewGroup container, final Bundle saved_instance_state)
    {
        View view = inflator.inflate(R.layout.fragment_hub, container, false);

        this.webView = (WebView) view.findViewById(R.id.webView);
        webView.addJavascriptInterface(new HubJavaScriptInterface(), "RA");
        webView.setWebChromeClient(new HubChromeClient());
        webView.setWebViewClient(new HubWebViewClient());
        webView.setBackgroundColor(getResources().getColor(R.color.ra_hub_background));

        // When restoring, the WebView's saved history and the two URLs are reused, and the initial
        // page is not loaded again.
        if (saved_instance_state != null)
        {
            webView.restoreState(saved_instance_state);
            currentUrl = saved_instance_state.getString("LastUrlLoaded");
            previousUrl = saved_instance_state.getString("PreviousUrlLoaded");
        }
        else if (delegate != null && this.delegate.shouldLoadInitialPage())
        {
            loadInitialPage();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);

        // The app cache is stored in the activity's cache directory.
        webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A scale of 1 together with wide viewport and overview mode opens pages zoomed out to fit
        // the width.
        webView.setInitialScale(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Long presses are consumed so no selection or context menu appears.
        webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The spinner this starts is stopped in onPageLoadStarted when the reload begins.
                webView.reload();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_light);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the delegate makes later callbacks skip it. Removing both clients stops further
        // page callbacks into the detached fragment.
        this.delegate = null;
        this.webView.setWebChromeClient(null);
        this.webView.setWebViewClient(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(checkReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(checkReceiver, new IntentFilter("check_for_tasks"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        webView.saveState(outState);
        outState.putString("LastUrlLoaded", this.currentUrl);
        outState.putString("PreviousUrlLoaded", this.previousUrl);
    }

    private class HubChromeClient extends WebChromeClient
    {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            // A console message containing "mobile device error" opens the endpoint in a custom
            // tab. The message still goes through default handling.
            if (consoleMessage.message().contains("mobile device error"))
            {
                startActivity(DisplayUtils.customTabIntent(AppPrefs.urlEndpoint, true));
            }

            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Geolocation is refused and the refusal is not remembered, so the page may ask again.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The dialog is only informational: result.confirm below runs right away, so page
            // script continues without waiting for OK.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.label_hub_alert))
                    .setMessage(message)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create()
                    .show();

            result.confirm();
            return true;
        }

        @TargetApi(21)
        @Override
        public void onPermissionRequest(PermissionRequest request)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Every web permission request, such as camera or microphone access, is denied.
                request.deny();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // Stored for the fragment and reset to 0 in onPageFinished.
            HubFragment.this.progress = progress;
            HubFragment.this.injectScriptIfReady(progress, view.getUrl());

            if (delegate != null)
            {
                delegate.onLoadProgress(progress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // A still-pending callback is answered with null before being replaced.
            if (HubFragment.this.filePathCallback != null)
            {
                HubFragment.this.filePathCallback.onReceiveValue(null);
            }

            HubFragment.this.filePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            // There are no extra initial intents, so the chooser lists only apps that handle the
            // content request.
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, 7348);
            return true;
        }

        /**
         * The single-URI variant; its result is delivered through request code 1 in
         * onActivityResult, and only images are offered.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            HubFragment.this.fileCallback = uploadMsg;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
        }
    }

    private final class HubJavaScriptInterface
    {

        final Handler handler;

        /**
         * JavaScript interface methods run off the main thread, so work that touches the WebView
         * or the delegate is posted to this main-looper handler.
         */
        HubJavaScriptInterface()
        {
            handler = new Handler(getActivity().getMainLooper());
        }

        @JavascriptInterface
        public void onFileChooserRequired()
        {
            // Called directly on the JavaScript thread rather than posted.
            handleFileChooserRequired();
        }

        @JavascriptInterface
        public void postTaskExpired()
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    resetToHome();
                }
            });
        }

        @JavascriptInterface
        public void postTaskInfo(final String json)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Null or empty JSON is ignored, which leaves taskAcquired unchanged.
                    if (json != null && json.length() > 0)
                    {
                        onTaskInfo(json);
                    }
                }
            });
        }
    }

    private class HubWebViewClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the stored progress before the finish handling runs.
            progress = 0;
            super.onPageFinished(view, url);
            onPageLoadFinished(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Marks the page as started so that a later loadInitialPage does not replace a page
            // that is already loading.
            HubFragment.this.pageStarted = true;
            onPageLoadStarted(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("hub", "WebView error: " + description + ", URL = " + failingUrl);
            // An error ends the loading state without injecting the script or calling onUrlLoaded.
            onLoadError(failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true means the app handled the URL and the WebView will not load it.
            // intent: and market: links become a browsable Intent with component and selector
            // cleared, started in a new task. If parsing or launching fails, false lets the
            // WebView try the URL itself.
            boolean handled = true;
            if (url.startsWith("intent:") || url.startsWith("market:"))
            {
                try
                {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HubFragment.this.startActivity(intent);
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                    handled = false;
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                    handled = false;
                }
            }
            else
            {
                // Redirect URLs open in a custom tab and still return true, even when no activity
                // handles them. Everything else loads in the WebView.
                if (isExternalRedirect(url))
                {
                    try
                    {
                        String redirect_url = unwrapRedirect(url);
                        HubFragment.this.startActivity(DisplayUtils.customTabIntent(redirect_url, true));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    handled = false;
                }
            }

            return handled;
        }
    }
}
