/*
 * Gathers diagnostic files picked by a report kind, zips them next to the first file, and POSTs
 * the archive with a subject line as multipart form data to a configured URL, then cleans up and
 * tells the user the outcome. ReportTask keeps its state in fields that move through three
 * callbacks in order: onPreExecute runs the pre hook and one collector to fill the file lists,
 * archive name and subject; doInBackground builds and uploads the zip, recording any failure text
 * in errorMessage; onPostExecute runs the post hook, deletes the zip and temporary files, and
 * shows a toast or dialog. The static helpers do the zipping, deletion, boundary building and
 * result display.
 */
package app.ui;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import ru.talvovan.app_288000054297.BaseActivity;

public class ReportSender {

	/**
	 * Appended to the upload URL as the token query parameter, replaced by *** wherever a URL is
	 * logged, and partly copied into the multipart boundary.
	 */
	private static String apiToken = "REPLACE_WITH_API_TOKEN";
	
	public static class ReportTask extends BaseTask {
	
		/**
		 * 1 crash, 2 screenshot, 3 warnings, 4 token refresh; any other value collects the full
		 * mobile log set, and 2 also switches the success and failure texts to the snapshot
		 * wording.
		 */
		private int reportKind = 0;
		// MODES:
		// 0 - toast
		// 1 - dialog
		// -1 - none
		private int reportMode = 0;
		
		private AppCompatActivity activity = null;
		private String subject = "";
		private boolean withScreenshot = false;
		private String logTag = "";
		private String errorMessage = null;
		private String archiveName = "";
		/**
		 * Everything to be zipped; tempFiles is the subset deleted after sending, while shared
		 * session and file-logger logs are zipped but left on disk.
		 */
		private ArrayList<String> filePaths  = new ArrayList<String>();
		private ArrayList<String> tempFiles  = new ArrayList<String>();
		/**
		 * Full archive path built in doInBackground, deleted in onPostExecute whether or not the
		 * send succeeded.
		 */
		private String zipPath = "";
		private String extraInfo = null;
		
		private Runnable preAction = null;
		private Runnable postAction = null;

		@Override
		public boolean isActive() {
			// Gates every toast or dialog in onPostExecute, so nothing is shown on an activity
			// that is no longer alive.
			return BaseActivity.isActivityAlive(activity);
		}
		
		public ReportTask(AppCompatActivity activity, String message,
				boolean withScreenshot, int reportKind, int reportMode,
				String logTag) {
			// No hooks and no extra info for the app log.
			this(activity, message, withScreenshot, reportKind, reportMode, logTag, null, null, null);
		}
		
		public ReportTask(AppCompatActivity activity, String message,
				boolean withScreenshot, int reportKind, int reportMode,
				String logTag, Runnable preAction, Runnable postAction, String extraInfo) {
			this.activity = activity;
			// A null message becomes empty so the collectors' String.format calls never put the
			// word null into the subject.
			this.subject = TextUtils2.defaultIfNull(message, "");
			this.withScreenshot = withScreenshot;
			this.reportKind = reportKind;
			this.reportMode = reportMode;
			this.logTag = logTag;
			this.preAction = preAction;
			this.postAction = postAction;
			this.extraInfo = extraInfo;
		}

		/**
		 * archiveName is set only when warning files exist; otherwise it stays empty and
		 * doInBackground reports that there is nothing to send.
		 */
		private void collectWarningLogs() {
			filePaths = AppLog.getWarningsLogsToSend();
			String configList = AppLog.collectConfigNames();
			if (filePaths.size() > 0){
				archiveName = AppLog.buildZipName("warning_", AppLog.nextLogId());
			}
			tempFiles.addAll(filePaths);
			subject = String.format("%s warnings from %s %s", AppLog.getVersionString(), configList, subject);
		}

		private void collectTokenRefreshLogs() {
			filePaths = AppLog.getTokenRefreshLogs();
			String configList = AppLog.collectConfigNames();
			if (filePaths.size() > 0){
				archiveName = AppLog.buildZipName("token_refresh_", AppLog.nextLogId());
			}
			tempFiles.addAll(filePaths);
			subject = String.format("%s tokenrefresh from %s %s", AppLog.getVersionString(), configList, subject);
		}

		/**
		 * One log id names both the screenshot file and the archive, and the screenshot is also a
		 * temp file, so it is deleted after sending.
		 */
		private void collectScreenshot() {
			long logId = AppLog.nextLogId();
			String screenshotPath = ImageUtils.saveScreenshot(activity, logId);
			archiveName = ImageUtils.screenshotZipName(logId);
			filePaths.add(screenshotPath);
			tempFiles.addAll(filePaths);
			subject = String.format("%s screen %s", AppLog.getVersionString(), subject);
		}

		/**
		 * Each optional path is added only when non-empty; the screenshot, data file and the three
		 * copied logs go into tempFiles, the main app log and the shared logs do not.
		 */
		private void collectMobileLogs() {
			long logId = AppLog.nextLogId();
			String appLogFilename = AppLog.prepareAppLogs(activity, logId, extraInfo);
			archiveName = AppLog.buildZipName("logs_", logId);
			filePaths.add(appLogFilename);
			if (SessionManager.anyLogFileExists()){
				filePaths.addAll(SessionManager.logFiles);
			}
			ArrayList<String> listFileLogFiles = FileLogger.listLogFiles();
			if (listFileLogFiles != null){
				filePaths.addAll(listFileLogFiles);
			}
			if (withScreenshot){
				long screenshotLogId = AppLog.nextLogId();
				String screenshot = ImageUtils.saveScreenshot(activity, screenshotLogId);
				if (screenshot != null && screenshot.length() > 0){
					filePaths.add(screenshot);
					tempFiles.add(screenshot);
				}
			}
			String dataLog = AppLog.getDataFilePath();
			if (dataLog != null && dataLog.length() > 0){
				filePaths.add(dataLog);
				tempFiles.add(dataLog);
			}
			// Returns the path of a copy made for sending (the second name) from the source log
			// (the first), or null or empty when there is none.
			String warningsLogPath = AppLog.prepareLogToSend("warnings_log.txt", "warnings_log_to_send.txt");
			if (warningsLogPath != null && warningsLogPath.length() > 0){
				filePaths.add(warningsLogPath);
				tempFiles.add(warningsLogPath);
			}
			String serviceLogPath = AppLog.prepareLogToSend("service_log.txt", "service_log_to_send.txt");
			if (serviceLogPath != null && serviceLogPath.length() > 0){
				filePaths.add(serviceLogPath);
				tempFiles.add(serviceLogPath);
			}
			String serviceForumsLogPath = AppLog.prepareLogToSend("forums_load_log.txt", "forums_load_log_to_send.txt");
			if (serviceForumsLogPath != null && serviceForumsLogPath.length() > 0){
				filePaths.add(serviceForumsLogPath);
				tempFiles.add(serviceForumsLogPath);
			}
			subject = String.format("%s mobile from %s", AppLog.getVersionString(), subject);
		}

		/**
		 * When no crash files exist nothing else is gathered and archiveName stays empty, so the
		 * send ends with the no-files message.
		 */
		private void collectCrashLogs() {
			tempFiles = AppLog.listCrashLogFiles();
			// A copy, so that adding the shared logs to filePaths does not also add them to
			// tempFiles and get them deleted.
			filePaths = new ArrayList<String>(tempFiles);
			String configList = AppLog.collectConfigNames();
			if (filePaths.size() > 0){
				if (SessionManager.anyLogFileExists()){
					filePaths.addAll(SessionManager.logFiles);
				}
				ArrayList<String> listFileLogFiles = FileLogger.listLogFiles();
				if (listFileLogFiles != null){
					filePaths.addAll(listFileLogFiles);
				}
				String warningsLogPath = AppLog.prepareLogToSend("warnings_log.txt", "warnings_log_to_send.txt");
				if (warningsLogPath != null && warningsLogPath.length() > 0){
					filePaths.add(warningsLogPath);
					tempFiles.add(warningsLogPath);
				}
				String serviceLogPath = AppLog.prepareLogToSend("service_log.txt", "service_log_to_send.txt");
				if (serviceLogPath != null && serviceLogPath.length() > 0){
					filePaths.add(serviceLogPath);
					tempFiles.add(serviceLogPath);
				}
				String serviceForumsLogPath = AppLog.prepareLogToSend("forums_load_log.txt", "forums_load_log_to_send.txt");
				if (serviceForumsLogPath != null && serviceForumsLogPath.length() > 0){
					filePaths.add(serviceForumsLogPath);
					tempFiles.add(serviceForumsLogPath);
				}
				archiveName = AppLog.buildZipName("crash_", AppLog.nextLogId());
			}
			subject = String.format("%s crash from %s %s", AppLog.getVersionString(), configList, subject);
		}

		@Override
		protected void onPreExecute() {
			// Mode 1 brackets the task between ListenerRegistry.begin here and reset in
			// onPostExecute.
			if (reportMode == 1){
				ListenerRegistry.begin(logTag);
			}
			try {
				// Exceptions from the hook are swallowed so collection still runs.
				if (preAction != null){
					preAction.run();
				}
			} catch (Exception e) {
			}
			// Cleared before collecting so state always comes from this collector alone.
			filePaths = new ArrayList<String>();
			tempFiles = new ArrayList<String>();
			archiveName = "";
			zipPath = "";
			errorMessage = null;

			try {
				// A collector that throws leaves partial state; the checks in doInBackground then
				// decide whether anything is sent.
				switch (reportKind) {
					case 1:
						collectCrashLogs();
						break;
					case 2:
						collectScreenshot();
						break;
					case 3:
						collectWarningLogs();
						break;
					case 4:
						collectTokenRefreshLogs();
						break;
					default:
						collectMobileLogs();
						break;
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			// An empty list or archive name ends the task with the no-files message, which
			// onPostExecute shows as a failure.
			if (filePaths == null || filePaths.size() == 0 || archiveName == null || archiveName.length() == 0){
				errorMessage = "Ошибка отправки - нет файлов для отправки";
				return null;
			}
			try {
				String url = getServerUrl();
				String logPaths = "archname=" + archiveName + " files=" + filePaths.toString();
				if (url == null || url.trim().length() <= 0){
					AppLog.logError("FILESEND", "Error sending " + subject + " - no server path! " + logPaths);
					errorMessage = "Ошибка отправки - нет ссылки";
					return null;
				}
				
				// The token is added once: "/upload" becomes "/upload?token=T", while
				// "/upload?a=1" becomes "/upload?a=1&token=T".
				if (!url.contains("token=" + apiToken)){
					if (!url.contains("?")){
						url = url + "?token=" + apiToken;
					} else {
						url = url + "&token=" + apiToken;
					}
				}
				
		        // A fresh boundary for each send; the header and every MultipartWriter call must
		        // use this same value.
		        String boundary = buildArchiveName();
		        
	            if (filePaths != null && filePaths.size() > 0 && archiveName != null && archiveName.length() > 0){
	            	File aFile = new File(filePaths.get(0));
	            	String filePath = aFile.getAbsolutePath();
	            	// The directory of the first file, ending with a separator: for a first file
	            	// "/d/a.txt" and archive name "logs_7" the zip path becomes "/d/logs_7.zip".
	            	String dirName = filePath.substring(0, filePath.lastIndexOf(File.separator) + 1);
	            	zipPath = archiveName;
	            	if (!zipPath.endsWith(".zip")){
	            		zipPath += ".zip";
	            	}
	            	if (!zipPath.startsWith(dirName)){
		            	zipPath = dirName + zipPath;
	            	}
	            	
	            	// Deletes every .zip already in that directory before writing, then returns
	            	// null if the archive could not be built.
	            	String zipFile = addFilesToZip(activity, zipPath, filePaths, reportMode);
	            	
					String zipPaths = "filename=" + zipPath + " files=" + filePaths.toString();
					if (zipFile == null){
						AppLog.logError("FILESEND", String.format("Error sending %s  - no zip file! %s", subject, zipPaths));
						errorMessage = "Ошибка отправки - не удалось создать архив";
						return null;
					}
	            	
					// send post request with attached zip file
					try {
				        // Open a HTTP connection to the URL
				    	HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
						UserAgentHelper.applyUserAgent(connection);
				        // Allow Outputs
				        connection.setDoOutput(true);
				        // Don't use a cached copy.
				        connection.setUseCaches(false);
				        // Use a post method.
				        connection.setRequestMethod("POST");
				        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				        // Prepare Output Stream
				        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				        
				        // Prepare a multipart HTTP POST request
				        File zip = new File(zipPath);
				        String fileName = zip.getName();
				        FileInputStream fileInputStream = new FileInputStream(zip);

						// Parts are written in order: opening boundary, zip file part, subject
						// field, closing boundary.
						MultipartWriter.writeStartBoundary(dataOutputStream, boundary);
				        
						String contentDispositionString = String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", fileName);
						
						// x-zip-compressed
				        MultipartWriter.writeFilePart(dataOutputStream, boundary, contentDispositionString, "application/x-zip-compressed", fileInputStream, false);

				        MultipartWriter.writeFormField(dataOutputStream, boundary, "subject", subject, true);
				        
						MultipartWriter.writeEnd(dataOutputStream, boundary);
				        
					    // Read the SERVER RESPONSE
						int serverResponseCode = connection.getResponseCode();
						String serverResponseMessage = TextUtils2.readStreamAsString(connection.getInputStream());

						if (serverResponseCode != HttpURLConnection.HTTP_OK) {
					    	// failure
					    	errorMessage = serverResponseMessage;
					    	AppLog.logError("FILESEND", String.format("response_code=%d url=%s error=%s", serverResponseCode, url.replace(apiToken, "***"), errorMessage));
							AppLog.logResponseHeaders(connection);
						}
						return null;

					} catch (IOException e) {
				    	// Connection, write or read failures end here with a generic message plus
				    	// the network client's error text or its default suffix.
				    	AppLog.logException(e);
						AppLog.logErrorWithThrowable("FILESEND", String.format("Error sending %s - post url=%s", subject, url.replace(apiToken, "***")), e);
						errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
						return null;
					}

	            }
				AppLog.logError("FILESEND", String.format("Error sending %s  - not prepared log! %s", subject, logPaths));
				errorMessage = "Ошибка отправки - нет файлов для отправки";
				return null;
			} catch (Exception e) {
		    	AppLog.logException(e);
				AppLog.logError("FILESEND", "Error sendFilesToServer " + subject);
				errorMessage = "Неизвестная ошибка отправки";
				return null;
			}
		}
		
		private String getMessageDefaultSuccess() {
			return reportKind == 2 ? "Отправка снимка прошла успешно!" : "Отправка отчета прошла успешно!";
		}
		
		private String getMessageDefaultFail() {
			return reportKind == 2 ? "Отправка снимка" : "Отправка отчета";
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			if (reportMode == 1){
				ListenerRegistry.reset();
			}
			// An empty error text counts as success, as does null.
			boolean isSuccess = errorMessage == null || errorMessage.length() == 0;
			try {
				if (postAction != null){
					postAction.run();
				}
			} catch (Exception e) {
			}
			// Deletion failures are ignored so cleanup of the temp files still runs.
			if (zipPath != null && zipPath.length() > 0){
				try {
					File file = new File(zipPath);
					file.delete();
				} catch (Exception e) {
				}
			}
			try {
				if (tempFiles != null && tempFiles.size() > 0){
					for (int i = 0; i < tempFiles.size(); i++) {
						deleteFileByName(tempFiles.get(i));
					}
				}
			} catch (Exception e) {
			}
			if (isSuccess){
				// Success is silent when reportMode is negative; failures go through showResult,
				// which also ignores -1 and shows a dialog in mode 1.
				if (reportMode >= 0 && isActive()){
					Toast.makeText(activity, getMessageDefaultSuccess(), Toast.LENGTH_LONG).show();
				}
			} else {
				if (isActive()){
					showResult(activity, errorMessage, getMessageDefaultFail(), reportMode);
				}
			}
		}

	}

	private static String getServerUrl() {
		return AppConfig.getUrl();
	}

	/**
	 * Returns zipPath when the archive was written and null after any IOException; paths
	 * SessionManager reports as missing are skipped without error.
	 */
	private static String addFilesToZip(AppCompatActivity activity, String zipPath, ArrayList<String> filePaths, int reportMode){
		String zipFile = null;
		ZipOutputStream zipOutputStream = null;
        try {
        	deleteOldZips(zipPath);
        	
            File zip = new File(zipPath);
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
            
            // One 1 KB buffer is reused for every file.
            byte data[] = new byte[1024];
            for (int i = 0; i < filePaths.size(); i++) {
            	String path =  filePaths.get(i);
            	boolean isFileExists = SessionManager.fileExists(path);
            	if (isFileExists){
	                FileInputStream fileInputStream = new FileInputStream(path);
	                BufferedInputStream bufferedInputStream = null;
	                try {
	                    bufferedInputStream = new BufferedInputStream(fileInputStream, 1024);
	                    // Entries are named by the text after the last "/", so two files with the
	                    // same base name give a duplicate entry, which ZipOutputStream rejects
	                    // with a ZipException, making this method return null.
	                    zipOutputStream.putNextEntry(new ZipEntry(path.substring(path.lastIndexOf("/") + 1)));
	         
	                    int count;
	                    while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
	                        zipOutputStream.write(data, 0, count);
	                    }
	                } finally {
		                if (bufferedInputStream != null) {
		                	bufferedInputStream.close();
		                }
		                if (fileInputStream != null) {
		                    fileInputStream.close();
		                }
	                }
            	}
            }
            // Closing writes the zip's central directory; only after that is the path returned as
            // a finished archive, and the finally block closes the stream on failure paths.
            zipOutputStream.close();
            zipFile = zipPath;
        } catch (IOException e) {
        	AppLog.logException(e);
        	AppLog.logErrorWithThrowable("FILESEND", "Error preparing addFilesToZip", e);
        	zipFile = null;
        } finally {
        	if (zipOutputStream != null) {
            	try {
					zipOutputStream.close();
				} catch (IOException e) {
				}
            }
        }
		return zipFile;
	}
	
	/**
	 * Deletes every non-directory .zip in the parent of zipPath, not just older archives from this
	 * class; the count includes files that deleteFileByName then skips, and errors are logged
	 * rather than thrown.
	 */
	private static int deleteOldZips(String zipPath) {
		int count = 0;

		if (zipPath != null && zipPath.length() != 0) {
			try {
				File fTest = new File(zipPath);
				File fDir = new File(fTest.getParent());
				if (fDir.exists()) {
					File[] files = fDir.listFiles();
					for (File f : files) {
						if (!f.isDirectory()) {
							String name = f.getName();
							if (name != null && name.endsWith(".zip")) {
								deleteFileByName(f.getAbsolutePath());
								count++;
							}
						}
					}
				}
			} catch (Exception e) {
				AppLog.logErrorWithThrowable("FILESEND", 
						String.format("deleteAllPreviousZipsIfAny error for path=\"%s\"", zipPath), e);
			}
		}
		return count;
	}
	
	/**
	 * Skips null or empty paths and files SessionManager lists as its own logs, so shared logs are
	 * never removed; failures are logged, not thrown.
	 */
	private static void deleteFileByName(String strPath) {
		try {
			if (strPath != null && strPath.length() > 0 && !SessionManager.isKnownLogFile(strPath)){
				File tempFile = new File(strPath);
				if(tempFile.exists())
					tempFile.delete();
			}
		} catch (Exception e){
			AppLog.logException(e);
			AppLog.logError("FILESEND", "Error deleteFileByName name=" + strPath);
		}
	}

	private static String buildArchiveName() {
		// used as the multipart boundary: token part plus current UTC time
		DateFormat formatter = new SimpleDateFormat("mmddyyhhmmssSSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // Etc/UTC +0:00
		String strDateTime = formatter.format(new Date());
		// The boundary is a fixed prefix, the token's characters from index 1 up to half its
		// length (for a 10-character token, indices 1 to 4), then the formatted UTC time.
		return String.format("RVSCenter%s%s", apiToken.substring(1, apiToken.length() / 2), strDateTime);
	}
	
	/**
	 * Mode -1 or any value other than 0 or 1 shows nothing; mode 0 shows a toast, and mode 1 shows
	 * a dialog titled by subject, falling back to the report title when subject is null.
	 */
	private static void showResult(AppCompatActivity activity, String message, String subject, int mode){
		if (mode > -1){
			if (BaseActivity.isActivityAlive(activity)){
				if (mode == 0){
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				} else if (mode == 1) {
					BaseActivity.showDialog(activity, TextUtils2.defaultIfNull(subject, "Отправка отчета"), message);
				}
			}
		}
	}

}
