package jp.co.brinelin.asreader.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. When enabled, each line at or above the level goes to logcat and, while open, to
 * the SDK's log file in the app's external files folder. Calls before initialize reach logcat only.
 */
public class SDKLog {
    static final String LOG_FILE_PREFIX = "AsReaderSDK";
    private static SDKLog instance;

    private File directory;
    private Writer writer;
    /** The app is in the foreground: lines go to the file, which is opened at the first one. */
    private boolean opened = false;
    private boolean logEnable = false;
    private LogLevel logLevel = LogLevel.Information;

    private SDKLog() {
    }

    public static synchronized SDKLog getInstance() {
        if (instance == null) {
            instance = new SDKLog();
        }
        return instance;
    }

    public synchronized void initialize(Context context) {
        directory = context.getExternalFilesDir(null);
        open();
    }

    public synchronized void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public synchronized LogLevel getLogLevel() {
        return logLevel;
    }

    public synchronized void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    /**
     * Lines go to the log file again; while closed they reach logcat only.
     */
    public synchronized void open() {
        opened = true;
    }

    public synchronized void close() {
        opened = false;
        closeWriter();
    }

    /**
     * Deletes the SDK's log files; the next line starts a new one.
     */
    public synchronized void removeAllLog() {
        closeWriter();
        File[] files = directory == null ? null : directory.listFiles((dir, name) -> name.startsWith(LOG_FILE_PREFIX));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public synchronized void Log(String tag, LogLevel level, String message) {
        if (!logEnable || level.ordinal() < logLevel.ordinal()) {
            return;
        }
        switch (level) {
            case Debug:
                Log.d(tag, message);
                break;
            case Information:
                Log.i(tag, message);
                break;
            default:
                Log.e(tag, message);
                break;
        }
        if (opened && directory != null) {
            try {
                if (writer == null) {
                    directory.mkdirs();
                    writer = new FileWriter(getLogFile(), true);
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + level + " " + tag + " " + message + "\n");
                writer.flush();
            } catch (IOException e) {
                Log.e(LOG_FILE_PREFIX, "log line not written", e);
            }
        }
    }

    private void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(LOG_FILE_PREFIX, "log file not closed", e);
        }
        writer = null;
    }

    private File getLogFile() {
        return new File(directory, LOG_FILE_PREFIX + ".log");
    }
}
