/*
 * Sends the app's log calls to android.util.Log and, when SessionManager.isEnabled() returns true,
 * also to FileLogger. It keeps small text logs under the cache's logs folder through a map of
 * java.util.logging FileHandlers: appendToLogFile fills them from the main Handler, and rotate
 * closes them and renames their files. It also writes crash and report dumps that join
 * buildLogReport's environment text with the output of logcat -d, and creates marker and data
 * files in the cache. prepareLogToSend moves logs aside so the send paths can pick them up, and
 * the actual sending is handed to ReportSender.ReportTask. The info, verbose and debug entry
 * points pass false to their *If variants, so only callers that pass true get output; the error
 * and warning calls always log.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import app.contacts.FontSettingsPanel;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;

import static app.text.TextUtils2.defaultIfNull;

/**
 * All members are static; the only shared state is the handler map, the rotating flag and
 * logCounter.
 */
public class AppLog {
    /**
     * Maps a file name (not a full path) to its open FileHandler. getFileHandler, getLogSize and
     * rotate all lock on this map object itself. An entry is added on a file's first write and
     * removed only when rotate clears the map.
     */
    private static HashMap<String, FileHandler> fileHandlers = new HashMap<>();

    /**
     * Logs at error level under the tag HEADERS in every case. For a null connection the text
     * after = is empty.
     */
    public static void logResponseHeaders(HttpURLConnection conn) {
        String strHeaders = "";
        if(conn != null) {
            try {
                // If getHeaderFields or getResponseMessage throws (getResponseMessage can throw
                // IOException), the whole concatenation is dropped and strHeaders stays empty, so
                // the log line is still written.
                strHeaders = conn.getHeaderFields().toString() + " response message=" + defaultIfNull(conn.getResponseMessage(), "");
            } catch (Exception e) {
            }
        }
        logError("HEADERS", "wrong response headers=" + strHeaders);
    }

    /**
     * Passes verbose=false, so logInfoIf returns at its guard and nothing is printed or written.
     * Callers that need output call logInfoIf(tag, message, true). logVerbose and logDebug behave
     * the same way.
     */
    public static void logInfo(String tag, String message) {
        logInfoIf(tag, message, false);
    }

    public static void logInfoIf(String tag, String message, boolean verbose) {
        if(!verbose) {
            return;
        }
        // A null tag becomes (NULL) and a null message becomes (empty), so Log.i never gets a
        // null. The verbose, debug, error and warning methods apply the same substitution.
        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
        Log.i(s1, s2);

        // The file copy is made only while SessionManager.isEnabled() is true; the logcat line
        // above is written either way.
        if(SessionManager.isEnabled()) {
            FileLogger.info(s1, s2);
        }
    }

    /**
     * Appends to cache/logs/service_log.txt through appendToLogFile. The write happens later on
     * the main Handler's thread, not before this method returns.
     */
    public static void logService(String message){
        appendToLogFile(message, "service_log.txt", true);
    }

    public static void logEmpty(String message){
        // nothing
    }

    public static void logVerbose(String tag, String message) {
        logVerboseIf(tag, message, false);
    }

    public static void logVerboseIf(String tag, String message, boolean verbose) {
        if(!verbose) {
            return;
        }

        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
        Log.v(s1, s2);

        if(SessionManager.isEnabled()) {
            FileLogger.verbose(s1, s2);
        }
    }

    public static void logDebug(String tag, String message) {
        logDebugIf(tag, message, false);
    }

    public static void logDebugIf(String tag, String message, boolean verbose) {
        if(!verbose) {
            return;
        }

        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
        Log.d(s1, s2);

        if(SessionManager.isEnabled()) {
            FileLogger.debug(s1, s2);
        }
    }

    /**
     * Unlike the info, verbose and debug paths, errors have no verbose gate and always reach
     * Log.e.
     */
    public static void logError(String tag, String message) {
        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
        Log.e(s1, s2);

        if(SessionManager.isEnabled()) {
            FileLogger.error(s1, s2);
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable t) {
        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
        Log.e(s1, s2, t);

        if(SessionManager.isEnabled()) {
            FileLogger.error(s1, s2, t);
        }
    }

    /**
     * A null throwable is ignored entirely. Otherwise the trace goes to System.err, which Android
     * routes to logcat, rather than through Log.e with a tag.
     */
    public static void logException(Throwable t) {
        if(t == null) {
            return;
        }
        t.printStackTrace();

        if(SessionManager.isEnabled()) {
            FileLogger.exception(t);
        }
    }

    /**
     * Always logged, like logError. The Throwable variant below passes t to both Log.w and
     * FileLogger.warning.
     */
    public static void logWarning(String tag, String message) {
    	String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
    	Log.w(s1, s2);

        if(SessionManager.isEnabled()) {
            FileLogger.warning(s1, s2);
        }
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable t) {
        String s1 = defaultIfNull(tag, "(NULL)");
        String s2 = defaultIfNull(message, "(empty)");
    	Log.w(s1, s2, t);

        if(SessionManager.isEnabled()) {
            FileLogger.warning(s1, s2, t);
        }
    }

    public static void logStub(String tag, String message) {
        // dummy
    }

    // short names used across the callers; each one is the matching log* method above

    public static void info(String tag, String message) {
        // Because this delegates to logInfo, this alias and log() below are silent too, and
        // debug() is silent through logDebug. warn and both error overloads always log.
        logInfo(tag, message);
    }

    public static void log(String tag, String message) {
        logInfo(tag, message);
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void warn(String tag, String message) {
        logWarning(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        logErrorWithThrowable(tag, message, t);
    }

    public static void error(Throwable t) {
        logException(t);
    }

    public static void exception(Throwable t) {
        logException(t);
    }

    /**
     * Запись сообщения в файл предупреждений warnings_log.txt
     * @param message сообщение для записи в файл логов
     */
    public static void writeWarningsLog(String message) {
        // Follows the same path as logService, into cache/logs/warnings_log.txt. prepareLogToSend
        // later moves this file to warnings_log_to_send.txt for sending.
        appendToLogFile(message, "warnings_log.txt", true);
    }

    /**
     * Send report in background without UI
     * @param topic message topic (brief)
     */
    public static void sendLogsAsync(String topic) {
        // The null activity and the -1 are passed straight to ReportSender.ReportTask. This call
        // differs from sendErrorReport only in the topic text and in passing 1 where
        // sendErrorReport passes 3.
        AppCompatActivity callerContext = null;
        new ReportSender.ReportTask(callerContext, topic, false, 1,
                -1,
                "Идет отправка отчета...").execute();
    }

    /**
     * Отправка отчета или снимка экрана в службу поддержки
     * @param caller вызывающий контекст
     * @param topic описание проблемы со стороны пользователя
     */
    public static void sendLogs(AppCompatActivity caller, String topic, String comment, boolean forceCaptureScreenshot, int reportType, Runnable beforeWork, Runnable afterWork, String serverHint) {
        // This parameter line goes through logInfo, so it produces no output.
        logInfo("SENDLOGS", String.format("activity=%s, ui=%s, r=%s,screen=%s", caller == null? "(null)" : caller.toString(), defaultIfNull(topic, "null"), defaultIfNull(comment, null), String.valueOf(forceCaptureScreenshot)));

        // The progress text names a screen shot when forceCaptureScreenshot is true and a report
        // otherwise; the same flag is also passed on to the task.
        String msg = String.format("Идет отправка %s...", forceCaptureScreenshot ? "снимка экрана" : "отчета");
        new ReportSender.ReportTask(caller, topic, forceCaptureScreenshot, 0, reportType, msg, beforeWork, afterWork, serverHint).execute();
    }

    public static void sendLogsToUi(AppCompatActivity caller, String topic, String comment, int reportType) {
        // The call chain runs as follows: sendLogsToUi adds null callbacks, sendLogsWithCallbacks
        // adds forceCaptureScreenshot=false and a null server hint, and sendLogs then starts the
        // task.
        sendLogsWithCallbacks(caller, topic, comment, reportType, null, null);
    }

    public static void sendLogsWithCallbacks(AppCompatActivity caller, String topic, String comment, int reportType, Runnable beforeWork, Runnable afterWork) {
        sendLogs(caller, topic, comment, false, reportType, beforeWork, afterWork, null);
    }

    public static void sendLogsSimple(AppCompatActivity caller, String topic, String comment) {
        // Same as sendLogsWithCallbacks, with reportType fixed at 1 and no callbacks.
        sendLogs(caller, topic, comment, false, 1, null, null, null);
    }

    public static void sendLogsFull(AppCompatActivity caller, String topic, String comment, boolean forceCaptureScreenshot, int reportType, Runnable beforeWork, Runnable afterWork, String serverHint) {
        // Passes every argument to sendLogs unchanged.
        sendLogs(caller, topic, comment, forceCaptureScreenshot, reportType, beforeWork, afterWork, serverHint);
    }

    public static void sendErrorReport(String msg) {
        AppCompatActivity callerContext = null;
        // msg is used as the task's topic; see sendLogsAsync for how the other arguments differ.
        new ReportSender.ReportTask(callerContext, msg, false, 3,
                -1,
                "Идет отправка отчета...").execute();
    }


    /**
     * Сохранение лога падения в папке crash кэша приложения, включая вывод logcat.
     * @param subj заметки перед сведениями об окружении
     */
	public static void writeCrashLog(Context context, final String subj) {
        // Each call writes one new file under cache/crash named crash_log_<UTC
        // yyyy_MM_dd_HH_mm>_<id>.txt, where id comes from nextLogId. With logCounter at 4 the name
        // ends in _5.txt, so two crashes in the same minute get different files. A null cache dir
        // returns without writing, and any IOException is swallowed.
        try {
            File logsDir;
            File dir = context.getCacheDir();
            if (dir == null) {
                return;
            }
            logsDir = new File(dir, "crash");
            logsDir.mkdirs();
            String dateStr = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateStr = dateFormat.format(new Date());
            File tempFile = new File(logsDir, String.format("crash_log_%s_%d.txt", dateStr, nextLogId()));
            FileOutputStream f = new FileOutputStream(tempFile);
            // The report text is built before logcat is read but written after the logcat output.
            // The file therefore holds the logcat dump first and the full environment report
            // (forceFull=true, with subj as its first line) at the end.
            String infoStr = buildLogReport(context, subj, true);
            // logcat -d dumps the current buffer and exits, so the read loop ends at end of
            // stream. The threadtime format adds date, time, pid and tid to each line. Data is
            // copied in 512-byte chunks.
            InputStream dumpCollector = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime", "-d"}).getInputStream();
            byte[] bytes = new byte[512];
            int read;
            while ((read = dumpCollector.read(bytes)) > -1) {
                f.write(bytes, 0, read);
            }
            f.write(infoStr.getBytes());
            f.close();
        } catch (IOException e) {
            // ignore
        }
	}

    /**
     * Overwrites cache/data/data.txt with data in the platform default charset (UTF-8 on Android).
     * Null or empty data leaves any existing file as it is. getDataFilePath returns this same path
     * while the file exists. Failures, including a null cache dir, go to logException.
     */
    public static void saveDataFile(String data) {
        if(data != null && data.length() > 0) {
            try {
                File dir = ApplicationCustom.getAppContext().getCacheDir();
                if (dir == null) {
                    throw new IOException("Cache directory inaccessible");
                }
                File logsDir = new File(dir, "data");
                logsDir.mkdirs();

                File tempFile = new File(logsDir, "data.txt");
                PrintWriter writer = new PrintWriter(tempFile);
                writer.print("");
                writer.close();
                FileOutputStream f = new FileOutputStream(tempFile);
                f.write(data.getBytes());
                f.close();

            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Creates an empty marker file <name>.config in the cache root if it is not already there;
     * collectConfigNames later lists these names. A null or blank name, or a null cache dir, does
     * nothing. A second call with the same name leaves the file unchanged.
     */
    public static void createConfigFile(Context context, String name) {
        try {
            if(name == null || name.trim().length() == 0) return;
            File dir = context.getCacheDir();
            if(dir == null) return;
            File tempFile = new File(dir,  String.format("%s.config", name));
            if(!tempFile.exists()) {
                tempFile.createNewFile();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * With allowAppend=false the message is dropped. Otherwise the write is posted to
     * MainHandler's Handler, so writes run one at a time on that thread in the order posted. If
     * getHandler returns null the message is dropped. Empty messages and file names are checked
     * inside the posted task, not here.
     */
    public static void appendToLogFile(final String message, final String fileName, boolean allowAppend) {
        if(!allowAppend) {
            return;
        }

        Handler h = MainHandler.getHandler();
        if(h != null) {
            h.post(new Runnable(){
                public void run(){
                    if (message != null && message.length() > 0 && fileName != null && fileName.length() > 0) {
                        try {
                            FileHandler fileHandler = getFileHandler(fileName);
                            if (fileHandler != null) {
                                // Records are logged at Level.FINEST, so each line in these files
                                // reads <time> FINEST: <message> through the formatter set in
                                // getFileHandler.
                                LogRecord r = new LogRecord(Level.FINEST, message);
                                fileHandler.publish(r);
                            }
                        } catch (Throwable ex) {
                            AppLog.logException(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Вывод строки в стандартный вывод
     * @param str выводимая строка
     */
	public static void printToConsole(String str) {
		// Output goes to System.out, which Android sends to logcat, not to any log file.
		System.out.println(str);
	}

    /**
     * Вывод сведений о версии в приложении
     * @return сведения о версии
     */
    public static String getVersionString() {
        // Joins SectionSeeder.buildUniqueHost() with the same fixed version text used in
        // buildLogReport, giving for example <host> v=1.11.77.2.
        return String.format("%s v=%s", SectionSeeder.buildUniqueHost(), "1.11.77.2");
    }

    /**
     * Shared counter behind nextLogId, which writeCrashLog uses for its file names.
     */
    public static volatile long logCounter = 0L;

    /**
     * Pre-increment returns the updated value, so with the counter at 0 the first id handed out is
     * 1.
     */
    public static long nextLogId(){return ++logCounter;}

    /**
     * The logCounter parameter shadows the field and is used as given; the field is not changed.
     * name is joined to the date with no separator, so buildZipName("logs_", 3) gives logs_<UTC
     * yyyy_MM_dd_HH_mm>_3.zip.
     */
    public static String buildZipName(String name, long logCounter) {
        String dateStr = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateStr = dateFormat.format(new Date());
        String fileName = String.format("%s%s_%d.zip", name, dateStr, logCounter);
        return fileName;
    }

    /**
     * Получение списка файлов минидампов из папки crash кэша приложения
     * @return список имен файлов минидампов
     */
	public static ArrayList<String> listCrashLogFiles() {
		// Returns the absolute paths of the plain files in cache/crash, such as those
		// writeCrashLog creates. Subfolders are skipped. A null cache dir or a missing crash
		// folder gives an empty list.
		Context context = ApplicationCustom.getAppContext();
		ArrayList<String> dumps = new ArrayList<String>();
		File dir = context.getCacheDir();
		if(dir == null) {
			return dumps;
		}
		File logsDir;
		logsDir = new File(dir, "crash");
		if(logsDir.exists()) {
			File[] files = logsDir.listFiles();
			for(File f: files) {
				if(!f.isDirectory()) {
					String filePath = f.getAbsolutePath();					
					dumps.add(filePath);
				}
			}
		}
		return dumps;
	}
	

	/**
	 * Returns the data.txt path that saveDataFile writes, or null when the cache dir is null, the
	 * file does not exist or an exception occurs.
	 */
	public static String getDataFilePath(){
		try {
			File dir = ApplicationCustom.getAppContext().getCacheDir();
			if (dir == null) {
				return null;
			}
			String rootDir = dir.getAbsolutePath();
			if (rootDir.length() > 0) {
				String filePathdest = String.format("%s%s%s%s%s", rootDir, File.separator, "data", File.separator, "data.txt");
				File dstFile = new File(filePathdest);
				if (dstFile.exists()) {
					return filePathdest;
				}
			}
			return null;
		}catch (Exception e){
			AppLog.logException(e);
			return null;
		}
	}

    /**
     * Uses android.util.Log.getStackTraceString, which returns an empty string for a null
     * throwable. The file formatter calls it for records that carry a Throwable.
     */
    public static String stackTraceOf(Throwable thr) {
        return android.util.Log.getStackTraceString(thr);
	}

    /**
     * Возвращает (и при необходимости создает) файловый обработчик лога для указанного имени файла
     */
    public static FileHandler getFileHandler(String fileName) {
        // Returns the cached handler, or creates one on first use. Null means the name is empty,
        // no path could be built or creation failed. A failed creation is not cached, so the next
        // call tries again.
        if (TextUtils2.isEmpty(fileName)) {
            return null;
        }
        HashMap<String, FileHandler> handlers = fileHandlers;
        if (handlers != null) {
            // Lookup and insertion happen under the map's lock, so two threads asking for the same
            // name at once get one shared handler rather than two writers on the same file.
            synchronized (handlers) {
                FileHandler fileHandler = fileHandlers.get(fileName);
                if (fileHandler == null) {
                    try {
                        String filePath = getLogFilePath(fileName);
                        if (TextUtils2.isEmpty(filePath)) {
                            return null;
                        }
                        // The arguments are the path used as a java.util.logging pattern, a limit
                        // of 1048576 bytes (1 MiB), one file generation and append=true, so
                        // existing content survives app restarts. With a single generation,
                        // reaching the limit makes the handler start the same file over. While
                        // open, the handler also holds a .lck lock file beside the log.
                        fileHandler = new FileHandler(filePath, 1048576, 1, true);
                        fileHandler.setFormatter(new Formatter() {
                            @Override
                            public String format(LogRecord record) {
                                // A null record, or any exception while formatting, yields an
                                // empty string, so a bad record writes nothing instead of throwing
                                // out of publish.
                                if (record != null) {
                                    try {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(TextUtils2.formatTime(record.getMillis()));
                                        // Each entry is <formatted time> <LEVEL>: <message>. When
                                        // the record carries a Throwable, a line break and its
                                        // stack trace follow. Every entry ends with a line
                                        // separator.
                                        sb.append(" " + record.getLevel() + ": ");
                                        sb.append(formatMessage(record));
                                        Throwable thrown = record.getThrown();
                                        if (thrown != null) {
                                            sb.append(TextUtils2.lineSeparator());
                                            sb.append(stackTraceOf(thrown));
                                        }
                                        return sb.append(TextUtils2.lineSeparator()).toString();
                                    } catch (Exception e) {
                                        return "";
                                    }
                                }
                                return "";
                            }
                        });
                        fileHandlers.put(fileName, fileHandler);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                return fileHandler;
            }
        }
        return null;
    }

    /**
     * Builds <cache>/logs/<fileName> and creates the logs folder as a side effect, but does not
     * create the file itself. Returns null for an empty name or when building the path throws.
     */
    public static String getLogFilePath(String fileName) {
        if (TextUtils2.isEmpty(fileName)) {
            return null;
        }
        try {
            File dir = ApplicationCustom.getAppContext().getCacheDir();
            File logsDir = new File(dir, "logs");
            logsDir.mkdirs();
            return String.format("%s%s%s", logsDir.getAbsolutePath(), File.separator, fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set only inside rotate while it holds the map lock, and cleared in rotate's finally block.
     * It is volatile so isRotating can read it without taking the lock.
     */
    private static volatile boolean rotating = false;

    /**
     * Whether the log files are being rotated right now
     */
    public static boolean isRotating() {
        return rotating;
    }

    /**
     * Total size in bytes of the log files opened through getFileHandler()
     */
    public static long getLogSize() {
        // Sums the lengths of the files currently in fileHandlers; .old files are never counted.
        // Right after rotate clears the map this returns 0 until the next write opens a file
        // again.
        long size = 0;
        synchronized (fileHandlers) {
            for (String fileName : fileHandlers.keySet()) {
                size += SessionManager.getFileLength(getLogFilePath(fileName));
            }
        }
        return size;
    }

    /**
     * Rotates the log files: each open file is closed and renamed to "name.old" (replacing the
     * previous .old one); the next write opens a fresh file.
     * @param reason why the rotation was started, written to the log
     */
    public static void rotate(String reason) {
        synchronized (fileHandlers) {
            // Other threads already wait on the map lock, so this flag matters for a nested call
            // on the same thread (Java monitors are re-entrant). Such a call returns at once
            // instead of closing handlers in the middle of the loop.
            if (rotating) {
                return;
            }
            rotating = true;
            try {
                // Example for warnings_log.txt: the handler is closed, logs/warnings_log.txt.old
                // is deleted if present, and warnings_log.txt is renamed to warnings_log.txt.old.
                // A failure on one file is logged and the loop goes on with the rest.
                for (String fileName : fileHandlers.keySet()) {
                    try {
                        fileHandlers.get(fileName).close();
                        String filePath = getLogFilePath(fileName);
                        if (filePath != null) {
                            File oldFile = new File(filePath + ".old");
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                            new File(filePath).renameTo(oldFile);
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                }
                // Clearing the map makes the next getFileHandler call create a fresh handler,
                // which opens a new file at the original path.
                fileHandlers.clear();
            } finally {
                rotating = false;
            }
        }
        // Reported through logInfo, so nothing is output for it. It runs after the lock is
        // released.
        logInfo("LOGROTATE", "logs rotated " + defaultIfNull(reason, ""));
    }

	/**
	 * Вывод отладочной информации в лог<br>
	 * Сведения об окружении<br>
	 *
	 * @param notes заметки перед сведениями об окружении, системные заметки при падении приложения
	 * @param forceFull полный отчет для лога падения
	 * @return текст отчета
	 */
	public static String buildLogReport(Context context, String notes, boolean forceFull) {
        // forceFull=true builds the crash report, which starts with notes and is returned without
        // being logged. new StringBuilder(notes) throws NullPointerException for null notes, so
        // callers of the full form pass text. forceFull=false ignores notes and also passes most
        // lines to logInfo, which discards them.
        if(forceFull) {
            StringBuilder s = new StringBuilder(notes);
            s.append("\r\n");
            String message = String.format("current user = %s", String.valueOf(NetClient.getSessionRvsId()));
            s.append(message);
            s.append("\r\n");

            message = "App version:\n" + String.valueOf(SessionManager.getProtocolVersion());
            s.append(message);
            s.append("\r\n");

            message = String.format("App version name:\n%s", "1.11.77.2");
            s.append(message);
            s.append("\r\n");

            s.append("androidx:\n");
            s.append(String.valueOf(true));
            s.append("\r\n");

            message = String.format("Device fingerprint:\n%s", Build.FINGERPRINT);
            s.append(message);
            s.append("\r\n");

            s.append("Time zone:\n");
            s.append(getTimeZoneInfo());
            s.append("\r\n");

            String message2 = Build.VERSION.RELEASE; //API_LEVEL
            message = String.format("Android SDK: %d (%s)\r\n", Build.VERSION.SDK_INT, message2);
            s.append(message);

            String area = SectionSeeder.getSiteSlug();
            message = String.format("area: %s\r\n", area);
            s.append(message);

            message = String.format("version=%s\r\n", SectionSeeder.buildUniqueHost());
            s.append(message);

            String actSize = DisplayUtils.describeDisplaySize();
            message = String.format("%s %s\r\n", actSize, DisplayUtils.getScreenSizeName());
            s.append(message);

            message = String.format("largeScreen=%s\r\n", String.valueOf(SessionManager.isLargeScreen()));
            s.append(message);

            message = String.format("UserAuthFailedByServer -> %s", String.valueOf(SessionManager.isUserAuthFailed()));
            s.append(message);

            message = String.format("installed from -> %s", defaultIfNull(SessionManager.getInstallerPackage(context), "(null)"));
            s.append(message);

            // The cache dir line is built here but appended last, after the database and element
            // state dumps.
            File cacheDir = CacheManager.getCacheDir();
            message = "cache dir =";
            if (cacheDir != null) {
                message = String.format("%s \"%s\"", message, cacheDir.getAbsolutePath());
            }

            s.append(DatabaseHelper.dumpState());
            s.append("\r\n");
            s.append(ElementFactory.describeState());
            s.append("\r\n");
            s.append(message);
            s.append("\r\n");

            return s.toString();
        } else {
            String message;
            StringBuilder s = new StringBuilder();
            message = "current user = " + String.valueOf(NetClient.getSessionRvsId());
            // The short report starts with a line break, unlike the full one.
            s.append("\r\n");
            s.append(message);
            s.append("\r\n");
            AppLog.logInfo("AppInfo", message);

            String versionMessage = String.format("App version:\n%d", SessionManager.getProtocolVersion());
            String message3 = String.format("App version name:\n%s", "1.11.77.2");
            message = String.format("Device fingerprint:\n%s", Build.FINGERPRINT);

            s.append(versionMessage);
            s.append("\r\n");
            s.append(message3);
            s.append("\r\n");

            s.append("androidx:\n");
            s.append(String.valueOf(true));
            s.append("\r\n");
            s.append(message);
            s.append("\r\n");

            s.append("Time zone:\n");
            s.append(getTimeZoneInfo());
            s.append("\r\n");

            AppLog.logInfo("AppInfo", versionMessage);
            AppLog.logInfo("AppInfo", message);


            message = FontSettingsPanel.describeSizes();
            s.append(message);
            AppLog.logInfo("AppInfo", message);

            // Density values are optional: if reading the display metrics throws, the dp/sp line
            // is left out.
            try {
                DisplayMetrics metr = context.getResources().getDisplayMetrics();
                message = String.format("dp=%s sp=%s \r\n", String.valueOf(metr.density), String.valueOf(metr.scaledDensity));
                s.append(message);
                AppLog.logInfo("AppInfo", message);
            } catch (Exception e) {
                // nothing
            }

            message = String.format("client is online = %s", String.valueOf(NetClient.isOnline()));
            s.append(message);
            s.append("\r\n");
            AppLog.logInfo("AppInfo", message);

            message = String.format("last connected server=\"%s\"", NetClient.serverAddress);
            s.append(message);
            s.append("\r\n");
            s.append(NetClient.sessionInfo);
            s.append("\r\n");
            AppLog.logInfo("AppInfo", message);
            AppLog.logInfo("AppInfo", NetClient.sessionInfo);

            // From here down to the installer line, the area, version, display size, largeScreen,
            // auth-failure and installer values go only to logInfo and are not appended to s. The
            // returned short text therefore omits them, while the full report includes them.
            String area = SectionSeeder.getSiteSlug();
            message = String.format("area:%s", area);
            AppLog.logInfo("AppInfo", message);

            message = String.format("version=%s\r\n", SectionSeeder.buildUniqueHost());
            AppLog.logInfo("AppInfo", message);

            String message2 = Build.VERSION.RELEASE;
            message2 = String.format("Android SDK: %d (%s)", Build.VERSION.SDK_INT, message2);
            s.append(message2);
            s.append("\r\n");
            AppLog.logInfo("AppInfo", message2);

            String actSize = DisplayUtils.describeDisplaySize();
            message = String.format("%s %s", actSize, DisplayUtils.getScreenSizeName());
            AppLog.logInfo("AppInfo", message);

            message = String.format("largeScreen=%s", String.valueOf(SessionManager.isLargeScreen()));
            AppLog.logInfo("AppInfo", message);

            message = String.format("UserAuthFailedByServer -> %s", String.valueOf(SessionManager.isUserAuthFailed()));
            AppLog.logInfo("AppInfo", message);

            message = String.format("installed from -> %s", defaultIfNull(SessionManager.getInstallerPackage(context), "(null)"));
            AppLog.logInfo("AppInfo", message);


            File cacheDir = CacheManager.getCacheDir();
            String cacheDirMessage = "cache dir =";
            if (cacheDir != null) {
                cacheDirMessage = String.format("%s \"%s\"", cacheDirMessage, cacheDir.getAbsolutePath());
            }


            // memory_download appears only when CacheManager.getCacheDir() is non-null;
            // memory_install is always appended.
            if (cacheDir != null) {
                long downloadSize = SessionManager.getFileSizeMb(cacheDir);
                message = String.format("memory_download=%d", downloadSize);
                s.append(message);
                s.append("\r\n");
            }
            long n = SessionManager.dataFreeMb();

            message = String.format("memory_install=%d", n);
            s.append(message);
            s.append("\r\n");
            message = DatabaseHelper.dumpState();

            String s2 = ElementFactory.describeState();
            s.append(message);
            s.append("\r\n");
            s.append(s2);
            s.append("\r\n");
            s.append(cacheDirMessage);
            s.append("\r\n");
            // The short report ends with the saved layout name and MessageTextFormatter's
            // wrong-elements text, neither of which the full form includes.
            s.append("NotifLay:");
            s.append("\r\n");
            s.append(UiHelper.getSavedLayoutName());
            s.append("\r\n");
            s.append("WrongElemsInfo:");
            s.append(MessageTextFormatter.getWrongElementsInfo());
            s.append("\r\n");

            AppLog.logInfo("AppInfo", message);
            AppLog.logInfo("AppInfo", s2);
            AppLog.logInfo("AppInfo", cacheDirMessage);

            return s.toString();
        }
	}

    /**
     * Writes cache/logs/bim_log_<UTC yyyy_MM_dd_HH_mm>_<requestCounter>.txt holding the short
     * report, then requestBody if non-empty, then the logcat dump, and returns its absolute path.
     * Any IOException, including a null cache dir, is logged at error level and returns an empty
     * string, not null.
     */
    public static String prepareAppLogs(AppCompatActivity caller, long requestCounter, String requestBody) {
        Context context = ApplicationCustom.getAppContext();
        File dir;
        try {
            dir = context.getCacheDir();
            if (dir == null) {
                throw new IOException("Cache directory inaccessible");
            }
            File logsDir = new File(dir, "logs");
            logsDir.mkdirs();

            String dateStr = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateStr = dateFormat.format(new Date());
            File tempFile = new File(logsDir, String.format("bim_log_%s_%d.txt", dateStr, requestCounter));
            FileOutputStream f = new FileOutputStream(tempFile);
            String appInfo = buildLogReport(context, null, false);
            f.write(appInfo.getBytes());
            if(!TextUtils2.isEmpty(requestBody)) {
                f.write(requestBody.getBytes());
            }
            InputStream dumpCollector = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime", "-d"}).getInputStream();
            byte[] bytes = new byte[512];
            int read;
            while ((read = dumpCollector.read(bytes)) > -1) {
                f.write(bytes, 0, read);
            }
            f.close();
            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            AppLog.logErrorWithThrowable("error", "Error preparing app's logs", e);
            return "";
        }
    }
	

    /**
     * True only when <cache>/logs/<filename> exists. Null or empty names, a null cache dir and
     * exceptions all give false.
     */
    public static boolean logFileExists(String filename) {
        try {
            if(filename == null || filename.length() == 0) {
                return false;
            }

            File dir = ApplicationCustom.getAppContext().getCacheDir();
            if (dir == null) {
                return false;
            }
            String rootDir = dir.getAbsolutePath();
            if (rootDir.length() > 0) {
                String srcPath = String.format("%s%s%s%s%s", rootDir, File.separator, "logs", File.separator, filename);
                File srcFile = new File(srcPath);
                return srcFile.exists();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * If logs/<warningsLogToSendName> already exists, its path is returned and the source keeps
     * growing, so a batch not yet sent is handed out again. Otherwise the source is renamed to
     * that name. With only warnings_log.txt present, the first call renames it and returns
     * .../logs/warnings_log_to_send.txt, and later calls return that path while the file exists.
     * Empty names, no cache dir, a missing source or a failed rename give null.
     */
    public static String prepareLogToSend(String warningsLogName, String warningsLogToSendName) {
        try {
            if(warningsLogName == null || warningsLogName.length() == 0 || warningsLogToSendName == null || warningsLogToSendName.length() == 0) {
                return null;
            }

            File dir = ApplicationCustom.getAppContext().getCacheDir();
            if (dir == null) {
                return null;
            }
            String rootDir = dir.getAbsolutePath();
            if (rootDir.length() > 0) {
                String srcPath = String.format("%s%s%s%s%s", rootDir, File.separator, "logs", File.separator, warningsLogName);
                String filePathdest = String.format("%s%s%s%s%s", rootDir, File.separator, "logs", File.separator, warningsLogToSendName);
                File dstFile = new File(filePathdest);
                if (dstFile.exists()) {
                    return filePathdest;
                }
                File srcFile = new File(srcPath);
                if (srcFile.exists()) {
                    dstFile.createNewFile();
                    if (srcFile.setWritable(true) && srcFile.renameTo(dstFile)) {
                        return filePathdest;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Checks only the to-send file, so entries still in warnings_log.txt do not count until
     * prepareLogToSend has moved them.
     */
    public static boolean hasWarningsToSend() {
        return logFileExists("warnings_log_to_send.txt");
    }

    /**
     * A result looks like <display name>;id=<zone id>;offset=10800000. The raw offset is in
     * milliseconds (10800000 ms is three hours) and ignores daylight saving. Any exception leaves
     * the value unknownTZ.
     */
    public static String getTimeZoneInfo() {
        String s = "unknownTZ";

        try {
            Calendar cal = Calendar.getInstance();
            if (cal != null) {
                TimeZone tz = cal.getTimeZone();
                if (tz != null) {
                    s = String.format("%s;id=%s;offset=%d", tz.getDisplayName(), tz.getID(), tz.getRawOffset());
                }
            }
        } catch (Exception e) {
            // nothing
        }

        return s;
    }

    /**
     * Uses the same move-aside step as getWarningsLogsToSend, here for token_refresh_log.txt. The
     * list holds at most one path and is empty when nothing is ready.
     */
    public static ArrayList<String> getTokenRefreshLogs() {
        ApplicationCustom.getAppContext();
        ArrayList<String> result = new ArrayList<>();
        String logsToSend = prepareLogToSend("token_refresh_log.txt", "token_refresh_log_to_send.txt");
        if (logsToSend != null && logsToSend.length() > 0) {
            result.add(logsToSend);
        }
        return result;
    }

    /**
     * Builds a space-separated list: cu=<id> when the session id is positive, then the name of
     * each *.config file in the cache root with the 7-character .config suffix removed. With id 42
     * and beta.config, the result is cu=42 beta with a trailing space. An empty result, including
     * one left by an exception, becomes unknown followed by a space.
     */
    public static String collectConfigNames() {
        StringBuilder sb = new StringBuilder();
        try {
            int user = NetClient.getSessionRvsId();
            if(user > 0) {
                sb.append("cu=").append(user).append(" ");
            }

            Context context = ApplicationCustom.getAppContext();
            File dir = context.getCacheDir();
            if(dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                for(File f: files) {
                    if(!f.isDirectory()) {
                        String filePath = f.getName();
                        if(filePath.endsWith(".config")) {
                            String configName = filePath.substring(0, filePath.length() - 7);
                            sb.append(configName).append(" ");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // nothing
        }
        if(sb.length() == 0) {
            return "unknown ";
        }
        return sb.toString();
    }

    /**
     * Returns the size of the active logs/warnings_log.txt only, not of warnings_log_to_send.txt.
     * The result is 0 when the cache dir is null, and whatever SessionManager.getFileLength
     * returns otherwise.
     */
    public static long getWarningsLogSize() {
        long logSize = 0;
        try {
            File dir = ApplicationCustom.getAppContext().getCacheDir();
            if (dir == null) {
                return 0;
            }
            String rootDir = dir.getAbsolutePath();
            if (rootDir.length() > 0) {
                String filePath = String.format("%s%s%s%s%s", rootDir, File.separator, "logs", File.separator, "warnings_log.txt");
                logSize = SessionManager.getFileLength(filePath);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return logSize;
    }

    /**
     * Returns at most one path, the to-send copy of warnings_log.txt made by prepareLogToSend;
     * otherwise the list is empty.
     */
    public static ArrayList<String> getWarningsLogsToSend() {
        ApplicationCustom.getAppContext();

        ArrayList<String> result = new ArrayList<String>();
        //Получение списка файлов для отправки
        String logsToSend = prepareLogToSend("warnings_log.txt", "warnings_log_to_send.txt");
        if (logsToSend != null && logsToSend.length() > 0) {
            result.add(logsToSend);//add file path to list
        }
        return result;
    }

}
