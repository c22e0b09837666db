/*
 * Drives MainActivity through Robolectric from the manifest launcher intent, with the player's URL
 * stored under the "url" key of the default shared preferences. start(String) fills the controller
 * and webView fields that each test then uses, and the static start is shared with
 * SettingsActivityTest. Tests fake WebView callbacks, touches, broadcasts and lifecycle steps,
 * advance the main looper with idle, then check the window, the WebView shadow, logcat through
 * ShadowLog and the text of the log file.
 */
package fr.velmetro.ariusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import fr.velmetro.ariusplayer.views.activities.MainActivity;
import fr.velmetro.ariusplayer.views.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "https://player.example/screen";
    /**
     * System UI visibility the activity is expected to set on the decor view and to put back after
     * focus or visibility changes.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    WebView webView;

    /** Saves the URL, when there is one, and starts the manifest's launcher. */
    static ActivityController<MainActivity> start(Application app, String url) {
        // With null nothing is stored, so the activity starts with no saved URL.
        if (url != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", url).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Makes sure the manifest's launcher really is MainActivity, so the tests go through the
        // same entry point as a device.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create and resume, and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    MainActivity start(String url) {
        controller = start(app, url);
        webView = controller.get().findViewById(R.id.web_view);
        return controller.get();
    }

    String logFile() throws Exception {
        // Same directory BaseActivity hands to Log.setDirectory, joined with Log's fixed file
        // name.
        return Files.readString(new File(app.getExternalFilesDir(null), "ariusplayer.log").toPath());
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward, running each task posted with a delay that falls
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only calls that return a Uri, such
        // as getUrl, are usable on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void startPlaysSavedUrlFullScreen() {
        Window window = start(URL).getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, window.getDecorView().getSystemUiVisibility());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getUserAgentString().endsWith(" AriusPlayer/1.7.8"));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startWithoutUrlOpensSettings() {
        Intent next = shadowOf(start(null)).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loadErrorOnConfiguredUrlIsLoggedAndReloadedFiveSecondsLater() throws Exception {
        start(URL);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String other = "https://other.example/";
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // Errors of every form for a URL other than the configured one must neither schedule a
        // reload nor be logged.
        client.onReceivedError(webView, -2, "host lookup", other);
        client.onReceivedError(webView, request(other), error);
        client.onReceivedHttpError(webView, request(other), notFound);
        idle(5000);
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        client.onReceivedError(webView, -2, "host lookup", URL);
        // The reload is due exactly 5000 ms after the error: nothing at 4999 ms, one reload after
        // the last millisecond.
        idle(4999);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        idle(1);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onReceivedError(webView, request(URL), error);
        client.onReceivedHttpError(webView, request(URL), notFound);
        idle(5000);
        // The two request-based errors each add one reload, so 1 + 2 = 3.
        assertEquals(3, shadowOf(webView).getReloadInvocations());

        String log = logFile();
        assertTrue(log.contains("ERROR Webview : [" + URL + "] -2 : host lookup"));
        assertTrue(log.contains("ERROR Webview.onReceivedError : Url : " + URL));
        assertTrue(log.contains("ERROR Webview.onReceivedHttpError : Url : " + URL));
        assertFalse(log.contains(other));
        // This tag has a space and differs from AriusPlayer; it gets one entry per error on the
        // configured URL.
        assertEquals(3, ShadowLog.getLogsForTag("Arius Player").size());
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        start(URL);
        boolean[] cancelled = {false};
        // Only cancel is overridden on the handler, so the test sees whether the client refuses
        // the load.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void pressHeldOverFiveSecondsOpensSettings() {
        MainActivity activity = start(URL);
        // obtain takes the down time and then the event time, so this press lasts exactly 5000 ms
        // and must not open settings.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Down at 10 and up at 5011 gives 5001 ms, just over the threshold, which does open
        // SettingsActivity.
        webView.dispatchTouchEvent(MotionEvent.obtain(10, 10, MotionEvent.ACTION_DOWN, 0, 0, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(10, 5011, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void focusOrBarsComingBackHideTheBarsAgain() {
        View decor = start(URL).getWindow().getDecorView();
        // Clearing the flags mimics the bars coming back; regaining focus must restore IMMERSIVE.
        decor.setSystemUiVisibility(0);
        controller.get().onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // The same reset, now reported through the decor view's visibility listener, must also
        // restore the flags.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void pageEventsAndScreenLifeAreLogged() throws Exception {
        start(URL);
        // Runs the client's page-started and page-finished callbacks, which produce the loading
        // and loaded lines.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        controller.pause().resume();
        idle(0);
        controller.pause().stop().destroy();
        String log = logFile();
        // Anchored match: the file's first line must be the onCreate entry, and (?s) lets .* span
        // all the lines after it.
        assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d LOG WebViewActivity : onCreate\n.*"));
        assertTrue(log.contains("LOG AriusPlayer : " + URL + " is loading...\n"));
        assertTrue(log.contains("LOG AriusPlayer : " + URL + " is loaded\n"));
        // onDestroy must be the last line written, after pause and stop.
        assertTrue(log.endsWith("LOG WebViewActivity : onDestroy\n"));
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("AriusPlayer").get(0).type);
    }

    @Test
    public void consoleMessagesButTipsAreLogged() throws Exception {
        start(URL);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // onConsoleMessage reports every message as handled, but TIP messages are dropped from
        // both logcat and the file.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("slow", "app.js", 12, ConsoleMessage.MessageLevel.WARNING)));
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hint", "app.js", 13, ConsoleMessage.MessageLevel.TIP)));
        String log = logFile();
        assertTrue(log.contains("WARNING ConsoleMessage : slow --- Ligne 12 de app.js\n"));
        assertFalse(log.contains("hint"));
        assertEquals(1, ShadowLog.getLogsForTag("ConsoleMessage").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ConsoleMessage").get(0).type);
    }

    @Test
    public void networkAndScreenChangesAreLoggedWhileResumed() throws Exception {
        start(URL);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // Only the three broadcasts sent while resumed are logged; the screen-off after pause adds
        // nothing, and the regex shows the file ends on the screen-on line, in send order.
        assertEquals(3, ShadowLog.getLogsForTag("NetworkChangeReceiver").size());
        String log = logFile();
        assertTrue(log.matches("(?s).*NetworkChangeReceiver : Réseau connecté \\(\\w+\\)\n"
                + ".*NetworkChangeReceiver : Écran éteint\n.*NetworkChangeReceiver : Écran allumé\n"));
    }

    @Test
    public void unwritableLogFileDoesNotStopThePlayer() {
        // A directory at the log file's path makes every FileWriter open fail, so each toLogFile
        // call takes its catch branch.
        assertTrue(new File(app.getExternalFilesDir(null), "ariusplayer.log").mkdirs());
        start(URL);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The first AriusPlayer logcat entry is that catch branch's error, yet the URL was still
        // loaded.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AriusPlayer").get(0).type);
    }
}
