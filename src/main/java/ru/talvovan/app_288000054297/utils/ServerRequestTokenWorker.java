/*
 * Registers or unregisters this device's push token with the app server. doWork reads the flags
 * and tokens from the job's input data, takes the sender id from PushTracker and passes them to
 * makeRequestToServer. That method builds a JSON body, fills the server URL template with
 * section-dependent ids and the auth token, and POSTs it. A 200 reply records the token and
 * register time in PushTracker, and a 412 reply sets the wrong-app-id flag in SessionManager. The
 * job succeeds only when the request got a 200, or when registration is skipped because user auth
 * already failed.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.session.NetClient;
import app.session.SessionManager;

import app.sections.SectionSeeder;

import app.text.TextUtils2;

import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.PushTracker;
import app.ui.UserAgentHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerRequestTokenWorker extends Worker {
	public ServerRequestTokenWorker(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	/**
	 * Always returns the same string: the package name followed by
	 * ".serverrequesttokenworkerrequest".
	 */
	public static String getWorkTag() {
		String workTag = String.format("%s.serverrequesttokenworkerrequest", "ru.talvovan.app_288000054297");
		return workTag;
	}

	/**
	 * Returns true on a 200 response, and also when registration is skipped after an auth failure.
	 * It returns false for a missing token, for any other status code or for an exception while
	 * connecting; exceptions thrown while building the URL propagate to the caller.
	 */
	public static boolean makeRequestToServer(boolean register_token, String token, String lastToken, boolean onDeviceBootComplete, String senderId) {
		boolean requestSended = false;
		String url = "";
		// адрес для логов, без токена авторизации
		String logUrl = "";
		String jsonParams;
		String responseResult = "ok";

		String logStr = String.format("ServerRequestTokenWorker.makeRequestToServer register=%s token=%s last=%s boot=%s senderId=%s", String.valueOf(register_token), TextUtils2.defaultIfNull(token, "empty"), TextUtils2.defaultIfNull(lastToken, "empty"), String.valueOf(onDeviceBootComplete), TextUtils2.defaultIfNull(senderId, "empty"));
		SessionManager.logEvent("TOKENTEST", logStr);

		if (register_token) {
			// если при регистрации была ошибка auth, то токен не регистрируем
			if (SessionManager.isUserAuthFailed()) {
				return true;
			}
		}

		// When registering, "token" carries the new token and "expires" is 86400; when
		// unregistering, "token" carries lastToken and "expires" is 0. A null token prints as
		// "null".
		jsonParams = String.format("{\r\n" +
						"\"action\": \"REGISTER\",\r\n" +
						"\"token\": \"%s\",\r\n" +
						"\"expires\": \"%d\",\r\n" +
						"\"device\": \"%s\",\r\n" +
						"\"app_version\": \"%d\",\r\n" +
						"\"lasttoken\": \"%s\",\r\n" +
						"\"bootcomplete\": \"%s\",\r\n" +
						"\"project_number\": \"%s\"\r\n" +
						"}",
				register_token ? token : lastToken, register_token ? 86400 : 0, SessionManager.getEncodedModel(), SessionManager.getProtocolVersion(), lastToken, String.valueOf(onDeviceBootComplete), senderId);
		try {
			if (register_token) {
				// Registration without a token stops here with false, before any network work; the
				// finally block still logs "no_token".
				if (token != null && token.length() > 0) {
					responseResult = "ok";
					AppLog.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer token -> " + token);
				}
				else {
					responseResult = "no_token";
					AppLog.logWarning("WORKER", "ServerRequestTokenWorker.makeRequestToServer !!! no token");
					return false;
				}
			}

			int rvsId = NetClient.getRvsIdOrDefault();

			String urlTemplate = AppConfig.getServerUrlTemplate();

			// RVS and inner-com sections fill a third template argument with the current RVS id;
			// other sections use only the default RVS id and the job counter.
			if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType()) {
				int dstRvsId = NetClient.getCurrentRvsId();
				url = String.format(urlTemplate, rvsId, NetClient.getInstance().getJobCounter(), dstRvsId);
			}
			else {
				url = String.format(urlTemplate, rvsId, NetClient.getInstance().getJobCounter());
			}

			final String authToken = SessionManager.buildAuthToken(rvsId, NetClient.getLoginName());
			final String appName = SectionSeeder.sanitizedName();
			// logUrl is taken after only the app name has been replaced, so it must be built
			// before the auth token goes into url.
			logUrl = url.replace("__APP_NAME__", appName);
			url = url.replace("__AUTH_TOKEN__", authToken);
			url = url.replace("__APP_NAME__", appName);

			SessionManager.initSsl();

			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) (new URL(url).openConnection());
				UserAgentHelper.applyUserAgent(connection);
				connection.setDoOutput(true);
				// With redirects off, a 3xx reply reaches the status check and counts as a
				// failure.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);
				try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
					wr.writeBytes(jsonParams);
					wr.flush();
				}

				int respCode = connection.getResponseCode();
				if (respCode == 200) {
					// The response body is read and discarded.
					TextUtils2.readStreamAsString(connection.getInputStream());
					if (register_token) {
						PushTracker.saveToken(token);
						// A successful registration clears the wrong-app-id flag that a 412 reply
						// sets below.
						SessionManager.setUserTokenWrongAppId(false);

						responseResult += ">registered";
					}
					else {
						responseResult += ">unregistered";
					}
					requestSended = true;
					// Stores the current time on register and 0 on unregister.
					PushTracker.saveRegisterTime(register_token ? System.currentTimeMillis() : 0);
					AppLog.logInfo("WORKER", String.format("%s token ok", register_token ? "register" : "unregister"));

				}
				else {
					responseResult = String.format("wrong_code=%d", respCode);
					AppLog.logError("WORKER", String.format("ServerRequestTokenWorker.makeRequestToServer wrong response_code=%d url=%s", respCode, logUrl));
					AppLog.logResponseHeaders(connection);

					// 412: сервер не принял app_id приложения
					if (respCode == HttpURLConnection.HTTP_PRECON_FAILED) {
						AppLog.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer wrong appId from json!!! url="+ logUrl);
						SessionManager.setUserTokenWrongAppId(true);
					}
				}
			}
			catch (Exception e) {
				responseResult = "exception " + e.getMessage();
				AppLog.logException(e);
				AppLog.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer exception url=" + logUrl);
			}
		}
		finally {
			String logRes = String.format("%s url=%s", responseResult, logUrl);
			AppLog.logService("makeRequestToServer result=" + logRes);
			AppLog.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer result=" + logRes);
		}

		return requestSended;
	}

	/**
	 * Skips the server and reports success when registering after an auth failure, while
	 * unregistering always makes the request. Missing input data or any exception yields failure,
	 * which WorkManager does not retry.
	 */
	@Override
	public ListenableWorker.Result doWork() {
		SessionManager.logEvent("TOKENTEST", "ServerRequestTokenWorker.doWork");

		boolean requestSended = false;
		try {
			androidx.work.Data inputParams = getInputData();
			if (inputParams != null) {
				boolean register_token = inputParams.getBoolean("register_token", false);
				String token = inputParams.getString("token");
				String lastToken = inputParams.getString("last_token");
				boolean onDeviceBootComplete = inputParams.getBoolean("on_device_boot", false);

				String senderId = PushTracker.getSenderId();
				if (register_token) {
					if (SessionManager.isUserAuthFailed()) {
						requestSended = true;
					} else {
						requestSended = makeRequestToServer(register_token, token, lastToken, onDeviceBootComplete, senderId);
					}
				}
				else {
					requestSended = makeRequestToServer(register_token, token, lastToken, onDeviceBootComplete, senderId);
				}
			}
		}
		catch (Exception e) {
			// любая ошибка считается неудачей
			requestSended = false;
		}

		String logResult = String.format("requestWorker res=%s <<" , String.valueOf(requestSended));
		AppLog.logService(logResult);

		if (requestSended) {
			return ListenableWorker.Result.success();
		}
		else {
			return ListenableWorker.Result.failure();
		}
	}
}
