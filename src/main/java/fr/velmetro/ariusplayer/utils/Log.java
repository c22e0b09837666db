/*
 * Builds immutable log entries (message, console level, tag) through static factories and sends
 * each one to logcat, to an appended text file, or to both by chaining, since both output methods
 * return the same entry. The file's directory is one static value shared by every entry, so
 * setDirectory must run before the first toLogFile; BaseActivity.onCreate does that.
 */
package fr.velmetro.ariusplayer.utils;

import android.webkit.ConsoleMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message with its level and tag, written to logcat and/or appended to the app's log file.
 */
public class Log {
    private static final String TAG = "AriusPlayer";
    private static final String FILE_NAME = "ariusplayer.log";
    /**
     * Null until setDirectory is called; with a null parent, new File(null, name) resolves the
     * file name against the process's working directory.
     */
    private static File directory;

    private final String message;
    private final ConsoleMessage.MessageLevel level;
    private final String tag;

    public Log(String message, ConsoleMessage.MessageLevel level, String tag) {
        this.message = message;
        this.level = level;
        this.tag = tag;
    }

    /**
     * Sets the directory of the log file.
     */
    public static void setDirectory(File dir) {
        directory = dir;
    }

    public static Log e(String tag, String message) {
        return new Log(message, ConsoleMessage.MessageLevel.ERROR, tag);
    }

    /**
     * Falls back to the shared default tag.
     */
    public static Log i(String message) {
        return i(TAG, message);
    }

    public static Log i(String tag, String message) {
        return new Log(message, ConsoleMessage.MessageLevel.LOG, tag);
    }

    public Log toLogcat() {
        // Maps console levels to logcat priorities: TIP goes to verbose, and LOG or any level not
        // listed falls to info.
        switch (level) {
            case ERROR:
                android.util.Log.e(tag, message);
                break;
            case WARNING:
                android.util.Log.w(tag, message);
                break;
            case DEBUG:
                android.util.Log.d(tag, message);
                break;
            case TIP:
                android.util.Log.v(tag, message);
                break;
            default:
                android.util.Log.i(tag, message);
        }
        return this;
    }

    /**
     * Appends one line to the log file. A failed write is told to logcat and the player goes on.
     */
    public Log toLogFile() {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
        try (FileWriter writer = new FileWriter(new File(directory, FILE_NAME), true)) {
            // Each entry is one line of timestamp, level name, tag, " : " and message, e.g.
            // "<timestamp> LOG AriusPlayer : onCreate".
            writer.write(date + " " + level + " " + tag + " : " + message + "\n");
        } catch (IOException e) {
            // The failure is reported under the default tag at error level, and the entry is still
            // returned so chained calls go on.
            android.util.Log.e(TAG, "Écriture du fichier de log impossible", e);
        }
        return this;
    }
}
