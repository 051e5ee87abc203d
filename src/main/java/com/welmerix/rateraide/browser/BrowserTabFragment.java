/*
 * Runs one browser tab as a Fragment: a WebView loads the URL of a DesktopBlock, and the tab
 * reports page start, progress and finish to a hosting activity, which must implement
 * BrowserTabDelegate. The progress field is the shared state. Page start and reload set it to 5,
 * the chrome client copies WebView progress into it, and finishing or pausing onto about:blank
 * resets it to 0. Office and PDF URLs are rerouted through the Google Docs viewer, with the
 * original kept in viewerUrl, and device-scheme links become Android intents or stop the tab.
 * onAttach binds the delegate, onCreate builds the WebView once, onCreateView attaches it and
 * wires pull-to-refresh, and onDestroy tears it down.
 */
package com.welmerix.rateraide.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.desktop.DesktopBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class BrowserTabFragment extends Fragment
{
    /**
     * Callbacks to the host activity. The boolean from handleDeviceIntent decides whether
     * device-scheme links are launched as intents and whether JavaScript dialogs are left to the
     * WebView.
     */
    public interface BrowserTabDelegate {
        void onTabProgressChanged(BrowserTabFragment tabFragment, int progress, int previous);
        void onTabPageStarted(BrowserTabFragment tabFragment);
        void onPageLoaded(BrowserTabFragment tabFragment);
        void onTabReady(BrowserTabFragment tabFragment);
        boolean handleDeviceIntent(BrowserTabFragment tabFragment);
    }

    //
    // DATA
    //
    private BrowserTabDelegate delegate;
    private BrowserSwipeRefreshLayout refreshLayout;
    private ViewGroup webContainer;
    private DesktopBlock block;
    /**
     * Original document URL when the page on screen is the Google Docs viewer; reload also sets it
     * to the block URL.
     */
    private String viewerUrl;
    private WebView webView;
    /**
     * Load percentage: 0 means not started or blanked, 5 is set on page start or reload, and 100
     * is complete.
     */
    private int progress = 0;

    /**
     * Stores the block in the arguments under "block", which onCreate reads back when there is no
     * saved state.
     */
    public static BrowserTabFragment newInstance(DesktopBlock block)
    {
        BrowserTabFragment tabFragment = new BrowserTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("block", block);
        tabFragment.setArguments(args);
        return tabFragment;
    }

    private String documentTypeOf(String url)
    {
        return url.endsWith(".pdf") ? "PDF" :
               url.endsWith(".doc") ? "Word" :
               url.endsWith(".docx") ? "Word" :
               url.endsWith(".ppt") ? "PowerPoint" :
               url.endsWith(".pptx") ? "PowerPoint" :
               url.endsWith(".xls") ? "Excel" :
               url.endsWith(".xlsx") ? "Excel" :
               url.endsWith(".rtf") ? "RTF" : null;
    }

    /**
     * Detaches the WebView from the layout, clears both clients so no more callbacks reach this
     * fragment, blanks it, then destroys it; nulling the field lets every later method skip it.
     */
    private void destroyWebView()
    {
        if (null != webView) {

            webContainer.removeAllViews();

            webView.setWebChromeClient( null );
            webView.setWebViewClient( null );
            webView.loadUrl( "about:blank" );
            webView.destroy();
            webView = null;
        }
    }

    private void stopRefreshing()
    {
        if (null != refreshLayout && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing( false );
        }
    }

    /**
     * Falls back to the block URL when there is no WebView, no URL yet, or a blank page. With
     * substitution on, a viewer page shows the document it wraps: the viewer for ".../a.pdf"
     * returns ".../a.pdf" from viewerUrl.
     */
    public String getCurrentUrl(boolean substituteViewerUrl)
    {
        String url = null==webView || null==webView.getUrl() ? block.getUrl() :
                     webView.getUrl().equals("about:blank") ? block.getUrl() :
                     webView.getUrl();

        if (substituteViewerUrl && url.startsWith("https://docs.google.com/viewer?") && null!=viewerUrl) {
            url = viewerUrl;
        }

        return url;
    }

    /**
     * Walks history from the current entry back to the first and reports true at the first URL
     * that is neither the current page nor about:blank. For history [about:blank, A] while on A it
     * returns false, so a blanked start never counts as a page to return to.
     */
    public boolean canGoBack()
    {
        if (null != webView) {

            WebBackForwardList history = webView.copyBackForwardList();

            for (int i=history.getCurrentIndex(); i >= 0; i--) {

                String url = history.getItemAtIndex( i ).getUrl();

                if (!url.equals(webView.getUrl()) && !url.equals("about:blank")) {
                    return true;
                }
            }
        }

        return false;
    }

    public DesktopBlock getBlock()
    {
        return block;
    }

    public int getProgress()
    {
        return progress;
    }

    public String getBlockUrl()
    {
        return block.getUrl();
    }

    public WebView getWebView()
    {
        return webView;
    }

    public boolean isLoadComplete()
    {
        return 100 == progress;
    }

    public boolean hasStarted()
    {
        return progress > 0;
    }

    /**
     * True only strictly between 0 and 100.
     */
    public boolean isLoadingInProgress()
    {
        return 0 != progress && 100 != progress;
    }

    public boolean isNearlyComplete()
    {
        // The 80 threshold decides in pauseLoading whether a page is kept or blanked.
        return progress >= 80;
    }

    public void goBack()
    {
        if (null != webView) {
            webView.goBack();
        }
    }

    /**
     * Resumes the WebView first so the load can run, and sets progress to 5 so hasStarted is true
     * before any callback arrives. It loads the block URL, not the current page, so after
     * navigating to another page a reload returns to the block's start.
     */
    public void reload()
    {
        if (null != block) {

            resumeLoading();

            progress = 5;
            viewerUrl = block.getUrl();

            if (null != webView) {
                webView.loadUrl( viewerUrl );
            }
        }
    }

    /**
     * A page below 80 percent is replaced by about:blank and progress drops to 0, so the next
     * reload starts over. A page at 80 or above is kept and only paused.
     */
    public void pauseLoading()
    {
        if (null != webView) {

            if (!isNearlyComplete()) {
                webView.loadUrl( "about:blank" );
                progress = 0;
            }

            webView.onPause();
        }
    }

    public void resumeLoading()
    {
        if (null != webView) {
            webView.onResume();
        }
    }

    public void scrollToTop()
    {
        if (null != webView) {
            webView.scrollTo( 0, 0 );
        }
    }

    //
    // FRAGMENT LIFECYCLE
    //
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated( savedInstanceState );

        // The delegate hears about the tab only once the host activity has been created.
        if (null != delegate) {
            delegate.onTabReady( this );
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach( activity );

        try {
            // The cast enforces the host contract; a failure is rethrown with a message naming the
            // activity.
            delegate = (BrowserTabDelegate)activity;

        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement BrowserTabDelegate" );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Saved state takes precedence over the arguments, so the block survives recreation.
        if (null != savedInstanceState) {
            block = savedInstanceState.getParcelable( "block" );
        }
        else {
            block = getArguments().getParcelable( "block" );
        }

        try {
            // Both clients are set before any URL is loaded, so the first page start is
            // intercepted too.
            webView = new BrowserWebView( getActivity() );
            webView.setWebChromeClient( new BrowserChromeClient() );
            webView.setWebViewClient( new BrowserViewClient() );

            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls( true );
            webSettings.setDefaultTextEncodingName( "utf-8" );
            webSettings.setDisplayZoomControls( false );
            webSettings.setDomStorageEnabled( true );
            webSettings.setJavaScriptEnabled( true );
            webSettings.setSaveFormData( true );
            webSettings.setSupportZoom( true );

            // The cache path comes from the activity, so file and app-cache settings are applied
            // only while one is attached.
            if (null != getActivity()) {

                String cachePath = getActivity().getCacheDir().getAbsolutePath();

                webSettings.setAllowFileAccess( true );
                webSettings.setAppCachePath( cachePath );
                webSettings.setAppCacheEnabled( true );
                webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );
            }

            // Wide viewport, overview mode and the smallest initial scale together open pages
            // zoomed out to the full page width.
            webSettings.setUseWideViewPort( true );
            webSettings.setLoadWithOverviewMode( true );
            webView.setInitialScale( 1 );

            // Each version check applies a setting only on API levels where it is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setPluginState( WebSettings.PluginState.ON );
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            }

            // Disable long clicks
            //
            webView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) { return true; }
                }
            );
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the WebView rejects third-party cookies by default, so
                // they are enabled explicitly.
                CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
            }
        }
        catch (IOException e) {
            // On IOException the trace is printed and creation goes on without rethrowing.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        webContainer = (ViewGroup)view.findViewById( R.id.web_container );
        // The WebView built in onCreate is reused for each new view; onDestroyView only detaches
        // it, so it can be placed in the next container without reloading.
        webContainer.addView( webView );

        if (null != webView) {
            webView.onResume();
        }

        refreshLayout = (BrowserSwipeRefreshLayout)view.findViewById( R.id.root_layout );
        assert refreshLayout != null;

        // Pull-to-refresh runs reload, which reloads the block URL.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }
                }
        );

        // The callback returns true for every check, whatever the WebView's scroll position.
        refreshLayout.setCanChildScrollUpCallback(
            new BrowserSwipeRefreshLayout.CanChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp() {
                    return true;
                }
            }
        );

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Only detaches the WebView; it stays alive until onDestroy.
        webContainer.removeView( webView );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable( "block", block );
    }

    //
    // HELPER CLASSES
    //
    private class BrowserViewClient extends WebViewClient {

        /**
         * When about:blank finishes, history is cleared so goBack cannot reach pages from before
         * the blanking, and progress resets. javascript: URLs are ignored; any other finish stops
         * the refresh spinner and notifies the delegate.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (url.equals( "about:blank" )) {

                if (null != webView) {
                    webView.clearHistory();
                }

                progress = 0;
            }
            else if (!url.startsWith( "javascript:" )) {

                stopRefreshing();

                if (null != delegate) {
                    delegate.onPageLoaded( BrowserTabFragment.this );
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            String docType = documentTypeOf( url );

            if (null != docType && !url.startsWith( "http://docs.google.com" ) && !url.startsWith( "https://docs.google.com" )) {

                try {
                    viewerUrl = url;
                    view.loadUrl( "https://docs.google.com/viewer?url=" + URLEncoder.encode( url, "utf-8" ) );
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // An android-app: URL is replaced by a local page with one centred link to it;
            // htmlEncode escapes the URL for the href attribute. Tapping the link goes through
            // shouldOverrideUrlLoading.
            if (url.startsWith( "android-app:" )) {

                String body =
                        "<body style=\"-webkit-text-size-adjust:none\">" +
                        "<table style=\"width:100%;height:100%\">" +
                        "<tr><td style=\"text-align:center\">" +
                        "<span style=\"font-size:2em\">" +
                        "<a href=\"" + TextUtils.htmlEncode( url ) + "\">Open App Result</a>" +
                        "</span>" +
                        "</td></tr>" +
                        "</table>" +
                        "</body>";

                view.loadData(
                        "<head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\"/></head>" + body,
                        "text/html", "UTF-8" );
            }
            else if (!url.startsWith( "javascript:" )) {

                // Marks the load as started before any progress callback, matching reload.
                progress = 5;
                stopRefreshing();

                Log.i( "RA", "Started block " + block.getId() + " (" + url + ")" );

                if (null != delegate) {
                    delegate.onTabPageStarted( BrowserTabFragment.this );
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i( "RA", "Page load error: " + description );
        }

        /**
         * Returning true keeps the WebView from loading the URL itself. For device schemes, a
         * missing delegate or a false answer pauses the tab, which blanks it below 80 percent. A
         * true answer launches the intent, and any failure returns false so the WebView tries the
         * URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean overridesLoading = false;

            if (url.startsWith( "intent:" ) || url.startsWith( "market:" ) || url.startsWith( "tel:" ) || url.startsWith( "mailto:" )) {

                overridesLoading = true;

                if (null == delegate || !delegate.handleDeviceIntent( BrowserTabFragment.this )) {
                    pauseLoading();
                    Log.i( "RA", "Stopped loading block " + block.getId() + " due to device intent" );
                }
                else {

                    try {
                        Intent intent = Intent.parseUri( url, 0 );
                        intent.addCategory( Intent.CATEGORY_BROWSABLE );
                        // Clearing component and selector leaves the intent to be resolved by its
                        // action, data and categories rather than by a component named in the URL.
                        intent.setComponent( null );
                        intent.setSelector( null );
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity( intent );
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        overridesLoading = false;
                    }
                }
            }
            else if (url.startsWith( "android-app:" )) {

                // android-app: URLs are always overridden: a missing app shows a dialog, and a
                // malformed URI only prints a trace.
                try {
                    Intent intent = Intent.parseUri( url, 0 );
                    intent.addCategory( Intent.CATEGORY_BROWSABLE );
                    intent.setComponent( null );
                    intent.setSelector( null );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( intent );
                }
                catch (ActivityNotFoundException e) {

                    new AlertDialog.Builder( getActivity() )
                            .setTitle( "App Not Installed")
                            .setMessage( "Install this required app by clicking the link in the task page instructions." )
                            .setPositiveButton( R.string.action_ok, new DialogInterface.OnClickListener() {
                                // The OK button does nothing beyond the dismissal that follows a
                                // button click.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            } )
                            .create().show();
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                overridesLoading = true;
            }
            else if (url.startsWith( "pinterest:" )) {

                // Swallow pinterest: links without loading them

                overridesLoading = true;
            }
            return overridesLoading;
        }
    }

    private class BrowserChromeClient extends WebChromeClient {

        /**
         * Returning true marks every console message as handled, so none is logged by default.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is refused for every origin, and the refusal is not remembered.
            callback.invoke( origin, false, false );
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // When the delegate answers true, returning false lets the WebView show its default
            // alert. Otherwise the alert is confirmed at once and no dialog appears, so the script
            // continues.
            boolean consumed = true;

            if (null != delegate && delegate.handleDeviceIntent( BrowserTabFragment.this )) {
                consumed = false;
            }
            else {
                result.confirm();
            }

            return consumed;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

            boolean consumed = true;

            if (null != delegate && delegate.handleDeviceIntent( BrowserTabFragment.this )) {
                consumed = false;
            }
            else {
                // Confirming without a dialog makes confirm() return true to the page.
                result.confirm();
            }

            return consumed;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            boolean consumed = true;

            if (null != delegate && delegate.handleDeviceIntent( BrowserTabFragment.this )) {
                consumed = false;
            }
            else {
                // The prompt is answered with an empty string, as if the user accepted it blank.
                result.confirm("");
            }

            return consumed;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {

            // No page gets the camera or microphone: the request is denied.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.deny();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Progress from about:blank or a null URL is ignored, so blanking cannot overwrite the
            // 0 set by pauseLoading. The delegate gets both values: going from 5 to 40 reports
            // (40, 5).
            String currentUrl = view.getUrl();

            if (null != currentUrl && !currentUrl.equals("about:blank")) {

                int prevProgress = progress;
                progress = newProgress;

                if (null != delegate) {
                    delegate.onTabProgressChanged( BrowserTabFragment.this, progress, prevProgress );
                }
            }
        }
    }
}
