/*
 * Turns incoming push messages into system notifications. A push whose tag equals getPushTag is
 * queued as a NotifyTask that opens the contacts menu with the carried URL. A "notify" or
 * "remove_notify" operation is shown at once through showNotification, after a check that the
 * referenced message was not already received from the server or from an earlier push. Both paths
 * pick the icon and accent color from the active site type and the branded icon resources, and
 * handlePush refreshes contacts for the push key whichever branch it takes.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.NotificationResponseActivity;
import ru.talvovan.app_288000054297.R;

public class UrlPushNotifier
{
	/**
	 * Loads the drawable for getIconResId() through the application context and converts it to a
	 * bitmap for the large icon; a load failure is logged and leaves the drawable null before the
	 * conversion.
	 */
	public static Bitmap getNotificationIcon()
	{
		Bitmap icon = null;
		int iconResId = getIconResId();
		if (iconResId >= 0)
		{
			Context context = ApplicationCustom.getAppContext();
			Drawable image = null;
			try
			{
				image = ResourceUtils.loadDrawable(context, iconResId);
			}
			catch (Exception e) { AppLog.logException(e); AppLog.logError("URLPUSHC", "except getBitmapByObjType for pwu"); }
			icon = ResourceUtils.toBitmap(image, "pwu", false);
		}
		return icon;
	}

	/**
	 * Starts from the generic notification icon. Only for the unassigned site type does it look up
	 * "vmg_branded_application_icon", then "branded_application_icon_original", taking the first
	 * id above 0; a null context or any exception keeps the default.
	 */
	public static int getIconResId()
	{
		int iconResId = R.drawable.vmg_app_icon_for_notifications;
		if (SectionSeeder.isUnassignedType())
		{
			try
			{
				Context context = ApplicationCustom.getAppContext();

				if(context != null)
				{
					int brandedIconId = ResourceHelper.getDrawableId(context, "vmg_branded_application_icon");
					if(brandedIconId <= 0)
						brandedIconId = ResourceHelper.getDrawableId(context, "branded_application_icon_original");
					if(brandedIconId > 0)
						iconResId = brandedIconId;
				}
			}
			catch (Exception ignore)  {}
		}
		return iconResId;
	}

	/**
	 * Tag identifying URL pushes for this account, e.g. an id of 42 gives "42_userpushwithurl";
	 * isPushMessage and handlePush compare incoming tags against it.
	 */
	public static String getPushTag()
	{
		return String.format("%d_%s", NetClient.getRvsIdOrDefault(), "userpushwithurl");
	}


	/**
	 * Builds the tap action for showNotification: it opens NotificationResponseActivity with
	 * object type 1013 and the URL, plus "msg=<key>;" as extra data when an event key exists.
	 */
	public static PendingIntent createContentIntent(String url, String tag, Context context, SessionManager.IntPair additionalElmKey)
	{
		Intent intent = new Intent(context, NotificationResponseActivity.class);
		BundleUtils.putInt(intent, "npa_start_obj_type", 1013);
		BundleUtils.putString(intent, "npa_start_notification", url);
		String additionalData = additionalElmKey != null ? String.format("msg=%s;", additionalElmKey.toString()) : "";
		if (additionalData.length() > 0)
		{
			BundleUtils.putString(intent, "npa_additional_data", additionalData);
		}
		// The time-based action makes each intent distinct under Intent.filterEquals, so with
		// request code 1013 and FLAG_UPDATE_CURRENT a new notification does not overwrite the
		// extras of an earlier one's PendingIntent.
		intent.setAction("ru.talvovan.app_288000054297" + Long.toString(System.currentTimeMillis()));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(
			context, 1013, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return contentIntent;
	}


	/**
	 * Returns true for a tag equal to getPushTag(), or for a notification-center push whose key is
	 * "notify" or "remove_notify"; when both key and tag are null it returns false at once.
	 */
	public static boolean isPushMessage(String pushKey, boolean notifCenterPush, String tag)
	{
		if (pushKey == null && tag == null)
			return false;
		if (tag != null && tag.equals(getPushTag()))
			return true;
		if (notifCenterPush && ("notify".equals(pushKey) || "remove_notify".equals(pushKey)))
			return true;
		return false;
	}


	/**
	 * Dispatches on the tag first and on the operation second; null or empty payloads are dropped
	 * in both branches, and any other push ends without a notification.
	 */
	public static void handlePush(String pushKey, String operation, String pushTag, String rawTitle, String rawMessage, Map<String, String> payload, Context context)
	{
		try
		{
			if (pushTag != null && pushTag.equals(getPushTag()))
			{
				if (payload == null || payload.size() == 0)
				{
					return;
				}
				String url = TextUtils2.defaultIfNull(payload.get("own_url"), "");
				String title = TextUtils2.toUtf8(rawTitle);
				String message = TextUtils2.toUtf8(rawMessage);

				// The URL push is deferred to a NotifyTask run under a wake lock with delay 0;
				// because trackPush is true, the task refreshes contacts again after posting.
				JobQueue.addJobToWakeLock(new NotifyTask(pushTag, title, message, pushKey, url, context, true), 0, context);
				return;
			}

			if (operation != null && (operation.equals("notify") || operation.equals("remove_notify")))
			{
				if (payload == null || payload.size() == 0)
				{
					return;
				}
				String title = TextUtils2.toUtf8(TextUtils2.defaultIfNull(payload.get("title"), ""));
				String message = TextUtils2.toUtf8(TextUtils2.defaultIfNull(payload.get("message"), ""));
				String url = TextUtils2.defaultIfNull(payload.get("url_to"), "");
				// Without "unique_notification_tag", all such pushes share one default tag, so
				// with the fixed id 1 in showNotification each one replaces the previous one.
				pushTag = TextUtils2.defaultIfNull(payload.get("unique_notification_tag"), String.format("%s.%s.notification_tag", "ru.talvovan.app_288000054297", "URLPUSHC"));

				int serId = TextUtils2.parseIntOrDefault(payload.get("serid"), -1);
				int numId = TextUtils2.parseIntOrDefault(payload.get("numid"), -1);
				int date = TextUtils2.parseIntOrDefault(payload.get("date"), 0);
				int forumCatId = TextUtils2.parseIntOrDefault(payload.get("forum_cat_id"), -1);
				int forumEl = TextUtils2.parseIntOrDefault(payload.get("forum_el_id"), -1);

				SessionManager.IntPair eventKey = null;
				// Deduplication applies only when all four ids are positive. The event is saved
				// before it is displayed, so a repeat of the same serid/numid pair is caught by
				// isReceivedFromPush.
				if (serId > 0 && numId > 0 && forumCatId > 0 && forumEl > 0)
				{
					eventKey = new SessionManager.IntPair(serId, numId);
					if (DbQueries.ChannelQueries.isReceivedFromServer(serId, numId))
					{
						AppLog.logError("URLPUSHC", "no need to add push - msg is already received from server!");
						return;
					}

					if (DbQueries.EventQueries.isReceivedFromPush(serId, numId))
					{
						AppLog.logError("URLPUSHC", "no need to add push - msg is already received from push!");
						return;
					}

					DbQueries.EventQueries.saveEvent(serId, numId, forumEl, forumCatId, date);
				}

				showNotification(context, title, message, url, pushTag, eventKey);
				return;
			}
		}
		finally
		{
			// Runs after every branch, including early returns and exceptions.
			ContactsRefresher.refreshContacts(pushKey, context, false);
		}
	}

	/**
	 * Posts under pushTag with id 1 on the channel for key 1013; a notification with the same tag
	 * and id is replaced.
	 */
	private static void showNotification(Context context, String title, String message, String url, String pushTag, SessionManager.IntPair additionalElmKey)
	{
		NotificationManager nm = (NotificationManager)ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
		{
			return;
		}
		title = TextUtils2.defaultIfNull(title, "");
		message = TextUtils2.defaultIfNull(message, "");

		NotificationCompat.Builder builder;
		// On Android O and later, sound, lights and vibration come from the channel, so
		// setDefaults below is applied only on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = NotificationChannels.getChannelId(1013, false);
			builder = new NotificationCompat.Builder(context, channelId);
		}
		else
		{
			builder = new NotificationCompat.Builder(context);
		}

		// The rvs and inner-com site types use a black accent; all others use #6C7496.
		boolean isInner = (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType());
		String bgcolor = isInner ? "#000000" : "#6C7496";

		builder.setLargeIcon(getNotificationIcon()).setSmallIcon(getIconResId()).
			setColor(Color.parseColor(bgcolor)).setContentTitle(title).
			setContentText(message);
		builder.setPriority(android.app.Notification.PRIORITY_HIGH);

		PendingIntent contentIntent = createContentIntent(url, pushTag, context, additionalElmKey);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS |
				android.app.Notification.DEFAULT_SOUND |
				android.app.Notification.DEFAULT_VIBRATE);
		}

		Notification notif = builder.build();
		UiHelper.applyNotificationStyle(context, notif.contentView, getIconResId(), getIconResId());
		nm.notify(pushTag, 1, notif);
	}







	/**
	 * Posts the URL-push notification from a queued job, using the stored context for the manager,
	 * the icon lookup and the intent. It uses id 0, channel key -400 and a tap intent to
	 * ContactsMainMenuActivity that carries own_url.
	 */
	private static class NotifyTask implements Runnable
	{
		private String pushTag = null;
		private String title = null;
		private String message = null;
		private String pushKey = null;
		private String url = null;
		private Context context = null;
		/**
		 * When true, run() refreshes contacts for pushKey after posting.
		 */
		private boolean trackPush = true;


		public NotifyTask(String pushTag, String title, String message, String pushKey, String url, Context context, boolean trackPush)
		{
			this.pushTag = pushTag;
			this.title = title;
			this.message = message;
			this.pushKey = pushKey;
			this.url = url;
			this.context = context;
			this.trackPush = trackPush;
		}

		/**
		 * Same as the outer getNotificationIcon, but resolves resources through the task's own
		 * context instead of the application context.
		 */
		public Bitmap getNotificationIcon()
		{
			Bitmap icon = null;
			int iconResId = getIconResId();
			if (iconResId >= 0)
			{
				Context context = this.context;

				Drawable image = null;
				try
				{
					image = ResourceUtils.loadDrawable(context, iconResId);
				}
				catch (Exception e)
				{
					AppLog.logException(e);
				}
				icon = ResourceUtils.toBitmap(image, "pwu", false);
			}
			return icon;
		}

		/**
		 * Same branded-icon lookup as the outer getIconResId, done with the task's context.
		 */
		public int getIconResId()
		{
			int iconResId = R.drawable.vmg_app_icon_for_notifications;
			if(SectionSeeder.isUnassignedType())
			{
				try
				{
					Context context = this.context;
					if(context != null)
					{
						int brandedIconId = ResourceHelper.getDrawableId(context, "vmg_branded_application_icon");
						if(brandedIconId <= 0)
							brandedIconId = ResourceHelper.getDrawableId(context, "branded_application_icon_original");
						if(brandedIconId > 0)
							iconResId = brandedIconId;
					}
				}
				catch (Exception ignore)  {}
			}
			return iconResId;
		}
		
		/**
		 * Does nothing once user authorization has failed; otherwise it builds and posts the
		 * notification, then refreshes contacts if trackPush is set.
		 */
		@Override
		public void run()
		{
			if (SessionManager.isUserAuthFailed())
			{
				return;
			}

			NotificationManager nm = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null)
				return;
			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String channelId = NotificationChannels.getChannelId(-400, false);
				builder = new NotificationCompat.Builder(this.context, channelId);
			}
			else
			{
				builder = new NotificationCompat.Builder(this.context);
			}

			boolean isInner = (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType());
			String bgcolor = isInner ? "#000000" : "#6C7496";

			builder.setLargeIcon(getNotificationIcon()).setSmallIcon(getIconResId()).
				setColor(Color.parseColor(bgcolor)).setContentTitle(this.title).
				setContentText(this.message);
			builder.setPriority(android.app.Notification.PRIORITY_HIGH);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE);
			}

			Intent intent = new Intent(this.context, ContactsMainMenuActivity.class);
			BundleUtils.putString(intent, "own_url", this.url);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With no action and request code 0, every URL push resolves to the same
			// PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras, so a tap on an older
			// notification also opens the latest own_url.
			builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			builder.setAutoCancel(true);

			Notification notif = builder.build();
			UiHelper.applyNotificationStyle(this.context, notif.contentView, getIconResId(), getIconResId());
			// Posted under pushTag with id 0, so a later push with the same tag replaces it;
			// handlePush creates every task with the getPushTag() value.
			nm.notify(this.pushTag, 0, notif);

			if (this.trackPush)
			{
				ContactsRefresher.refreshContacts(this.pushKey, context, false);
			}
		}
	}
}
