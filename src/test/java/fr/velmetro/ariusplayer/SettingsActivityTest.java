/*
 * Robolectric tests of SettingsActivity against the same default shared preferences MainActivity
 * reads. The URL field is prefilled from the "url" key, and back validates the text, saves it and
 * finishes. Short codes expand to full screen URLs, and invalid text is refused with a toast while
 * the screen stays open.
 */
package fr.velmetro.ariusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fr.velmetro.ariusplayer.views.activities.MainActivity;
import fr.velmetro.ariusplayer.views.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens settings, types the text and presses back. */
    SettingsActivity back(String text) {
        // Builds a fresh activity on each call, so every input is checked from a clean screen; it
        // is returned so callers can test isFinishing.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editTextUrl)).setText(text);
        settings.onBackPressed();
        return settings;
    }

    @Test
    public void backSavesUrlAndPlayerLoadsItOnResume() {
        ActivityController<MainActivity> main = MainActivityTest.start(app, MainActivityTest.URL);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText field = settings.findViewById(R.id.editTextUrl);
        // The field starts with the URL already saved by MainActivityTest.start.
        assertEquals(MainActivityTest.URL, field.getText().toString());
        field.setText("https://new.example/page");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals("https://new.example/page", prefs.getString("url", null));
        // Pausing and resuming the running player makes it load the newly saved URL.
        main.pause().resume();
        WebView webView = main.get().findViewById(R.id.web_view);
        assertEquals("https://new.example/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shortcutsExpandToScreenUrls() {
        // The leading letter picks the host and the digits become the path, e.g. "a123" gives /123
        // on screen-alpha.
        back("a123");
        assertEquals("https://screen-alpha.signage.example/123", prefs.getString("url", null));
        back("d45");
        assertEquals("https://screen-dev.signage.example/45", prefs.getString("url", null));
    }

    @Test
    public void invalidUrlIsRefusedAndScreenStays() {
        for (String text : new String[]{"", "not a url"}) {
            // Clears earlier toasts so the text read below belongs to this input.
            ShadowToast.reset();
            assertFalse(back(text).isFinishing());
            assertEquals("L'URL saisie est incorrecte", ShadowToast.getTextOfLatestToast());
            // Neither the empty string nor text with spaces is saved.
            assertFalse(prefs.contains("url"));
        }
    }
}
