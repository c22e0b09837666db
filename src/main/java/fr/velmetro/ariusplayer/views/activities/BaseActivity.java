package fr.velmetro.ariusplayer.views.activities;

import android.app.Activity;
import android.os.Bundle;

import fr.velmetro.ariusplayer.utils.Log;

/**
 * Superclass of the app's screens. It logs, under each screen's tag, when the screen is created
 * and when it is destroyed.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The log file lives in the app's own files, before anything logs.
        Log.setDirectory(getExternalFilesDir(null));
        Log.i(getLogTag(), "onCreate")
                .toLogcat()
                .toLogFile();
    }

    @Override
    protected void onDestroy() {
        Log.i(getLogTag(), "onDestroy")
                .toLogcat()
                .toLogFile();
        super.onDestroy();
    }

    abstract String getLogTag();
}
