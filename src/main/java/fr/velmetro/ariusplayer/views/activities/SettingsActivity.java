/*
 * Lets the user type the player URL and saves it to the "url" preference that MainActivity loads.
 * The field starts with the saved value. Pressing back expands a short code if one was typed and
 * then validates the entry. Only a valid URL is stored and closes the screen; otherwise a toast is
 * shown and the screen stays open.
 */
package fr.velmetro.ariusplayer.views.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import fr.velmetro.ariusplayer.R;
import fr.velmetro.ariusplayer.utils.Log;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends BaseActivity {

    /**
     * Holds the URL being edited; onBackPressed reads it and may rewrite it.
     */
    EditText editTextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        editTextUrl = findViewById(R.id.editTextUrl);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The field is empty when no URL has been saved yet.
        editTextUrl.setText(prefs.getString("url", ""));
    }

    @Override
    public void onBackPressed() {
        Log.i("editTextUrl : "+ editTextUrl.getText().toString())
                .toLogcat();
        // Shortcut input such as "a123" or "d123" expands to a full URL
        Pattern regex = Pattern.compile("^([a|d])(\\d+)$");
        Matcher matcher = regex.matcher(editTextUrl.getText().toString());
        if (matcher.matches()) {
            // The letter picks the host: "d" gives the dev host, any other matched letter gives
            // the alpha host, and the digits become the path, so "d42" becomes the dev URL ending
            // in "/42".
            String url = "https://screen-" + (Objects.equals(matcher.group(1), "d") ? "dev" : "alpha") + ".signage.example/" + matcher.group(2);
            editTextUrl.setText(url);
        }
        // super.onBackPressed runs only in this branch, so an invalid entry keeps the screen open
        // until it is corrected.
        if (URLUtil.isValidUrl(editTextUrl.getText().toString())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("url", editTextUrl.getText().toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so MainActivity's onResume already sees the new URL.
            editor.apply();
            super.onBackPressed();
        } else {
            showErrorMessage();
        }
    }

    private void showErrorMessage() {
        Toast.makeText(getApplicationContext(), "L'URL saisie est incorrecte", Toast.LENGTH_LONG).show();
    }

    @Override
    String getLogTag() {
        return "MainActivity";
    }
}
