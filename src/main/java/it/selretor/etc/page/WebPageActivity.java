/*
 * Displays a page in a WebView, loaded either from a "url" intent extra or from an HTML "string"
 * extra resolved against the app's local directory. PageViewClient drives a JobProgress display
 * through page start, finish and error. It also sends every link click to onUrlLoading, which
 * subclasses extend. The vertical scroll position is saved as a percentage of the view height and
 * applied again in onPageLoaded after each finished load. Menu actions refresh the page or go home
 * through ActionManager.
 */
package it.selretor.etc.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.JobProgress;
import it.selretor.etc.app.ActionManager;
import it.selretor.util.Files;
import it.selretor.util.Log;

import java.io.IOException;
import java.net.URLDecoder;

public class WebPageActivity extends AppCompatActivity {
    protected App                 mApp;
    protected WebView             mPageView        = null;
    protected SwipeRefreshLayout  mRefresher;
    protected JobProgress         mProgress        = null;
    /**
     * The scroll offset is a percentage of the view height, not pixels; it stays 0 until a saved
     * state is restored.
     */
    protected double              mSavedScrollPercent = 0;
    protected ActionManager       mActionManager   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page_layout);
        mApp = (App) getApplication();
        mActionManager = new ActionManager(mApp, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.page_toolbar);
        if(toolbar != null) {
            String title = getIntent().getStringExtra("title");
            if(title == null)
                title = getResources().getString(R.string.title_web_page);
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
        }

        // Page setup, including the first loadPage call, runs only while mPageView is unset.
        if(mPageView == null) {
            mPageView = (WebView) findViewById(R.id.page);
            mPageView.setWebViewClient(new PageViewClient());


            mRefresher = (SwipeRefreshLayout) findViewById(R.id.page_refresher);
            mRefresher.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Clears the swipe indicator at once, because load progress is shown
                            // by mProgress instead.
                            mRefresher.setRefreshing(false);
                            refreshPage();
                        }
                    }
            );

            mProgress = new JobProgress(this);

            // loadPage can be overridden, so subclasses must have their own state ready before
            // they call super.onCreate.
            loadPage();

            if (savedInstanceState != null) {
                mPageView.restoreState(savedInstanceState);
                // The stored percentage is applied later by onPageLoaded, once the page has
                // finished loading.
                mSavedScrollPercent = savedInstanceState.getDouble("webViewScrollPercent");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress display is dismissed on every pause, so it does not stay up while the
        // activity is hidden.
        mProgress.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPageView.saveState(outState);
        // Example: scrollY 1500 with a view height of 1000 stores 150.0.
        double scrollYPercent = 100. * (double)mPageView.getScrollY() / (double)mPageView.getHeight();
        outState.putDouble("webViewScrollPercent", scrollYPercent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mActionManager.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onPageLoaded() {
        // Reverses the saved ratio and rounds to the nearest pixel: 150.0 at height 1000 gives
        // 1500, and a different height scales the offset. This runs after every finished load,
        // refreshes included.
        mPageView.setScrollY((int)(mSavedScrollPercent* (double)mPageView.getHeight()/100. + .5));
        // Drops the WebView navigation history each time a page finishes loading.
        mPageView.clearHistory();
    }

    /**
     * Returning true means the URL was handled here and the WebView must not load it; returning
     * false lets the WebView load it itself.
     */
    protected boolean onUrlLoading(String url) {
        Log.vv("WebPageActivity: Checking how to load URL " + url);
        if(url.startsWith("mailto:")) {
            if(mApp.isOnline()) {
                // Takes the text between the first and second colon, so "mailto:someone" yields
                // "someone".
                String email = url.split(":")[1];
                startEmail(email);
            } else
                Toast.makeText(this, R.string.notice_no_offline_email, Toast.LENGTH_LONG).show();
            return true;
        } if(isRemoteUrl(url)) {
            if(mApp.isOnline()) {
                Log.vv("WebPageActivity: Starting browser");
                // Own-site links return false and load inside this WebView, while other remote
                // links go to ActionManager.startInternet. Offline, both kinds only show a notice.
                if(!isExternalUrl(url))
                    return false;
                mActionManager.startInternet(url);
            } else
                Toast.makeText(this, R.string.notice_no_offline_navigation, Toast.LENGTH_LONG).show();
            return true;
        } else if(url.startsWith("string:")) {
            String[] parts = url.split(":");
            if(parts.length<3)
                return true;
            startStringPage(parts[1], parts[2]);
            return true;
        } else
            return false;
    }

    /**
     * A "url" extra wins over a "string" extra; with neither, only an error is logged.
     */
    protected void loadPage() {
        String url = getIntent().getStringExtra("url");
        String string = getIntent().getStringExtra("string");
        if (url != null) {
            Log.vv("WebPageActivity: Loading page from " + url);
            mPageView.loadUrl(url);
        } else if(string != null) {
            try {
                // The base URL lets relative links and resources in the HTML resolve against the
                // app's local directory.
                String base = "file:///" + Files.getLocalDir().getAbsolutePath() + "/";
                Log.vv("WebPageActivity: Loading page from string; base URL = " + base);
                mPageView.loadDataWithBaseURL(base, string, "text/html", "utf-8", null);
            } catch (IOException e) {
                Log.ee("WebPageActivity: Can not calculate local base URL");
            }
        } else
            Log.ee("WebPageActivity: Neither URL nor string to load");
    }

    private class PageViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // Cancelling the progress display stops the WebView load.
            mProgress.jobStarts(R.string.title_loading_page, new JobProgress.Listener() {
                @Override
                public void onCancel() {
                    mPageView.stopLoading();
                }
            });
            super.onPageStarted(view, url, favIcon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Progress is closed before onPageLoaded applies the scroll position again.
            mProgress.jobFinished();
            super.onPageFinished(view, url);
            WebPageActivity.this.onPageLoaded();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.ee("WebPageActivity: Failed receiving page; error code = " + errorCode);
            // Dismissing the failure notice finishes the activity, so a failed load leaves this
            // screen.
            mProgress.jobFailed(R.string.message_loading_web_page_failed,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            WebPageActivity.this.finish();
                        }
                    });
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return WebPageActivity.this.onUrlLoading(url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            // Supplies fixed credentials only for one specific host and realm pair; any other
            // challenge gets the default WebViewClient handling.
            if(host.equals("www.trails.example") && realm.equals("trekking-etc"))
                handler.proceed("etc", "YOUR_PASSWORD");
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Plain web pages hide the bottom toolbar; ObjPageActivity overrides this method without
        // calling it, which keeps its toolbar.
        getMenuInflater().inflate(R.menu.web_page_menu, menu);
        ActionMenuView bottomToolbar = (ActionMenuView) findViewById(R.id.bottom_toolbar);
        if(bottomToolbar != null)
            bottomToolbar.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            refreshPage();
            return true;
        } else if (id == R.id.action_home) {
            mActionManager.goHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void refreshPage() {
        mPageView.reload();
    }

    protected void startEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        // The subject resource depends only on whether the address begins with "support".
        if(email.startsWith("support"))
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_support));
        else
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_info));
        startActivity(intent);
    }

    /**
     * Reads the HTML from this activity's own intent, under the extra named by the link, and opens
     * it in a new WebPageActivity. Example: "string:help:Trail%20Notes" reads extra "help" and
     * titles the page "Trail Notes".
     */
    protected void startStringPage(String extraName, String encodedTitle) {
        String html = getIntent().getStringExtra(extraName);
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("string", html);
        intent.putExtra("title", URLDecoder.decode(encodedTitle));
        startActivity(intent);
    }

    public static boolean isRemoteUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static boolean isExternalUrl(String url) {
        String ownSitePrefix = "www.trails.example/etc";
        String ownSitePrefixWithoutWWW = ownSitePrefix.replace("www.", "");
        url = url.replaceFirst("^https://", "http://");
        if(url.startsWith("http://"+ownSitePrefix))
            return false;
        else if(url.startsWith("http://"+ownSitePrefixWithoutWWW))
            return false;
        else
            return true;
    }
}
