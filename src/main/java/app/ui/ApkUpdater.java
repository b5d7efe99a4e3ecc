/*
 * Downloads an updated APK in the background and hands it to the system installer. checkUpdate
 * compares the version numbers in the stored settings against getInstalledVersion. Those settings
 * are looked up by a key chosen from the active site type, and the same site type picks the APK
 * file name in the cache directory. As a BaseTask, onPreExecute raises the shared inProgress flag,
 * doInBackground checks disk space and streams the file while recording a status in resultCode,
 * and onPostExecute either toasts the mapped error or starts an install intent, then clears the
 * flag. setContext must be called first, since the error toast and the install start only when
 * appContext is set.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import app.model.EditionInfo;
import app.model.ElementFactory;
import app.sections.SectionSeeder;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.CameraUtils;

public class ApkUpdater extends BaseTask
{
	/**
	 * Static, so it is shared by every task instance; it is true from onPreExecute until the
	 * finally block of onPostExecute and is read through isInProgress.
	 */
	private static boolean inProgress = false;
	/**
	 * Status of the run: 0 means the file was written, and negative values are the failure codes
	 * that getErrorMessage maps to text; the starting value -101 maps to the unknown-error text.
	 */
	private int resultCode = -101;
	/**
	 * Static context used for toasts, the file URI and starting the installer; while it is null,
	 * the error toast and the install start are skipped.
	 */
	private static Context appContext = null;
	/**
	 * Safety margin added to the download size in both space checks; the float is cast to long
	 * before scaling, so 7.0f becomes 7 × 1024 × 1024 = 7,340,032 bytes and any fraction is
	 * dropped.
	 */
	private static float minFreeSpaceMb = 7.0f; // in mB

	/**
	 * Must resolve to the same file that doInBackground creates from getCacheDir() and
	 * getApkFileName(), so the cache directory and the site type have to stay unchanged between
	 * download and install.
	 */
	private static String getApkPath()
	{
		return CacheManager.getCacheDir() + File.separator + getApkFileName();
	}

	/**
	 * Checks in a fixed order and returns the first match: a non-empty site name wins (e.g.
	 * "metal" gives "metal.apk"), then each site type has its own name, and "bim.apk" is the
	 * fallback when no check matches.
	 */
	private static String getApkFileName()
	{
		String siteName = SectionSeeder.getSiteName();
		if (siteName != null && siteName.length() > 0)
		{
			return String.format("%s.apk", siteName);
		}
		else if (SectionSeeder.isRulomType())
		{
			return "rulom.apk";
		}
		else if (SectionSeeder.isZernoTraderType())
		{
			return "zernotrader.apk";
		}
		else if (SectionSeeder.isSaharType())
		{
			return "saharprom.apk";
		}
		else if (SectionSeeder.isPdoType())
		{
			return "pdo.apk";
		}
		else if (SectionSeeder.isZernoOnlineType())
		{
			return "zolru.apk";
		}
		else if (SectionSeeder.isMetalType())
		{
			return "metaltorg.apk";
		}
		else if (SectionSeeder.isDolgiType())
		{
			return "dolgi.apk";
		}
		else if (SectionSeeder.isGruzyType())
		{
			return "gruzy.apk";
		}
		else if (SectionSeeder.isSkladyType())
		{
			return "sklady.apk";
		}
		else if (SectionSeeder.isTehoType())
		{
			return "tehoborud.apk";
		}
		else if (SectionSeeder.isCompromType())
		{
			return "comprom.apk";
		}
		else if (SectionSeeder.isRvsType())
		{
			return "rvscenteroneorg.apk";
		}
		else if (SectionSeeder.isOuterOrgType())
		{
			return "outerorg.apk";
		}
		else if (SectionSeeder.isInnerComType())
		{
			return "innercom.apk";
		}
		else if (SectionSeeder.isOuterComType())
		{
			return "outercom.apk";
		}
		else if (SectionSeeder.isUnassignedType())
		{
			return String.format("%s.apk", SectionSeeder.getSiteSlug());
		}
		else if (SectionSeeder.isMinorType())
		{
			return String.format("%s.apk", EditionInfo.getEditionSlug());
		}
		return "bim.apk";
	}

	/**
	 * Key under which loadSettings reads the stored update settings; it uses the same priority as
	 * getApkFileName, but a non-empty primary host is returned unchanged and the fallback is
	 * "BIM_VERSION".
	 */
	public static String getVersionKey()
	{
		String siteName = SectionSeeder.getPrimaryHost();

		if (siteName != null && siteName.length() > 0)
		{
			return siteName;
		}
		else if (SectionSeeder.isRulomType())
		{
			return "RULOM_VERSION";
		}
		else if (SectionSeeder.isZernoTraderType())
		{
			return "ZERNOTRADER_VERSION";
		}
		else if (SectionSeeder.isSaharType())
		{
			return "SAHARPROM_VERSION";
		}
		else if (SectionSeeder.isPdoType())
		{
			return "PDO_VERSION";
		}
		else if (SectionSeeder.isZernoOnlineType())
		{
			return "ZOLRU_VERSION";
		}
		else if (SectionSeeder.isMetalType())
		{
			return "METALTORG_VERSION";
		}
		else if (SectionSeeder.isDolgiType())
		{
			return "DOLGI_VERSION";
		}
		else if (SectionSeeder.isGruzyType())
		{
			return "GRUZY_VERSION";
		}
		else if (SectionSeeder.isSkladyType())
		{
			return "SKLADY_VERSION";
		}
		else if (SectionSeeder.isTehoType())
		{
			return "TEHOBORUD_VERSION";
		}
		else if (SectionSeeder.isCompromType())
		{
			return "COMPROM_VERSION";
		}
		else if (SectionSeeder.isRvsType())
		{
			return "RVSCENTERONEORG_VERSION";
		}
		else if (SectionSeeder.isOuterOrgType())
		{
			return "OUTERORG_VERSION";
		}
		else if (SectionSeeder.isInnerComType())
		{
			return "INNERCOM_VERSION";
		}
		else if (SectionSeeder.isOuterComType())
		{
			return "OUTERCOM_VERSION";
		}
		else if (SectionSeeder.isUnassignedType())
		{
			return SectionSeeder.getBrandedName();
		}
		else if (SectionSeeder.isMinorType())
		{
			return EditionInfo.getEditionVersion();
		}
		return "BIM_VERSION";
	}

	/**
	 * Codes without a case fall through to the generic text with the number, e.g. -2 yields
	 * "ошибка -2".
	 */
	private String getErrorMessage(int resultCode)
	{
		switch (resultCode)
		{
			case -1:
				return "ошибка при запросе к серверу";
			case -3:
				return "нет папки для сохранения";
			case -4:
				return "не удалось удалить файл";
			case -5:
				return "не удалось создать файл";
			case -6:
				return "не удалось получить объем файла";
			case -7:
				return "не хватает места для скачивания файла";
			case -8:
				return "не хватает места для установки";
			case -101:
				return "неизвестная ошибка";
		}
		return String.format("ошибка %d", resultCode);
	}

	/**
	 * Returns 1 or 0 when a newer version exists and -1 otherwise, including when the cache
	 * directory, the stored settings or a non-negative now_ver is missing.
	 */
	public static int checkUpdate()
	{
		if (CacheManager.getCacheDir() == null)
		{
			AppLog.logError("UPDATER", "no getCacheDir");
			return -1;
		}
		HashMap<String, String> settings = loadSettings();
		if (settings == null)
		{
			AppLog.logError("UPDATER", "no getSystemValues");
			return -1;
		}
		int ver = TextUtils2.parseIntOrDefault(settings.get("now_ver"), -1);
		int minVer = TextUtils2.parseIntOrDefault(settings.get("min_ver"), -1);

		if (ver < 0)
		{
			AppLog.logError("UPDATER", "ver<0");
			return -1;
		}

		int installedVersion = getInstalledVersion();
		// With installed 304 and now_ver 310, a min_ver of 305 lies inside [304, 310] and gives 1.
		// A min_ver of 300, or a missing one (-1), is below 304 and gives 0, as does a min_ver of
		// 320, which is above 310.
		if (installedVersion < ver)
		{
			AppLog.logInfo("UPDATER", "update+");
			if (minVer > ver || minVer < installedVersion)
			{
				return 0;
			}
			return 1;
		}
		AppLog.logInfo("UPDATER", "update-");
		return -1;
	}

	/**
	 * Fixed build number that checkUpdate compares against now_ver and min_ver.
	 */
	public static int getInstalledVersion()
	{
		return 304;
	}

	/**
	 * Returns null when nothing is stored under getVersionKey(); otherwise returns the parsed
	 * key/value map holding now_ver, min_ver and url.
	 */
	private static HashMap<String, String> loadSettings()
	{
		String result = ElementFactory.getStoredString("RVS_SETTINGS_TYPE", getVersionKey(), "");
		if (result == null || result.length() <= 0)
		{
			return null;
		}
		return UrlParams.parse(result);
	}

	/**
	 * Reads the "url" entry from the same stored settings that checkUpdate inspects.
	 */
	private static String getDownloadUrl()
	{
		String url;
		HashMap<String, String> settings = loadSettings();
		url = settings.get("url");
		return url;
	}

	public static void setContext(Context context)
	{
		appContext = context;
	}

	public static boolean isInProgress()
	{
		return inProgress;
	}

	/**
	 * Each early exit records its own code before returning, and any exception from URL parsing,
	 * the connection or the copy lands in the catch as -1; CrashMarker is cleared on every path.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		CrashMarker.mark("Загрузка обновления");
		try
		{
			String downloadUrl = getDownloadUrl();
			AppLog.logInfo("UPDATER", "url=" + downloadUrl);
			File cacheDir = CacheManager.getCacheDir();
			if (cacheDir == null)
			{
				this.resultCode = -3; // "нет папки для сохранения";
				AppLog.logError("UPDATER", "no cache dir!!!");
				return null;
			}
			File file = new File(cacheDir, ApkUpdater.getApkFileName());
			// A previous download under the same name is removed, so that createNewFile starts
			// from an empty file.
			if (file.exists())
			{
				if (!file.delete())
				{
					this.resultCode = -4; // "не удалось удалить файл";
					AppLog.logError("UPDATER", "no delete file!!!");
					return null;
				}
			}

			if (!file.createNewFile())
			{
				this.resultCode = -5; // "не удалось создать файл";
				AppLog.logError("UPDATER", "no create new file!!!");
				return null;
			}

			URL url = new URL(downloadUrl);
			URLConnection urlConnection;

			urlConnection = url.openConnection();
			urlConnection.connect();

			long fileSize = 0;
			try
			{
				// A missing or unparsable header yields 0, which the next check treats as a
				// failure.
				fileSize = TextUtils2.parseLongOrDefault(urlConnection.getHeaderField("content-length"), 0);
			}
			catch (Exception e)
			{
				AppLog.logErrorWithThrowable("UPDATER", "no content length!!!", e);
			}
			if (fileSize == 0)
			{
				this.resultCode = -6; // "не удалось получить объем файла";
				AppLog.logError("UPDATER", "no fileSize!!!");
				return null;
			}
			// The cache directory needs the margin plus the download size: for a 20,000,000-byte
			// file, at least 27,340,032 bytes must be reported here.
			long freeFileSpace = SessionManager.getFileSize(CacheManager.getCacheDir());
			if (freeFileSpace < (long)minFreeSpaceMb * 1024 * 1024 + fileSize)
			{
				this.resultCode = -7; //  "не хватает места для скачивания файла";
				AppLog.logError("UPDATER", String.format("fileSize = %d bytes - space for apk = %d bytes", fileSize, freeFileSpace));
				return null;
			}
			// The same total is required in data storage, where a shortfall is reported as lack of
			// room for installing.
			long freeDataSpace = SessionManager.dataFreeBytes();
			boolean hasEnoughSpaceToInstall = freeDataSpace >= (long)minFreeSpaceMb * 1024 * 1024 + fileSize;
			if (!hasEnoughSpaceToInstall)
			{
				this.resultCode = -8; // "не хватает места для установки";
				AppLog.logError("UPDATER", String.format("fileSize = %d bytes - space for apk = %d bytes", fileSize, freeDataSpace));
				return null;
			}

			// The body comes from a second request through url.openStream(); the first connection
			// served only to read the length header.
			InputStream inputStream = url.openStream();
			OutputStream outputStream = new FileOutputStream(file);
			byte[] b = new byte[512];
			int readByte;
			// read returns -1 at end of stream, and only the bytes actually read are written from
			// the 512-byte buffer.
			while ((readByte = inputStream.read(b)) > -1)
			{
				outputStream.write(b, 0, readByte);
			}
			outputStream.close();
			this.resultCode = 0;
		}
		catch (Exception e)
		{
			AppLog.logException(e);
			this.resultCode = -1; // "ошибка при запросе к серверу";
		}
		finally
		{
			CrashMarker.clear();
		}

		return null;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		inProgress = true;
	}

	/**
	 * On failure it shows the mapped error text and stops. On success it makes the APK
	 * world-readable, wraps it in a URI and starts the installer. The finally block always unmarks
	 * the task and clears inProgress, so another update can run.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		try
		{
			if (this.resultCode != 0)
			{
				AppLog.logError("UPDATER", "installResultCode=" + String.valueOf(this.resultCode));
				if (appContext != null)
				{
					String msg = getErrorMessage(this.resultCode);
					Toast.makeText(
						appContext, String.format("Обновление не установлено - %s", msg),
						Toast.LENGTH_SHORT
					).show();
				}
				return;
			}

			try
			{
				String apkPath = ApkUpdater.getApkPath();
				File file = new File(apkPath);
				file.setReadable(true, false);

				Uri uri = SessionManager.getFileUri(file, appContext);

				Intent intent = new Intent();

				// ACTION_INSTALL_PACKAGE with bare data is used only when a site name is set and
				// the device runs Android N or later; otherwise ACTION_VIEW carries the MIME type
				// resolved for the URI.
				if (SectionSeeder.getSiteName() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
					intent.setData(uri);
				}
				else
				{
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, CameraUtils.getMimeType(uri, appContext.getContentResolver(), null));
				}
				// The read grant lets the installer open the URI, and NEW_TASK allows starting the
				// activity from a context that may not be an activity.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

				AppLog.logDebug("UPDATER", "About to install new .apk");

				if (appContext != null)
				{
					BaseActivity.startActivitySafely(appContext, intent, "updater:install>" + uri);
				}
			}
			catch (Exception e)
			{
				AppLog.logException(e);
				AppLog.logErrorWithThrowable("UPDATER", "! exception while installing apk", e);

				Toast.makeText(
					appContext, "Не удалось установить обновление",
					Toast.LENGTH_SHORT
				).show();
			}
		}
		finally
		{
			CrashMarker.unmark(this);
			inProgress = false;
		}
	}
}
