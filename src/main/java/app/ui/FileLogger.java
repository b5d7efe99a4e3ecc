/*
 * Writes app log lines to a rotating pair of text files in the cache logs directory through
 * java.util.logging's FileHandler. The static level methods post each record to the main handler.
 * There the singleton is created on first use, opens its handler and publishes the record. Its
 * formatter writes a timestamp, a one-letter level code, "tag: message" and any stack trace. If
 * the handler cannot be opened, records are dropped without error. Warning and error calls also
 * add to a shared counter.
 */
package app.ui;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class FileLogger {
    private FileHandler fileHandler = null;
    private Logger logger = null;

    private static FileLogger instance;
    /**
     * Counts warning and error calls. exception() adds one itself and then error() adds another,
     * so each exception counts twice.
     */
    private static volatile int logCount;

    /**
     * Builds <cacheDir>/logs/app_log.txt and creates the directory if needed. It returns null if
     * anything throws, which leaves the logger without a file handler.
     */
    private static String logFilePath() {
        try {
            android.content.Context application = ApplicationCustom.getAppContext();
            File dir = application.getCacheDir();
            dir = new File(dir, "logs");
            dir.mkdirs();

            return String.format("%s%s%s%s", dir.getAbsolutePath(), File.separator, "app_log", ".txt");
        } catch (Exception exception) {
        }

        return null;
    }

    /**
     * Returns the absolute paths of plain files whose names start with app_log, skipping the
     * FileHandler lock file that ends in .lck. It returns null, not an empty list, when the
     * directory is missing or nothing matches, so callers must check for null.
     */
    public static ArrayList<String> listLogFiles() {
        ArrayList<String> result = null;

        try {
            android.content.Context application = ApplicationCustom.getAppContext();
            File dir = application.getCacheDir();
            if (dir != null) {
                dir = new File(dir, "logs");
                if (dir.exists()) {
                    final File[] files = dir.listFiles();
                    for (final File file : files) {
                        if (!file.isDirectory()) {
                            String fileName = file.getName();
                            if (fileName != null && fileName.startsWith("app_log") &&
                                    !fileName.endsWith(".lck")) {
                                if (result == null) {
                                    result = new ArrayList<>();
                                }
                                result.add(file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            AppLog.logException(exception);
        }

        return result;
    }

    /**
     * Created lazily without locking. Within this class it is reached only from runnables posted
     * to the main handler, so creation and the handler open happen on that handler's thread.
     */
    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
            instance.openFileHandler();
        }
        return instance;
    }

    /**
     * Maps the levels used here to single letters: FINE→V, CONFIG→D, INFO→I, WARNING→W, SEVERE→E.
     * Any other level prints its own name, for example FINEST prints "FINEST", and a null level
     * prints UN.
     */
    public static String levelCode(Level level) {
        String result = "UN";
        if (level != null) {
            int levelValue = level.intValue();
            if (levelValue == Level.FINE.intValue()) {
                result = "V";
            } else if (levelValue == Level.CONFIG.intValue()) {
                result = "D";
            } else if (levelValue == Level.INFO.intValue()) {
                result = "I";
            } else if (levelValue == Level.WARNING.intValue()) {
                result = "W";
            } else if (levelValue == Level.SEVERE.intValue()) {
                result = "E";
            } else {
                result = level.toString();
            }
        }
        return result;
    }

    private FileLogger() {
    }

    /**
     * Opens a handler limited to 2 MiB per file across two files, so rotation keeps about 4 MiB in
     * total. Any failure leaves fileHandler null, and the posted log tasks then return without
     * writing.
     */
    private void openFileHandler() {
        try {
            String logFilePath = logFilePath();
            if (logFilePath != null) {
                // 2 * 1024 * 1024 = 2,097,152 bytes per file.
                int logFileSz = 2 * 1024 * 1024;
                try {
                    // With a count of 2 and no %g in the pattern, FileHandler adds generation
                    // suffixes, giving app_log.txt.0 and app_log.txt.1 plus app_log.txt.lck.
                    // Because append is true, earlier content survives a restart.
                    this.fileHandler = new FileHandler(logFilePath, logFileSz, 2, true);
                    this.fileHandler.setFormatter(new Formatter() {
                        @Override
                        public String format(LogRecord record) {
                            // Returns an empty string for a null record or a formatting failure,
                            // so a bad record writes nothing instead of making publish fail.
                            String result = "";
                            if (record != null) {
                                try {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(TextUtils2.formatDateTimeWithZone(record.getMillis()));
                                    stringBuilder.append(" " + levelCode(record.getLevel()) + "/");
                                    // The message already has the form "tag: message", so a line
                                    // reads like "<timestamp> I/NIR: send
                                    // RM_CONNECTIVITY_CHANGED".
                                    stringBuilder.append(this.formatMessage(record));
                                    Throwable throwable = record.getThrown();
                                    if (throwable != null) {
                                        stringBuilder.append(TextUtils2.lineSeparator());
                                        stringBuilder.append(AppLog.stackTraceOf(throwable));
                                    }
                                    stringBuilder.append(TextUtils2.lineSeparator());
                                    result = stringBuilder.toString();
                                } catch (Exception exception) {
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception exception) {
                    this.logger = null;
                    this.fileHandler = null;
                }
            }
        } catch (Exception exception) {
            this.logger = null;
            this.fileHandler = null;
        }
    }

    public static void debug(final String tag, final String message) {
        logAsync(Level.CONFIG, tag, message);
    }

    public static void error(final String tag, final String message) {
        logCount++;
        logAsync(Level.SEVERE, tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        logCount++;
        logAsyncThrown(Level.SEVERE, tag, message, throwable);
    }

    /**
     * Logs the full stack-trace text as an error under the tag EXCEPT. Any failure while building
     * the trace is ignored.
     */
    public static void exception(Throwable exception) {
        try {
            final String exceptionStack = AppLog.stackTraceOf(exception);
            logCount++;
            error("EXCEPT", exceptionStack);
        } catch (Exception exception2) {
        }
    }

    public static void info(final String tag, final String message) {
        logAsync(Level.INFO, tag, message);
    }

    public static void verbose(final String tag, final String message) {
        logAsync(Level.FINE, tag, message);
    }

    public static void warning(final String tag, final String message) {
        logCount++;
        logAsync(Level.WARNING, tag, message);
    }

    public static void warning(final String tag, final String message, final Throwable throwable) {
        logCount++;
        logAsyncThrown(Level.WARNING, tag, message, throwable);
    }

    /**
     * Formats and writes on the main handler's thread, not the caller's, so all file writes happen
     * one after another on that thread. If MainHandler has no handler, the message is discarded. A
     * null tag becomes "(NULL)" and a null message becomes "(empty)".
     */
    private static void logAsync(final Level level, final String tag, final String message) {
        Handler handler = MainHandler.getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileLogger fileLogger = app.ui.FileLogger.getInstance();
                        // After a failed open this drops the record. The singleton is never
                        // re-created, so opening the file is not retried.
                        if (fileLogger != null && fileLogger.fileHandler == null) {
                            return;
                        }
                        LogRecord logRecord = new LogRecord(level, String.format("%s: %s",
                                TextUtils2.defaultIfNull(tag, "(NULL)"),
                                TextUtils2.defaultIfNull(message, "(empty)")));
                        fileLogger.fileHandler.publish(logRecord);
                    } catch (Exception exception) {
                    }
                }
            });
        }
    }

    /**
     * Works like logAsync but attaches the throwable, so the formatter adds its stack trace after
     * the message line.
     */
    private static void logAsyncThrown(final Level level, final String tag, final String message, final Throwable throwable) {
        Handler handler = MainHandler.getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileLogger fileLogger = app.ui.FileLogger.getInstance();
                        if (fileLogger != null && fileLogger.fileHandler == null) {
                            return;
                        }
                        LogRecord logRecord = new LogRecord(level, String.format("%s: %s",
                                TextUtils2.defaultIfNull(tag, "(NULL)"),
                                TextUtils2.defaultIfNull(message, "(empty)")));
                        logRecord.setThrown(throwable);
                        fileLogger.fileHandler.publish(logRecord);
                    } catch (Exception exception) {
                    }
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
