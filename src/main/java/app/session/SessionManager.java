/*
 * Holds the app-wide session state and a set of static helpers around the network client. These
 * cover start-up, preference migration, log file choice and rotation, auth token building, counter
 * pings, file and storage queries, and URL template expansion. A single lazily created instance
 * owns the per-user area objects and the current log name, while most other state lives in static
 * fields shared by every caller. Start-up begins in initForActivity, which creates the instance
 * and, when a saved session can log in again, runs initUserArea on a background thread before
 * restarting the client. logRotateTask reposts itself and switches logs through chooseLogFile
 * while the current log is missing or large. The nested value types pack pairs of ints for sets,
 * sorting and batched database writes.
 */
package app.session;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import app.apps.AttachmentHelper;
import app.apps.AppRegistry;
import app.apps.ChannelStorage;
import app.apps.CatalogStore;
import app.apps.EventSender;
import app.apps.MarkManager;
import app.apps.MessageSubscriber;
import app.apps.NoteRepository;
import app.contacts.DraftStore;
import app.model.AccountManager;
import app.model.ActualizeManager;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BdbServerArea;
import app.ui.ChannelStore;
import app.ui.ConnectivityReceiver;
import app.ui.EventBus;
import app.ui.HomepageState;
import app.ui.ImageUtils;
import app.ui.JobQueue;
import app.ui.NotificationDispatcher;
import app.ui.AlarmTimes;
import app.ui.PrefsCache;
import app.ui.PushTracker;
import app.ui.ReplaceChecker;
import app.ui.ThemeHelper;
import app.ui.UserAgentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import com.google.android.gms.security.ProviderInstaller;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.AppUpdater;

public class SessionManager {
	/**
	 * The one instance handed out by getInstance; logRotateTask and initForActivity test it for
	 * null to tell whether start-up has happened.
	 */
	private static SessionManager instance;
	/**
	 * Path of the log the app writes to; logRotateTask checks it against the 3 MB limit, and
	 * reportLogs prints it when it is non-empty.
	 */
	public String currentLog = "";
	
	/**
	 * Per-user area objects, built together by initUserArea when userArea or mainArea is null and
	 * kept across later calls.
	 */
	public CatalogStore userArea = null;
	public MessageSubscriber optionsArea = null;

	EventSender historyArea = null;
	NoteRepository settingsArea = null;
	public AttachmentHelper mainArea = null;
	public ChannelStorage noticeArea = null;
	MarkManager forumArea = null;
	
	/**
	 * Set at the start of initUserArea, before any of its steps run, so it is already true if a
	 * later step throws.
	 */
	public boolean initDone = false;

	/**
	 * Offset from UTC in seconds; getTimeZoneOffset uses it only when it is positive and otherwise
	 * computes it from the default time zone.
	 */
	public static int timeZoneOffset;
	/**
	 * Idle intervals in seconds. These start values hold until loadOptions replaces them from the
	 * stored options, where the defaults of 7 and 30 minutes give 420 and 1800 seconds.
	 */
	public static int autoAwayInterval = 7*60;
	public static int autoNaInterval = 23*60;
	
	/**
	 * Counts calls of initCommonArea; only the first call cancels the notification.
	 */
	public static int initCount = 0;
	
	public static boolean rotationPending = false;

	/**
	 * Seeded lazily by nextSequence and then only incremented; volatile makes each write visible
	 * to other threads.
	 */
	public static volatile long sequenceCounter = 0;

	public void onLogFileChanged(String newName) {
	}
	/**
	 * Candidate log paths registered by chooseLogFile, with no duplicates; reportLogs,
	 * anyLogFileExists and isKnownLogFile walk this list.
	 */
	public static ArrayList<String> logFiles = new ArrayList<>();
	/**
	 * Set when onSystemEvent receives event type 41; isLoggedOut reports true while it is set.
	 */
	public static boolean logoutRequested = false;
	
	public static int getProtocolVersion() {
		return 304;
	}
	
	public static void resetSession() {

	}

	// after a logout on this device: stops the session thread (stopClient) and forgets the cached user state
	public static void resetSession(boolean stopClient) {
		resetSession();
		// With no client instance the client steps are skipped, but HomepageState is still reset.
		NetClient client = NetClient.getInstance();
		if (client != null) {
			if (stopClient) {
				client.setSession(null);
			}
			client.resetSession();
		}
		HomepageState.reset();
	}
	
	/**
	 * True in two cases, both matching one fixed id: a default-type section whose NetClient group
	 * id equals it, or an outer-org section whose current account element has that id. With no
	 * current account the second case gives false.
	 */
	public static boolean isSpecialBuild() {
		if (SectionSeeder.isDefaultType() && NetClient.getGroupId()==5789)
			return true;
		if (SectionSeeder.isOuterOrgType()) {
			Element current = AccountManager.getCurrent();
			if (current!=null)
				return current.getId()==5789;
		}
		return false;
	}
	
	public static boolean isEnabled() {
		return true;
	}

	private SessionManager() {
	}

	/**
	 * Creates the instance on first use; EventBus.ensureStarted and the prefs load run on every
	 * call, so any caller of getInstance finds both ready.
	 */
	public static SessionManager getInstance() {
		if (instance==null) {
			instance = new SessionManager();
		}
		EventBus.ensureStarted();
		PrefsCache.getInstance().ensureLoaded();
		return instance;
	}
	
	/**
	 * Only the first call cancels notification 6; later calls just log the running count and
	 * return.
	 */
	public void initCommonArea(Context ctx) {
		initCount++;
		if (initCount>1) {
			AppLog.debug("RVS", "initCommonArea() count="+String.valueOf(initCount));
			return;
		}
		AppLog.logVerbose("BOOT", "remove notification from init common area");
		NotificationDispatcher.cancel(6, true);		
	}

	/**
	 * Migrate ini values from previous ini files
	 */
	public void migrateOldIni() {
		// The done flag is set only after every file below has migrated, so one failed file makes
		// the next call start over. Files already moved were cleared and copy nothing the second
		// time.
		if (PrefsCache.getBoolean("rvs_ini_section", "migrated_old_ini_value", false, false))
			return;
		// Migration waits until a user id is known; with id 0 it returns without setting the flag
		// and runs again on a later call.
		if (NetClient.getRvsIdOrDefault() == 0)
			return;
		if (!migratePrefs("registered_options_section"))
			return;
		if (!migratePrefs("contact_list_settings"))
			return;
		if (!migratePrefs("App_Settings_Prefs_File"))
			return;
		if (!migratePrefs("ini_section_contacts"))
			return;
		if (!migratePrefs("font_settings"))
			return;
		if (!migratePrefs("fonttests"))
			return;
		if (!migratePrefs("user_messages"))
			return;
		if (!migratePrefs("Msg_History_Prefs_File"))
			return;
		if (!migratePrefs("forum_messages"))
			return;
		if (!migratePrefs("notification_lastevents_ini_section"))
			return;
		if (!migratePrefs("marks_list_settings"))
			return;
		if (!migratePrefs("ini_forum_msg_section"))
			return;        
		PrefsCache.putBoolean("rvs_ini_section", "migrated_old_ini_value", true, false);
	}
	
	/**
	 * Migrate ini values from previous ini files
	 */
	public boolean migratePrefs(String prefsFileName) {
		// Copies every entry from the prefs file named by PrefsCache.fileName(name, false) into
		// the one named by fileName(name, true), keeping each value's type, then clears the old
		// file. Returns true for a null or blank name and after a copy, and false only when an
		// exception is thrown.
		try {			
			if (prefsFileName != null && prefsFileName.trim().length() != 0)  {
				Context c = ApplicationCustom.getAppContext();			
				SharedPreferences oldSet = c.getSharedPreferences(PrefsCache.fileName(prefsFileName, false), Context.MODE_PRIVATE);
				if (oldSet != null) {
					Map<String, ?> sets = oldSet.getAll();
					// The target editor is opened on the first entry, so an empty old file creates
					// no new file.
					SharedPreferences.Editor newPref = null;
					for (Map.Entry<String,?> entry : sets.entrySet()) {
						if (newPref == null)
							newPref = c.getSharedPreferences(PrefsCache.fileName(prefsFileName, true), Context.MODE_PRIVATE).edit();
						Object value = entry.getValue();                
						String key = entry.getKey();	                
						// Only the six types SharedPreferences can hold are copied; a Set is
						// written as a string set, and any other value is dropped.
						if (value instanceof String) {
							newPref.putString(key, (String)value);
						} else if (value instanceof Set<?>) {	    			
							newPref.putStringSet(key, (Set<String>)value);
						} else if (value instanceof Integer) {
							newPref.putInt(key, (Integer)value);
						} else if (value instanceof Long) {
							newPref.putLong(key, (Long)value);
						} else if (value instanceof Float) {
							newPref.putFloat(key, (Float)value);
						} else if (value instanceof Boolean) {
							newPref.putBoolean(key, (Boolean)value);
						}
					}
					// The new file is committed before the old one is cleared, so an interruption
					// between the two leaves the values in both files and a rerun copies them
					// again.
					if (newPref != null)
						newPref.commit();
					oldSet.edit().clear().commit();
				}
				return true;	
			} 
			return true;
		} catch (Exception e) { }
		return false;		
	}

	/**
	 * Picks the log file to write to from two files in the cache "logs" folder, keeping each under
	 * 3 MB by alternating between them. It first registers both paths in logFiles, then decides by
	 * which files exist, with a lastModified of 0 meaning missing, and by size. It returns "" when
	 * a file it needs cannot be created.
	 */
	public String chooseLogFile() {
		File logDirFile = new File(ApplicationCustom.getAppContext().getCacheDir(),"logs");
		logDirFile.mkdirs();
		String ownFileName = logDirFile.getAbsolutePath()+File.separator+"own_bim_log.txt";
		String altFileName = logDirFile.getAbsolutePath()+File.separator+"alt_bim_log.txt";
		if (!logFiles.contains(ownFileName))
			logFiles.add(ownFileName);
		if (!logFiles.contains(altFileName))
			logFiles.add(altFileName);
		final long ownFileDate = getLastModified(ownFileName);
		final long altFileDate = getLastModified(altFileName);
		final String bname; // the only existing log, empty when both logs exist
		final String aname; // the newer log when both logs exist
		final String oldName; // the older log, rewritten when the newer one is full
		final String spareName; // file created when the only log is full
		// Neither file exists, so the own file is created and returned.
		if (ownFileDate==0 && altFileDate==0) {
			File ownFile = new File(logDirFile,"own_bim_log.txt");
			try {
				ownFile.createNewFile();
				return ownFile.getAbsolutePath();
			} catch (IOException e) {
				AppLog.exception(e);
				return "";
			}
		} else {
			// Both files exist: the more recently modified one is the active candidate and the
			// other is the one to recycle. Example: own modified at 2000 and alt at 1500 give
			// aname = own and oldName = alt.
			if (ownFileDate>0 & altFileDate>0) {
				final boolean ownDateNewer = ownFileDate > altFileDate;
				aname = ownDateNewer?ownFileName:altFileName;
				oldName = ownDateNewer?altFileName:ownFileName;
				bname = "";
				spareName = "";
			} else if (altFileDate==0) {
				bname = ownFileName;
				spareName = "alt_bim_log.txt";
				aname = "";
				oldName = "";
			} else if (ownFileDate!=0) {
				bname = "";
				spareName = "";
				aname = "";
				oldName = "";
			} else {
				bname = altFileName;
				spareName = "own_bim_log.txt";
				aname = "";
				oldName = "";
			}
		}
		// An empty bname means both files existed. Example: a newer file of 3.5 MB causes the
		// older one to be emptied and returned, while a newer file of 2 MB is returned as is.
		if (bname.length()==0) {
			if (getFileLength(aname) < 3*1024*1024) {// 3Mb
				return aname;
			} else {
				// rewrite the older log
				FileOutputStream fos;
				try {
					// Opening with append set to false truncates the older file to zero length.
					fos = new FileOutputStream(oldName, false);
				} catch (FileNotFoundException e) {
					AppLog.exception(e);
					// If the file cannot be opened, its path is still returned with its contents
					// untouched.
					return oldName;
				}
				try {
					FileWriter abo = new FileWriter(fos.getFD());
					abo.write("");
					abo.flush();
					abo.close();
				} catch (Exception e) {
					AppLog.exception(e);
				} finally {
					try {
						// sync forces the truncation to disk before the path is handed back.
						fos.getFD().sync();
						fos.close();
					} catch (IOException e) {
						AppLog.exception(e);
					}
				}
				return oldName;
			}
		}
		// A lone file under 3 MB stays in use; once it is full the spare is created beside it,
		// which moves logging onto two files.
		if (getFileLength(bname)<3*1024*1024) // 3Mb
			return bname;
		else {
			File bbfile = new File(logDirFile,spareName);
			try {
				bbfile.createNewFile();
				return bbfile.getAbsolutePath();
			} catch (IOException e) {
				AppLog.exception(e);
				return "";
			}
		}
	}
	
	private static FileObserver logObserver = null;

	/**
	 * Periodic job that logs a report of the log files, rotates the AppLog buffer once it reaches
	 * 1 MB, and picks a new log file when the current one is missing or at least 3 MB. The finally
	 * block reposts the job with a delay of 10*1000 even when the instance is still null or a step
	 * throws, so the job keeps running once started.
	 */
	public static Runnable logRotateTask = 
	    	new Runnable() {
	        	public void run() {
	        		try	{
	        			if (instance == null)
	        				return;
	        			else
	        				instance.reportLogs();
	        			if (!AppLog.isRotating() && AppLog.getLogSize()>=1*1024*1024)
	        				AppLog.rotate("from rotate");
	        			String sdcLog = instance.currentLog;
	        			// isLogUnderLimit is false for a missing file as well as a full one, so an
	        			// empty or deleted currentLog also triggers a new choice.
	        			final boolean logLowOfSpace = SessionManager.isLogUnderLimit(sdcLog)==false;
	        			if (logLowOfSpace) {
	        				String newfn = instance.chooseLogFile();
	        				AppLog.logVerbose("logrotate", "new log -> "+newfn);
	        				// onLogFileChanged is called only when chooseLogFile returned a
	        				// different path; currentLog itself is not assigned here.
	        				boolean logChanged = !instance.currentLog.equals(newfn);
	        				if (logChanged)
	        					instance.onLogFileChanged(newfn);
	        			}
		            } finally {
		            	JobQueue.postDelayed(logRotateTask,10*1000);
		            }
	        	}
	};
	
    /**
     * Builds a single report listing the current log, then each registered path with whether it
     * exists and its size in bytes, separated by CR LF. Nothing is logged when the report is
     * empty.
     */
    public void reportLogs() {
		StringBuilder logsReport = new StringBuilder();
    	if (currentLog.length()>0) {
    		logsReport.append(String.format("current log = %s", currentLog));
    		logsReport.append("\r\n");
    	}
    	for (int i=0; i<logFiles.size();i++) {
        	final String fname = logFiles.get(i);
        	logsReport.append(i>0?"\r\n":"");
        	logsReport.append(fname);
        	logsReport.append(exists(fname)?" exists":" not exists");
        	logsReport.append(String.format(" size=%s", String.valueOf(getFileLength(fname))));
    	}
    	String logsCR = logsReport.toString();
    	if (logsCR.length()>0)
    		AppLog.info("logreport", logsCR);
	}
	
	/**
	 * Set only after a successful setup, so initSsl tries again on its next call after any caught
	 * failure.
	 */
	private static boolean sslConfigured = false;
	
	/**
	 * Asks Google Play services to install or update its security provider. Below SDK 21 it also
	 * initialises a TLSv1.2 SSLContext, where the null arguments select the default key managers,
	 * trust managers and random source.
	 */
	public static void initSsl() {
		if (sslConfigured) return;
        try {
            ProviderInstaller.installIfNeeded(ApplicationCustom.getAppContext());
            if (Build.VERSION.SDK_INT < 21) {
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }
            sslConfigured = true;
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
        	e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
        	e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}		
	}
	
	public static void logEvent(String evCode, String msg) {
	}

	/**
	 * Runs the per-user set-up in a fixed order: preference migration, database tables and caches,
	 * theme and lookup tables, area objects, client preparation, sections, options, connectivity
	 * receiver and timer. initForActivity calls it on its login thread after setting the client
	 * session.
	 */
	public void initUserArea(Context ctx) {
        // A database that is not yet initialised is only logged, and set-up continues.
        if (!DatabaseHelper.isInitialized()) {
            AppLog.info("RVS", "!!!important!!! db init = false!");
        }

		initDone = true;

		// migrate old
		migrateOldIni();
		DatabaseHelper.initTables();
		DatabaseHelper.initCaches();
		// init theme
		ThemeHelper.apply(ImageUtils.getInstance().getCurrentTheme());
		ReplaceChecker.init();
		ChannelStore.init();
		AlarmTimes.ensureTable();
		ElementFactory.init();
		DraftStore.getInstance().migrateLegacyDrafts();
		// The area objects are replaced only when userArea or mainArea is missing, so repeated
		// calls keep the existing ones.
		if (userArea==null || mainArea==null) {
			userArea = new CatalogStore();
			mainArea = new AttachmentHelper();
			optionsArea = new MessageSubscriber();
			historyArea = new EventSender();
			settingsArea = new NoteRepository();
			forumArea = new MarkManager();
			noticeArea = new ChannelStorage();
		}
		NetClient.getInstance().prepare();

		AppRegistry.init();
		SectionSeeder.load(ctx,"RVS.initUserArea");
		loadOptions();
		ConnectivityReceiver.register();
		EventBus.scheduleTimer(11);
	}
	
	/**
	 * View.generateViewId exists from SDK 17; older devices use the ViewCompat version.
	 */
	public static int newViewId() {
		if (SessionManager.isSdkAtLeast(17))
			return View.generateViewId();
		else
			return ViewCompat.generateViewId();
	}
	
	/**
	 * Inflates lay_screen_test and reports true when the result contains the view with id
	 * layScreenTestLargeStandardId. The answer is cached in screenTestResult as "true" or "false".
	 * If the inflater or the view is missing, or inflation throws, nothing is cached and the next
	 * call tests again.
	 */
	public static boolean isLargeScreen() {
		boolean result = false;
		try {
			if (screenTestResult!=null) {
				result = screenTestResult.equals(String.valueOf(true));
			} else {
				final Context c = ApplicationCustom.getAppContext();
				try {
					LayoutInflater li = BaseActivity.inflaterFor(c);
					if (li!=null) {
						View sht = li.inflate(R.layout.lay_screen_test, null);
						if (sht!=null) {
							result = sht.findViewById(R.id.layScreenTestLargeStandardId)!=null;
							screenTestResult = String.valueOf(result);
						} else
							AppLog.debug("RVS", "ils->!noLT!");
					} else
						AppLog.debug("RVS", "ils->!noLI!");
				} catch (Exception e) {
					AppLog.exception(e);
					AppLog.warn("RVS", "ils->e="+e.getMessage());
				}
			}
		} finally {
			AppLog.debug("RVS", "ils->"+String.valueOf(result));
		}
		return result;
	}
	
	/**
	 * Cached answer of isLargeScreen as the text of a boolean; null until the first successful
	 * test.
	 */
	public static String screenTestResult = null;
	
	/**
	 * True only when no registered user exists and the homepage state is available.
	 */
	public static boolean canShowNotifications() {
		return !NetClient.isRegisteredUserExists() && HomepageState.isAvailable();
	}
	
	/**
	 * Option values are minutes and are stored as seconds: with no stored value the defaults 7 and
	 * 30 give 420 and 1800. Example: a speAutoAwayOnTimeInterval of 5 gives an autoAwayInterval of
	 * 300.
	 */
	public static void loadOptions() {
		final String opts = DatabaseHelper.getElementContent("RVS_OPTIONS");
		final int autoA = UrlParams.getIntParam(opts,"speAutoAwayOnTimeInterval",7);
		final int autoNa = UrlParams.getIntParam(opts,"speAutoNAOnTimeInterval",30);
		autoAwayInterval = autoA*60;
		autoNaInterval = autoNa*60;
	}
	
	/**
	 * A pair with a depth; equality and hash include the depth. Because equals compares exact
	 * classes, a TimedEntry never equals a plain IntPair with the same numbers.
	 */
	public static class TimedEntry extends IntPair {
		public int depth = 0;

        public TimedEntry(int aMajor, int aMinor, int aDepth) {
            super(aMajor, aMinor);
            depth = aDepth;
        }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

            TimedEntry that = (TimedEntry) o;

			return depth == that.depth;

		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + depth;
			return result;
		}

		@Override
		public String toString() {
			return super.toString() + "/d=" + String.valueOf(depth);
		}
	}

    /**
     * Batches database updates. While beginBatch has been called more often than endBatch,
     * queueWrite keeps only the largest type for each (major, minor) in pendingWrites, and
     * flushPending writes them all once the depth drops to zero. Outside a batch each write goes
     * straight to storeNow.
     */
    public static class WriteBuffer {
		/**
		 * Keyed by pack(major, minor); the field is static, so all WriteBuffer instances share one
		 * pending map.
		 */
		protected static HashMap<Long, Integer> pendingWrites;

		private volatile int batchDepth = 0;

        /**
         * Runs one update statement; a failure is logged and not rethrown.
         */
        public static void storeNow(int aMajor, int aType, int aMinor) {
            try {
				DatabaseHelper.execSql(
                        DbQueries.UpdateQuery.of(aMajor, aType, aMinor).toSql());
            } catch (Exception e) {
               AppLog.logErrorWithThrowable("SQLite","dbStore:",e);
            }
        }
        
        public synchronized void beginBatch() {
        	batchDepth++;
        }
        
        /**
         * Unpacks each key back into major and minor and stores it with the kept type, then drops
         * the map. Entries come out in HashMap order, not in the order they were queued.
         */
        public synchronized void flushPending() {
        	if (pendingWrites == null)
        		return;
        	Set<Map.Entry<Long, Integer>> entries = pendingWrites.entrySet();
        	Iterator<Map.Entry<Long, Integer>> itr = entries.iterator();
        	while (itr.hasNext()) {
        		Map.Entry<Long, Integer> entry = itr.next();
        		long l = entry.getKey();
        		int major = highInt(l);
        		int minor = lowInt(l);
        		int type = entry.getValue();
				storeNow(major, type, minor);
        	}
        	pendingWrites = null;
        }
        
        public synchronized void endBatch() {
        	batchDepth--;
        	// A depth at or below zero flushes, and queueWrite also writes directly at that depth.
        	if (batchDepth <= 0)
        		flushPending();
        }
		
		public void queueWrite(int major, int type, int minor) {
			if (batchDepth <= 0) {
				storeNow(major, type, minor);
				return ;
			}
			if (pendingWrites == null)
				pendingWrites = new HashMap<Long, Integer>();
			// Example: queueWrite(5, 2, 9) followed by queueWrite(5, 1, 9) in one batch keeps type
			// 2 for key pack(5, 9), and a later queueWrite(5, 3, 9) raises it to 3.
			Long l = pack(major,minor);
			// A missing key counts as 0, so inside a batch a type of 0 or below is never queued
			// for a new key.
			Integer curVal = MessageCodes.orDefault(pendingWrites.get(l),0);
			if (curVal<type)
				pendingWrites.put(l, type);
		}
    }
    
    /**
     * A mutable pair of ints written as "major:minor". Equality and hash use both fields, so
     * instances work as keys in hash sets and maps as long as they are not changed while stored.
     */
    public static class IntPair {
		public int major, minor;
		public IntPair(int aMajor, int aMinor) {
			major = aMajor;
			minor = aMinor;
		}
		
		public boolean isValid() {
			return isValidPair(this);
		}
		
		/**
		 * Reads "a:b;c:d" style text, giving the scanner 0 as the default for each number, and
		 * adds an IntPair only when both numbers are non-zero. Returns how many pairs the
		 * collection accepted as new. Example: "1:2;0:5;1:2" adds 1:2 to a set once and returns 1.
		 */
		public static int parsePairs(String s, Collection<IntPair> col) {
            int result = 0;
			TextUtils2.StringScanner scan = new TextUtils2.StringScanner(s);
			while (!scan.isEnd()) {
				int a = scan.readIntUntilChar(':', 0);
				int b = scan.readIntUntilChar(';', 0);
				if (a!=0 && b!=0) {
					IntPair p = new IntPair(a, b);
					if (col.add(p)) {
						result++;
					}
				}
			}
            return result;
		}

		/**
		 * Puts ";" between pairs: the pairs 1:2 and 3:4 give "1:2;3:4", the format parsePairs
		 * reads back. An empty collection gives "".
		 */
		public static String joinPairs(Collection<IntPair> col) {
			StringBuilder sb = new StringBuilder();
			Iterator<IntPair> itr = col.iterator();
			while (itr.hasNext()) {
				IntPair p = itr.next();
				if (sb.length()>0)
					sb.append(';');
				p.appendTo(sb);
			}
			return sb.toString();
		}
		
		/**
		 * A valid pair is non-null with both numbers zero or above.
		 */
		public static boolean isValidPair(IntPair p) {
			if (p==null)
				return false;
			return p.major>=0 && p.minor>=0;
		}
		
		public StringBuilder appendTo(StringBuilder sb) {
			return appendPair(sb,major,minor);
		}
		
		public void setValues(int aMajor, int aMinor) {
			major = aMajor;
			minor = aMinor;
		}
		
		/**
		 * Parses a single "a:b", giving the scanner -1 as the default for each number; returns
		 * null for blank text or when either number comes out negative.
		 */
		public static IntPair parsePair(String sp) {
			if (TextUtils2.isBlank(sp)) return null;
			TextUtils2.StringScanner sc = new TextUtils2.StringScanner(sp);
			int a = sc.readIntUntilChar(':', -1);
			int b = sc.readIntUntilChar(';', -1);
			if (a<0 || b<0)
				return null;
			else
				return new IntPair(a, b);
		}

		public static StringBuilder appendPair(StringBuilder sb, int major, int minor) {
			sb.append(major);
			sb.append(':');
			sb.append(minor);
			return sb;
		}
		
		public static String pairToString(int major, int minor) {
			StringBuilder sb = new StringBuilder();
			return appendPair(sb,major,minor).toString();
		}
		
	    @Override
		public String toString() {
			return appendTo(new StringBuilder()).toString();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

            IntPair intPair = (IntPair) o;

			if (major != intPair.major) return false;
			return minor == intPair.minor;

		}

		@Override
		public int hashCode() {
			int result = major;
			result = 31 * result + minor;
			return result;
		}	    

       /**
        * A HashSet of pairs whose lookups and removals go through one shared, reusable pair, so a
        * query needs no new allocation.
        */
       public static class IntPairSet extends HashSet<IntPair> {
            private static IntPair cached;

            // reuses one shared pair for lookups
            public static IntPair obtain(int aMajor, int aMinor) {
                // The shared pair is overwritten on every call, so it must never be stored in a
                // set or kept by the caller.
                if (cached==null)
                    cached = new IntPair(aMajor, aMinor);
                else
                    cached.setValues(aMajor, aMinor);
                return cached;
            }

            /**
             * addPair and insertPair allocate a fresh pair because the shared one from obtain
             * changes on the next lookup.
             */
            public boolean addPair(int aMajor, int aMinor) {
                return add(new IntPair(aMajor, aMinor));
            }

            public boolean insertPair(int major, int minor) {
                return add(new IntPair(major, minor));
            }
            
            public boolean containsPair(int major, int minor) {
                return contains(obtain(major, minor));
            }
            
            public boolean removePair(int major, int minor) {
                return remove(obtain(major, minor));
            }
        }

    }
    
    /**
     * Returns the cached offset when it is positive, otherwise the default zone's current UTC
     * offset in seconds, including daylight saving. Example: a zone 3 hours ahead gives 10800. A
     * zero or negative cached value is ignored and recomputed on each call.
     */
    public static int getTimeZoneOffset() {
    	if (timeZoneOffset > 0) return timeZoneOffset;
        TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(tz);
        long mstd = tz.getOffset(c.getTimeInMillis()) / 1000;   
        return (int) mstd;
    }
    
    public static long identityLong(long value) {
     return value ;
    }
    public static long keepLong(long value) {
	    return value ;
	}
    
    /**
     * Returns increasing ids. The first call seeds the counter from nowSeconds minus a fixed base
     * and raises any seed under 1000 to 1111; every call then adds one before returning. Example:
     * a seed of 500 becomes 1111, and the first id returned is 1112.
     */
    public static long nextSequence() {		
		if (sequenceCounter <= 0) {
			sequenceCounter = nowSeconds() - (long) 1420070400;
			if (sequenceCounter < 1000) {
				sequenceCounter = (long) 1111;
			}
		}		
		sequenceCounter++;		
        return sequenceCounter;
	}
    
    /**
     * Local time is server time plus the offset, and toServerTime subtracts it again; both work in
     * seconds.
     */
    public static long toLocalTime(long tme) {
    	return tme+getTimeZoneOffset();
    }
    
    public static long toServerTime(long tme) {
    	return tme-getTimeZoneOffset();
    }

    /**
     * Current time in whole seconds since the epoch; the int cast happens before identityLong
     * widens the value back to long.
     */
    public static long nowSeconds() {
        Calendar c = Calendar.getInstance();
        long result = identityLong((int)(c.getTimeInMillis()/1000));
        return result;
    }
    
    /**
     * Sorts by depth, then minor, then major, each in descending order, with nulls last. Example:
     * depth 3 sorts before depth 1; with equal depths, minor 8 comes before minor 4.
     */
    public static final class SlotComparator implements Comparator<TimedEntry> {
		public int compare(TimedEntry lhs, TimedEntry rhs) {
            if (lhs==null && rhs==null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;
            int result = rhs.depth-lhs.depth;
            if (result == 0) {
                result = rhs.minor-lhs.minor;
                if (result == 0)
                    result = rhs.major-lhs.major;
            }
            return result;
        }
    }
    
    /**
     * highInt and lowInt split a value made by pack. Example: pack(1, -1) is 0x00000001FFFFFFFF,
     * from which highInt gives 1 and lowInt gives -1.
     */
    public static int highInt(long value) {
        return (int)(value >> 32);
    }
    
    public static int lowInt(long value) {
        return (int)value;
    }
    
    public static long pack(int hi,int lo) {
        // Masking lo stops its sign bits from spilling into the high half when it is negative.
        return (((long)hi) << 32) | (lo & 0xffffffffL);
    }

    /**
     * MD5 over the bytes TextUtils2.toBytes gives for the value, returned as 16 raw bytes.
     */
    public static byte[] md5Bytes(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(TextUtils2.toBytes(value));
        return digest.digest();
    }
    
    /**
     * Secure user random key
     */
    public static String getSrk() {
    	// A stored key is kept only while it is exactly 32 hex characters; anything else,
    	// including null, is replaced by a new key from generateSrk and saved.
    	String sk = PrefsCache.getString("srk", "user_main", null, false);
    	if (!isHexToken32(sk)) {
    		sk = SessionManager.generateSrk();
    		PrefsCache.putString("srk", "user_main", sk, false);
    	}
    	return sk;
    }

    /**
     * Builds "du<md5>-<time>-<login>", where the MD5 covers rvsId, login, rvsId and the session
     * time joined in that order, and the prefixed hash is lower-cased. Example: login "a", rvsId
     * "7" and time 100 hash "7a7100". On a digest error the partly built or empty string is
     * returned.
     */
    public static String buildPseudoAuthToken(String login, String rvsId) {
    	StringBuilder sb = new StringBuilder();
    	try {
	    	int curTime = NetClient.getSessionSeconds();
	    	final String token = String.format("%s%s%s%d", rvsId, login,rvsId,curTime);
	    	final byte[] digest = md5Bytes(token); 
            final String md5 = TextUtils2.HexCodec.bytesToHex(digest);
	    	sb.append(String.format("%s",("du"+md5)).toLowerCase());
	    	sb.append("-");
	    	sb.append(String.valueOf(curTime));
	    	sb.append("-");
	    	sb.append(login);
    	} catch (NoSuchAlgorithmException e) {
           AppLog.error("RVS","getPseudoAuthToken()",e);
    	} catch (UnsupportedEncodingException e) {
            AppLog.error("RVS","getPseudoAuthToken()",e);
        }
    	return sb.toString();
    }
    
    /**
     * Token for the current session's user id and stored password, built by buildAuthToken.
     */
    public static String getAuthToken() {
    	return buildAuthToken(NetClient.getSessionRvsId(), NetClient.getSession().password);
    }
    
    public static long getStoredLong(String key, long defaultValue) {
    	return 0L;
    }

    public static void sendCounter() {
		pingCounter(true, true);
	}
    
    /**
     * When notifications cannot be shown, the message is only refreshed through ActualizeManager.
     * Otherwise its properties are set from the encoded versions ChannelStore holds for its id,
     * using an empty string when none are stored, and the id is saved back. A null message is
     * ignored only on that second path.
     */
    public static void archiveMessage(Element msg) {
		if (!SessionManager.canShowNotifications()) {
			ActualizeManager.actualize(msg,true);
			return;
		}
    	if (msg!=null) {
    		String nid = msg.getTalvovanId();
    		String versions = ChannelStore.lookup(nid);
    		msg.setProperties(UrlParams.encode(versions==null?"":versions), true);
    		ArrayList<String> msgsList = new ArrayList<String>();
    		msgsList.add(nid); 
    		ChannelStore.save(msgsList);        
    	}
	}
    
    /**
     * True only for exactly 32 characters, each a digit or a letter from a to f in either case.
     */
    public static boolean isHexToken32(String token) {
    	final String hexDigest = "0123456789ABCDEFabcdef";
    	if (token!=null && token.length()==32) {
    		for (int i=0; i<token.length(); i++) {
    			int ci = hexDigest.indexOf(token.charAt(i));
    			if (ci<0) {
    				return false;
    			}
    		}
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Logs which name was null in which method, putting placeholders in place of null arguments.
     */
    public static void logNullReference(String cx, String method) {
    	AppLog.info("NULLCONTR", String.format("!!! null %s at %s", 
    		TextUtils2.defaultIfNull(cx, "(null_name)"),
    		TextUtils2.defaultIfNull(method, "(null_method)"))
    		);
    }
    
    public static boolean isWrongAppIdFlagSet() {
		return  DatabaseHelper.Params.getBoolean("USER_TOKEN_AUTH_WRONG_APP_ID", false);
	}
	
	/**
	 * Stores the flag in the database params and schedules EventBus timer 120.
	 */
	public static void setUserTokenWrongAppId(boolean val) {
		DatabaseHelper.Params.setBoolean("USER_TOKEN_AUTH_WRONG_APP_ID", val);
		EventBus.scheduleTimer(120);    			
	}
    
    /**
     * Minutes become seconds: 15 stores the current time in seconds as the start and 900 as the
     * duration, while zero or a negative value stores 0 for both.
     */
    public static void saveTestingStart(int time_testing) {
		long startTest = 0; 
		long durationTesting = 0; 
		if(time_testing > 0) {
			startTest = System.currentTimeMillis()/1000;
			durationTesting = time_testing*60; 
		} 
		PrefsCache.putLong("rvs_ini_section", "start_testing_ini_value", startTest, false); 
		PrefsCache.putLong("rvs_ini_section", "time_testing_ini_value", durationTesting, false); 
	} 

	/**
	 * Uses isInteractive from SDK 20 and the older isScreenOn before that; without a PowerManager
	 * the screen counts as on.
	 */
	public static boolean isScreenOff() {
		PowerManager pm = (PowerManager)ApplicationCustom.getAppContext().getSystemService(Context.POWER_SERVICE);
		if (pm!=null) {
        	final boolean interactive;
        	if (SessionManager.isSdkAtLeast(20))
        		interactive = pm.isInteractive();
        	else {
				//noinspection deprecation
				interactive = pm.isScreenOn();
        	}
			return !interactive;
		} else
			return false;
	}
	
	public static boolean isKeyguardLocked() {
        KeyguardManager km = 
            (KeyguardManager) ApplicationCustom.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km!=null) {
        	final boolean inK = km.inKeyguardRestrictedInputMode();
        	return inK;
        } else
        	return false;
	}
	
	/**
	 * True only when the screen is on, the keyguard is not restricting input, and the application
	 * reports itself in the foreground.
	 */
	public static boolean isUsableNow() {
		if (isScreenOff()) return false;
		if (isKeyguardLocked()) return false;
		return ApplicationCustom.isInForeground();
	}
    
    /**
     * Generate secure user random key
     * @return 16 random bytes as hex
     */
    public static String generateSrk() {
    	byte[] bytes = new byte[16];
    	new SecureRandom().nextBytes(bytes);
        return TextUtils2.HexCodec.bytesToHex(bytes);
    }
    
    public static boolean isAppInForeground() {
		return BaseActivity.isActivityVisible();
	}
    
    /**
     * Background task that sends one GET to the url with the app's user agent. Reading the
     * response code is what makes the connection carry out the request. Any error is dropped, and
     * a null or empty url does nothing.
     */
    public static class CounterPing extends BaseTask {
    	private String url;
    	public CounterPing(String aUrl) {
			url = aUrl;
		}
    	
		@Override
		protected Void doInBackground(Void... params) {
			if (url!=null && url.length()!=0) {
				try {
					URL getRequest = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection)getRequest.openConnection();
					UserAgentHelper.apply(urlConnection);
					urlConnection.setRequestMethod("GET");
					urlConnection.setUseCaches(false);
					urlConnection.getResponseCode();
				} catch (Exception e) {
					e.getMessage();
				}
			}
			return null;
		}    	
    }
    
    /**
     * When b is true, sends at most one counter hit per date stamp for the same user; when b is
     * false, it always sends. strict builds a target id that describes the area, otherwise the
     * target is just "RG:/". Nothing happens when no counter url is configured.
     */
    public static void pingCounter(boolean b, boolean strict) {
		String url = AppConfig.getCounterUrl();
		boolean canSend = url!=null && url.length()!=0;
		if (canSend) {
			final int rvsId = NetClient.UserSession.getSavedRvsId();
			String sRvsId = String.valueOf(rvsId);
			String targetId = "RG:/";
			// Example: with no custom host, no brand key, active group 12 and a buildHost of "h",
			// the infix is "RG:/12h"; appending "r" for a saved user id above 0, or "u" otherwise,
			// gives "RG:/12hr". With a brand key the group id is left out, giving "RG:/h".
			if (strict) {
				String targetInfix = "";
				String configuredHost = SectionSeeder.getCustomHost();
				if (configuredHost!=null) {
					targetInfix = String.format("%s%s", targetId,configuredHost);
				} else {
					final String brandDef = SectionSeeder.getBrandKey();
					if (brandDef==null) {
						int id = 0;
						if (!SectionSeeder.isSpecialType()) {
							Element g = SectionSeeder.getActiveGroup();
							if (g!=null)
								id = g.getId();
						}
						targetInfix = String.format("%s%d", targetId, id);
					} else {
						targetInfix = targetId;
					}
					targetInfix = String.format("%s%s", targetInfix,SectionSeeder.buildHost(false));
				}
				targetId = String.format("%s%s", targetInfix, rvsId>0?"r":"u");
			}
			// Fixed counter and target ids replace their placeholders in the configured url; the
			// date stamp from AppUpdater is what the once-per-stamp check compares.
			url = url.replace("__COUNTER_ID__", "2904771");
			url = url.replace("__TARGET_ID__", targetId);
			final String sCd = AppUpdater.getDateStamp();
			String sUserId = PrefsCache.getInstance().readString("app", "counter_user", null, false);
			// a different user always sends, the same user at most once per stamp
			boolean sameUser = sUserId==null || sUserId.equals(sRvsId);
			if (b && sameUser) {
				String sDone = PrefsCache.getInstance().readString("app", "counter_time", null, false);
				if (sDone!=null && sDone.equals(sCd))
					return;
			}
			// The stamp and the user are stored before the request runs, so a failed request is
			// not sent again under the same stamp.
			PrefsCache.getInstance().writeString("app", "counter_time", sCd, false);
			PrefsCache.getInstance().writeString("app", "counter_user", sRvsId, false);
			CounterPing cpt = new CounterPing(url);
			cpt.execute();
		}
	}
    
    /**
     * Free bytes on the file system holding the path, computed as block size times available
     * blocks; 0 for a null path or when StatFs throws.
     */
    public static long getFreeBytes(String path) {
    	if (path!=null) {
			try {
				StatFs stat = new StatFs(path);
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				return blockSize * availableBlocks;
			} catch (Exception e) {
				return 0;
			}
    	} else
			return 0;
    }

    /**
     * Returns the free space on the file system holding the file's path, not the file's length; 0
     * for null.
     */
    public static long getFileSize(File file) {
        long availableSize = 0;
		if (file != null) {
			try {
				availableSize = getFreeBytes(file.getPath());
			} catch (Exception ignored) {
			}
		}
        return availableSize;
    }

    /**
     * Same as getFileSize in whole megabytes, rounded down: 1572864 free bytes give 1.
     */
    public static long getFileSizeMb(File file) {
        long availableSize = 0;
        if ( file != null ) {
        	try {
                availableSize = getFreeMb(file.getPath());
            } catch (Exception ignored) {
        		
        	}
        }
        return availableSize;
    }

    /**
     * Free bytes on the data partition, whose path is logged under TESTSIZE first; 0 when any step
     * fails.
     */
    public static long getDataFreeBytes() {
        long result = 0;
        try {
            String path = Environment.getDataDirectory().getAbsolutePath();
            AppLog.debug("TESTSIZE", TextUtils2.defaultIfNull(path, "null path"));
            if (path != null) {
                result = getFreeBytes(path);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static long getDataFreeMb() {
        long result = 0;
        try {
            String path = Environment.getDataDirectory().getAbsolutePath();
            AppLog.debug("TESTSIZE", TextUtils2.defaultIfNull(path, "null path"));
            if (path != null) {
                result = getFreeMb(path);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
    
    /**
     * Modification time in milliseconds, or 0 for a null, empty or missing path; chooseLogFile
     * treats 0 as missing.
     */
    public static long getLastModified(String path) {
		if (path!=null && path.length()>0) {
    		File f = new File(path);
    		if (f.exists())
    			return f.lastModified();
    		else
    			return 0;
    	} else
    		return 0;
    }

    public static long getFreeMb(String path) {
		try {
			return getFreeBytes(path)/(1024*1024);
		} catch (Exception e) {
			return 0;
		}
    }

    /**
     * Length in bytes, or 0 for a null, empty or missing path, so a missing log counts as small
     * here.
     */
    public static long getFileLength(String path) {
		if (path!=null && path.length()>0) {
    		File f = new File(path);
    		if (f.exists())
    			return f.length();
    		else
    			return 0;
    	} else
    		return 0;
    }
    
    /**
     * Below SDK 24 a file uri is returned. From 24 the file is shared through the FileProvider
     * whose authority is the package name plus ".android.fileprovider". Any failure, such as a
     * file outside the provider's configured paths, returns null.
     */
    public static Uri getFileUri(File file, Context ctx) {
    	Uri result = null;
    	try {
	        if (!isSdkAtLeast(24))
	            result = Uri.fromFile(file);
	        else {
	    		String authName = String.format("%s.android.fileprovider", ctx.getPackageName());
	    		result = FileProvider.getUriForFile(
	                    ctx,
						authName,
						file);
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    public static void initForActivity(BaseActivity activity) {
    	try {
            // Start-up runs once: when the instance already exists the method returns at once.
            if ( instance != null ) {
                return;
            }

            AppLog.debug("RVS","no RVS on initForActivity");
            SessionManager s = SessionManager.getInstance();
            s.initCommonArea(activity);

            final NetClient.UserSession session = new NetClient.UserSession();
            session.loadFromPrefs(true);
            // A saved session that can log in again is handed to the client on a new thread, where
            // initUserArea and the client restart run before the activity receives
            // onLoginCompleted. The calling thread returns without waiting.
            boolean reLogin = session.canRelogin();
            SessionManager.logEvent("RELOGIN",String.format("canAutoLogin=%s",String.valueOf(reLogin)));
            if (reLogin) {
            	SessionManager.logEvent("RELOGIN","goAutoLogin");
            	AppLog.info("RVS", String.format("prepare for login user %s",session.login));
                new Thread(new Runnable() {
                public void run() {    		

                	AppLog.info("RVS", String.format("enoughDataToLogin true => user %s to nclient", session.login));
                	NetClient.getInstance().setSession(session);
					SessionManager.getInstance().initUserArea(activity);
                	NetClient.getInstance().restart("initForActivity prevUser set");
                	if (activity != null) {
                        activity.onLoginCompleted(true, "loginThread");
                    }                		
                    BdbServerArea.notifyServiceStarted();
                }})
                	.start();
            } else {
            	// Without a usable saved session, the client session is cleared and lastError is
            	// set to -13. Then either the auth screen is shown or the homepage state is
            	// loaded, depending on HomepageState.needsRefresh.
            	SessionManager.logEvent("RELOGIN", "showAuth");
                NetClient.getInstance().setSession(null);
                AppLog.info("RVS", "prevUser.enoughDataToLogin false => show auth dialog");
                NetClient.lastError = -13;
				if (HomepageState.needsRefresh()) {
					BaseActivity.showAuth(activity,false,"initForActivity no autoLogin");
				} else {
					HomepageState.load();
				}
            }
		} catch (Exception e) {
			AppLog.exception(e);
            AppLog.warn("RVS","initForActivity exception");
		}
    }

	/**
	 * Сгенерировать токен авторизации
	 * @return токен
	 */
    public static String buildAuthToken(int rvsId, String password) {
    	// Builds "s<md5>-<time>-<rvsId>", where the MD5 covers the lower-cased password hash, the
    	// user id, the hash again and the session time. Example: user id 42 at time 1000 gives "s"
    	// plus the hex digest, then "-1000-42". On a digest error the partly built or empty string
    	// is returned.
    	StringBuilder sb = new StringBuilder();
    	try {
	    	int curTime = NetClient.getSessionSeconds();
	        String passHash= NetClient.encryptLogin(password).toLowerCase();
	    	final String token = String.format("%s%d%s%d"
	    			, passHash, rvsId, passHash,curTime);
	    	final byte[] digest = md5Bytes(token);
            final String md5 = TextUtils2.HexCodec.bytesToHex(digest);
	    	sb.append(String.format("%s",("s"+md5)).toLowerCase());
	    	sb.append("-");
	    	sb.append(String.valueOf(curTime));
	    	sb.append("-");
	    	sb.append(String.valueOf(rvsId));
    	} catch (NoSuchAlgorithmException e) {
            AppLog.error("RVS","getAuthToken()",e);
    	} catch (UnsupportedEncodingException e) {
            AppLog.error("RVS","getAuthToken()",e);
        }
    	return sb.toString();
    }
    
    /**
     * Setting the flag clears the stored password and push state and calls resetSession();
     * clearing it only writes the flag.
     */
    public static void setUserAuthFailed(boolean val) {
		DatabaseHelper.Params.setBoolean("USER_AUTH_FAILED_BY_SERVER", val);
		if (val) {
			NetClient.clearStoredPassword();
			PushTracker.clear();
			SessionManager.resetSession();
			PushTracker.update(null);
		}
	}
    
    public static boolean isUserAuthFailed() {
		return DatabaseHelper.Params.getBoolean("USER_AUTH_FAILED_BY_SERVER",false);
	}
	
	/**
	 * Uses InstallSourceInfo from SDK 30 and the older installer lookup before that; returns null
	 * when the lookup throws or no installer is recorded.
	 */
	public static String getInstallerPackage(Context c) {
		String result = null;
		try {
			c =	ApplicationCustom.getContextOrDefault(c);
		    if (SessionManager.isSdkAtLeast(30)) {
			    InstallSourceInfo isi = c.getPackageManager().getInstallSourceInfo(c.getPackageName());
			    result  = isi.getInstallingPackageName();
			} else {
				result = c.getPackageManager().getInstallerPackageName(c.getPackageName());
			}
		} catch (Exception e) {
			
		}
		return result;
	}
	
	public static boolean isSdkAtLeast(int ver) {
		return Build.VERSION.SDK_INT >= ver;
	}
	
	/**
	 * URL-encoded device model in UTF-8, or "" if encoding throws.
	 */
	public static String getEncodedModel() {
        String result = "";
        try {
        	result = URLEncoder.encode(Build.MODEL,"utf-8");
        } catch (Exception ignored) {
        	
        }
        return result;
	}
	
	/**
	 * A non-positive delay becomes 100 before the MarkManager callback is posted; scheduleTaskZ
	 * does the same with the alarm callback.
	 */
	public static void scheduleTaskY(int delay) {
		if (delay <= 0) delay = 100;
		JobQueue.postDelayed(MarkManager.fullSyncCallback, delay);
	}
	
	public static void scheduleTaskZ(int delay) {
		if (delay <= 0) delay = 100;
		JobQueue.postDelayed(MarkManager.alarmCallback, delay);
	}
	
	/**
	 * Encodes a record as 16 bytes in hex: the id in little-endian order in bytes 0 to 3, zeros in
	 * bytes 4 to 14, and the low byte of the type in byte 15. Example: id 0x01020304 fills bytes 0
	 * to 3 with 04 03 02 01. A null record gives "".
	 */
	public static String encodeRecord(Element rec) {
		if (rec == null)
			return "";
		byte[] data = new byte[16];
		final int id = rec.getId();
		final int type = rec.getType();
		
		data[0] = (byte) ((id >>> 0) & 0xff);
		data[1] = (byte) ((id >>> 8) & 0xff);
		data[2] = (byte) ((id >>> 16) & 0xff);
		data[3] = (byte) ((id >>> 24) & 0xff);
		// reserved
		data[4] = 0;
		data[5] = 0;
		data[6] = 0;
		data[7] = 0;
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 0;
		data[12] = 0;
		data[13] = 0;
		data[14] = 0;
		// element type
		data[15] = (byte) type;
		
		return TextUtils2.HexCodec.bytesToHex(data);
	}

	/**
	 * Обработка системных cобытий
	 */
	public static boolean onSystemEvent(int eventType, int onlyUser, int appId, Object data) {
		// Event 41 marks a logout and is reported as handled; event 3 reloads the options only
		// when onlyUser is 7. Every other case returns false.
		switch (eventType) {
			case 41:
				logoutRequested = true; 
				return true;
			case 3:
				if (onlyUser == 7)
					SessionManager.loadOptions();
				break;
		}
		return false;
	}
	
	/**
	 * A record of six ints read in a fixed order; type and index are derived from code rather than
	 * read.
	 */
	public static class NetRecord {
		public int state = 0;
		public int count = 0;
		public int id = 0;
		public int code = 0;
		public int type = 0;
		public int index = 0;
		public int dayCount = 0;
		public int flags = 0;
		
		/**
		 * The reads must stay in this order: state, count, id, code, dayCount, flags.
		 */
		public void readFrom(ImageBuffer sor) {
			state = sor.readInt();
			count = sor.readInt();
			id = sor.readInt();
			setCode(sor.readInt());
			dayCount = sor.readInt();
			flags = sor.readInt();
		}
		
		public String describe() {
			return String.format("s=%s,n=%d,id=%d,t=%d:%d,d=%d,a|s=%d", 
					state,count,id,type,index,dayCount,flags);
		}
		
		/**
		 * Setting code through this method keeps code, type and index in step, which is why
		 * readFrom and setAll both call it.
		 */
		public void setCode(int code) {
			this.code = code;
			type = MessageCodes.typeOf(code);
			index = MessageCodes.subIndex(code);
		}
		
		public void setAll(int code, int aState, int aCount, int aId, int aDayCount, int aFlags) {
			setCode(code);
			state = aState;
			count = aCount;
			id = aId;
			dayCount = aDayCount;
			flags = aFlags;
		}
		
		public String toString() {
			return super.toString()+":"+describe();
		}
	}

	// logs a server modification time that is missing or lies in a later year
	public static void checkServerModTime(int modTime, String source) {
		// A time of 0 or below, or one whose year is after the current year, is logged with its
		// source. Multiplying by 1000L keeps the millisecond value from overflowing int, and
		// exceptions are ignored.
		try {
			boolean suspicious;
			if (modTime > 0) {
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				c.setTimeInMillis(modTime * 1000L);
				suspicious = c.get(Calendar.YEAR) > currentYear;
			} else {
				suspicious = true;
			}
			if (suspicious) {
				AppLog.logService(String.format("!serMod=%d from %s", modTime, TextUtils2.defaultIfNull(source, "(null)")));
			}
		} catch (Exception ignored) {
		}
	}

	// fills the session placeholders of a url template
	public static String expandUrlTemplate(String template) {
		// Null or empty templates come back unchanged. Placeholders are replaced with the session
		// user id, session id, area name, a freshly built auth token and the app name. The
		// inner-org placeholders are filled only when the section has an inner org and are
		// otherwise left in place.
		if (template != null && template.length() != 0) {
			template = template.replace("__USER_ID__", String.valueOf(NetClient.getSessionRvsId()))
					.replace("__SESSION_ID__", String.valueOf(NetClient.getInstance().getSessionId()))
					.replace("__AREA__", SectionSeeder.getAreaName())
					.replace("__AUTH_TOKEN__", getAuthToken())
					.replace("__APP_NAME__", SectionSeeder.getAppName());
			if (SectionSeeder.hasInnerOrg()) {
				template = template.replace("__INNER_ORG_ID__", String.valueOf(NetClient.getInnerOrgId()))
						.replace("__INNER_MINITEL__", NetClient.getInnerMinitel());
			}
		}
		return template;
	}

	// the placeholders of expandUrlTemplate, under the name most callers use
	public static String fillTemplate(String template) {
		return expandUrlTemplate(template);
	}

	public static String prepareUrl(String template) {
		return expandUrlTemplate(template);
	}

	// an address from the configuration made absolute, with the session placeholders filled
	public static String resolveUrl(String url) {
		return expandUrlTemplate(AppConfig.resolveUrl(url));
	}

	// fills the placeholders and appends the session parameters the url does not carry yet
	public static String addSessionParams(String url) {
		String result = expandUrlTemplate(url);
		if (result == null || result.length() == 0 || result.contains("user_id=")) {
			return result;
		}
		String sep = result.contains("?") ? "&" : "?";
		return result + sep + expandUrlTemplate("user_id=__USER_ID__&session_id=__SESSION_ID__&auth_token=__AUTH_TOKEN__");
	}

	// version code of the installed app, sent in the session handshake
	public static int getClientVersion() {
		try {
			Context c = ApplicationCustom.getAppContext();
			// versionCode of the installed package, or 0 if the lookup fails.
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isDebugMode() {
		try {
			Context c = ApplicationCustom.getAppContext();
			return (c.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	// the client whose session the url placeholders refer to
	public static NetClient getCurrent() {
		return NetClient.getInstance();
	}

	public static boolean hasSession() {
		return NetClient.hasSession();
	}

	public static boolean isLoggedOut() {
		// True after a logout event, or whenever the session has no positive user id.
		return logoutRequested || NetClient.getSessionRvsId() <= 0;
	}

	// a session without write rights: no contact or mark changes are offered
	public static boolean isReadOnlySession() {
		return NetClient.getSessionRvsId() <= 0 || NetClient.getSession().isReadOnly();
	}

	public static int getUserId() {
		return NetClient.getSessionRvsId();
	}

	public static int getOrgId() {
		return NetClient.getGroupId();
	}

	public static int getInnerOrgId() {
		return NetClient.getInnerOrgId();
	}

	public static void logDebug(String tag, String message) {
		AppLog.logDebug(tag, message);
	}

	public static void reportMissing(String name, String method) {
		logNullReference(name, method);
	}

	public static void checkNotNull(Element element) {
		if (element == null) {
			logNullReference("element", "checkNotNull");
		}
	}

	// asks for fresh data of an element that is about to be shown
	public static void loadElement(Element element) {
		if (element != null) {
			ActualizeManager.actualize(element, false);
		}
	}

	// timing trace: called with 0 returns the start time, called with a start logs the time since it
	public static long traceElapsed(String label, long startMillis) {
		// Example: a startMillis of 1000 with now at 1250 logs "label 250 ms" and returns 1250;
		// with 0 nothing is logged.
		long now = System.currentTimeMillis();
		if (startMillis > 0) {
			AppLog.logDebug("TIMING", String.format("%s %d ms", TextUtils2.defaultIfNull(label, ""), now - startMillis));
		}
		return now;
	}

	public static long logTimestamp(String label, long startMillis) {
		return traceElapsed(label, startMillis);
	}

	/**
	 * setStoredLong and updateStoredLong do exactly what traceElapsed does and store nothing.
	 */
	public static long setStoredLong(String label, long startMillis) {
		return traceElapsed(label, startMillis);
	}

	public static long updateStoredLong(String label, long startMillis) {
		return traceElapsed(label, startMillis);
	}

	public static void logServerModTime(int modTime, String source) {
		checkServerModTime(modTime, source);
	}

	public static String makeWakeLockTag(String name) {
		return wakeLockTag(name);
	}

	public static boolean fileExists(String fileName) {
		return exists(fileName);
	}

	public static long dataFreeBytes() {
		return getDataFreeBytes();
	}

	public static long dataFreeMb() {
		return getDataFreeMb();
	}

	// a message of a channel: (channel id, message id)
	public static class MessageRef extends IntPair {
		public MessageRef(int channelId, int messageId) {
			super(channelId, messageId);
		}
	}

	public static String wakeLockTag(String name) {
		// Tag of the form "<area>:<name>", using "some_wake_lock" for a null name.
		return String.format("%s:%s", SectionSeeder.getAreaName(), TextUtils2.defaultIfNull(name, "some_wake_lock"));
	}
	
	/**
	 * False for a missing or blank path as well as for a file of 3 MB or more.
	 */
	public static boolean isLogUnderLimit(String logFile) {
		boolean result = exists(logFile);
		if (result) {
			long length = getFileLength(logFile);
			result = length < 3*1024*1024;
		}
		return result;
	}

	public static boolean exists(String fileName) {
		// Blank names give false without touching the disk.
		boolean result = !TextUtils2.isBlank(fileName);
		if (result) {
			File lf = new File(fileName);
			result = lf.exists();
		}
		return result;
	}

	/**
	 * True when at least one registered log path exists on disk; false for an empty list.
	 */
	public static boolean anyLogFileExists() {
		boolean result = logFiles.size()>0;
		if (result) {
			for (int i=0; i<logFiles.size(); i++) {
				File lf = new File(logFiles.get(i));
				result = lf.exists();
				if (result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True only when fileName is non-blank and equals a registered log path that exists; paths of
	 * missing files never match.
	 */
	public static boolean isKnownLogFile(String fileName) {
		boolean result = anyLogFileExists();
		if (result) {
			if (fileName!=null && fileName.length()>0) {
				result = false;
				for (int i=0; i<logFiles.size(); i++) {
					final String fname = logFiles.get(i); 
					if (exists(fname)) {
						result = fname.equals(fileName);
						if (result) {
							break;
						}
					}
				}
			} else
				result = false;
		}
		return result;
	}
    
}
