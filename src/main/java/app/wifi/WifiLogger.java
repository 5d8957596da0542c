/*
 * Appends timestamped lines to a text file under the public Documents folder, with the file name
 * fixed by the time in milliseconds when the class loads. logConfig prefixes the tag with
 * CONFIG_PLG=>, and writeLine opens, appends to and closes the file for every line.
 */
package app.wifi;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Класс для записи логов.
 */
public abstract class WifiLogger {
    /**
     * Computed once at class load, so every line written during one run goes to the same file.
     */
    private static final String logFileName = "log" + System.currentTimeMillis() + ".txt";
    private static final File logDirectory = createLogDirectory();
    private static final File logFile = new File(logDirectory, logFileName);

    private static File createLogDirectory() {
        if (!isExternalStorageMounted()) {
            // With a null directory, new File(null, name) resolves the name relative to the
            // working directory.
            return null;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Example-wifi-log");

        // mkdirs also returns false when the folder already exists, so this error is logged
        // whenever the folder is already there. The folder is returned either way.
        if (!file.mkdirs()) {
            Log.e("LOG_CLASS", "Directory not created");
        }

        return file;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static void logConfig(String text, String newVal){
        // For example, logConfig("RestRequest", "x") writes "<date time>--CONFIG_PLG=>RestRequest:
        // x".
        writeLine("CONFIG_PLG=>" + text, newVal);
    }

    private static void writeLine(String tag, String value){
        try {
            // Opens in append mode for each line and closes it even when a write fails; write
            // errors reach logcat only, never the caller.
            try (FileWriter fwriter = new FileWriter(logFile, true)) {
                fwriter
                        .append(DateFormat.getDateTimeInstance().format(new Date()))
                        .append("--")
                        .append(tag)
                        .append(": ")
                        .append(value)
                        .append("\n");
            }
        } catch (IOException error) {
            Log.e("LOG_CLASS","File write failed: " + error);
        }
    }
}
