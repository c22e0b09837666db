/*
 * Shows the page saved under the "url" preference in a full-screen WebView and keeps it there.
 * onResume registers the network receiver and loads the saved URL, opening SettingsActivity first
 * when none is saved. onPause unregisters that receiver, so the two calls must stay paired. Load
 * failures on that exact URL are logged and trigger a reload five seconds later, while page events
 * and browser console output go to logcat and the log file. A touch held over five seconds opens
 * SettingsActivity, and its saved URL is picked up when onResume runs again.
 */
package fr.velmetro.ariusplayer.views.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.velmetro.ariusplayer.BuildConfig;
import fr.velmetro.ariusplayer.R;
import fr.velmetro.ariusplayer.utils.Log;
import fr.velmetro.ariusplayer.utils.NetworkChangeReceiver;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {
    /**
     * SDK level read once in onCreate; onWindowFocusChanged checks it against KITKAT before hiding
     * the system bars again.
     */
    private int currentApiVersion;
    private WebView webview;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Time of the latest ACTION_DOWN, in MotionEvent uptime milliseconds, kept between touch
     * events so the ACTION_UP can measure how long the press was held.
     */
    long downTime = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkChangeReceiver = new NetworkChangeReceiver();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        webview = findViewById(R.id.web_view);
        currentApiVersion = Build.VERSION.SDK_INT;
        // Immersive sticky mode hides the status and navigation bars, and the layout flags keep
        // content laid out as if they were hidden, so the page does not resize when they briefly
        // show.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(flags);
        decor.setOnSystemUiVisibilityChangeListener(visibility -> {
            // When the system clears the fullscreen flag, for example after a swipe brings the
            // bars in, the same flags are set again so the bars hide.
            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decor.setSystemUiVisibility(flags);
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Lets the page start audio or video without a tap on the screen.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        String userAgent = webview.getSettings().getUserAgentString();
        // Appends the app version to the default agent, for example "... AriusPlayer/1.7.8", which
        // the loaded page or its server can read.
        userAgent = userAgent + " AriusPlayer/" + BuildConfig.VERSION_NAME;
        webview.getSettings().setUserAgentString(userAgent);
        webview.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the configured page itself is logged and reloaded; a failing
                // image or script at another URL is ignored. getUrl also opens SettingsActivity if
                // no URL is saved.
                if (Uri.parse(failingUrl).equals(getUrl())) {
                    Log.e("Webview", "[" + failingUrl + "] " + errorCode + " : " + description)
                            .toLogFile()
                            .toLogcat();
                    // The Handler is bound to the main thread's looper, so reload runs there after
                    // 5000 ms; each error posts its own delayed reload.
                    new Handler().postDelayed(() -> reload(), 5000);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Same check as the older callback, for API 23 and later where this request-based
                // variant is called.
                if (req.getUrl().equals(getUrl())) {
                    Log.e("Webview.onReceivedError", "Url : " + req.getUrl() + " - ErrorCode : " + error.getErrorCode() + " - Description : " + error.getDescription())
                            .toLogFile()
                            .toLogcat();
                    new Handler().postDelayed(() -> reload(), 5000);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only an HTTP error status returned for the configured URL itself, such as a 404
                // or 500 for that page, schedules a reload.
                if (request.getUrl().equals(getUrl())) {
                    Log.e("Webview.onReceivedHttpError", "Url : " + request.getUrl() + " - Error : " + errorResponse.toString())
                            .toLogFile()
                            .toLogcat();
                    new Handler().postDelayed(() -> reload(), 5000);
                }

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, and this callback schedules no reload.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(url + " is loading...")
                        .toLogFile()
                        .toLogcat();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(url + " is loaded")
                        .toLogFile()
                        .toLogcat();
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            public boolean onConsoleMessage (ConsoleMessage cm )
            {
                // TIP messages are dropped; every other level is passed to Log with its level,
                // message, line and source.
                if(cm.messageLevel() != ConsoleMessage.MessageLevel.TIP) {
                    new Log(cm.message() + " --- Ligne " + cm.lineNumber() + " de " + cm.sourceId(), cm.messageLevel(), "ConsoleMessage")
                            .toLogFile()
                            .toLogcat();
                }
                // Returning true marks the message as handled, so WebView does not print it
                // itself.
                return true;
           }
        });

        // A press held longer than 5 seconds opens the settings
        webview.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = event.getDownTime();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Hold length is up time minus down time: down at 1000 ms and up at 6200 ms gives
                // 5200, which is over 5000 and opens settings; a 4000 ms hold does nothing.
                if ((event.getEventTime() - downTime) > 5000) {
                    Log.i("onTouch : "+ event).toLogcat();
                    startActivity(new Intent(this, SettingsActivity.class));
                }
            }
            // Returning false leaves the event to the WebView, so taps and scrolls still reach the
            // page.
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the activity does not use it after
        // this point.
        webview.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is created once in onCreate and registered in each onResume, so each pause
        // must unregister it.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity changes and screen on or off broadcasts reach NetworkChangeReceiver only
        // while the activity is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(networkChangeReceiver, intentFilter);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Opens settings when no URL is saved. The page load below still runs, reading the
        // preference itself so settings opens once, and onResume runs again when settings closes.
        if (!prefs.contains("url")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        webview.loadUrl(prefs.getString("url", ""));
    }

    /**
     * Reads the preference on each call, so the error callbacks compare against the current saved
     * URL; when none is saved it also opens SettingsActivity.
     */
    public Uri getUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!prefs.contains("url")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return Uri.parse(prefs.getString("url", ""));
    }

    /**
     * {@inheritDoc}
     * <p>
     * Override to hide the system bars again when focus comes back
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Other windows or dialogs taking focus can bring the bars back, so they are hidden again
        // each time focus returns.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    public void reload() {
        Log.i("Arius Player", "Rechargement de la Webview")
                .toLogcat()
                .toLogFile();
        // Reloads whatever page the WebView currently shows; it does not read the saved URL again.
        webview.reload();
    }

    @Override
    String getLogTag() {
        return "WebViewActivity";
    }
}
