/*
 * Builds and registers Android notification channels on API 26 and later, turning an integer
 * notification type and a silent flag into a channel. registerAllChannels walks fixed lists of
 * types, builds each channel through buildChannel and hands it to registerChannel, which skips
 * null results. buildChannel takes the id, name and description from getChannelId, getChannelName
 * and getChannelDescription. Small negative types get locally defined texts and fixed ids; other
 * types take their texts from NotificationDispatcher and get ids prefixed with the site slug from
 * SectionSeeder. Channel building and registration do nothing below API 26.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import ru.talvovan.app_288000054297.ApplicationCustom;
import app.sections.SectionSeeder;

public class NotificationChannels {

    /**
     * Audible variant of buildChannel; it returns null under the same conditions.
     */
    public static NotificationChannel create(int typeNotification) {
        return buildChannel(typeNotification, false);
    }

    /**
     * Returns null below API 26, or if constructing and configuring the channel throws. A failure
     * while looking up the ringtone is swallowed, and the channel is still returned. Both variants
     * use high importance; only lights, vibration, lockscreen visibility and sound differ.
     */
    public static NotificationChannel buildChannel(int typeNotification, boolean isSilentNotification) {

        NotificationChannel notificationChannel;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                int importance = NotificationManager.IMPORTANCE_HIGH;
                
                // The silent flag feeds into the id, so the silent and audible variants of one
                // type become separate system channels. This matters because the system fixes a
                // channel's sound and vibration once it has been created.
                notificationChannel = new NotificationChannel(getChannelId(typeNotification, isSilentNotification), getChannelName(typeNotification), importance);
                notificationChannel.setDescription(getChannelDescription(typeNotification));
                if (isSilentNotification) {
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    // Clearing the sound with null makes this channel play nothing.
                    notificationChannel.setSound(null, null);
                } else {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.enableVibration(true);
                    // The pattern alternates off and on durations in milliseconds, starting with a
                    // delay: wait 1000, vibrate 500, pause 500, vibrate 1000, pause 1000.
                    notificationChannel.setVibrationPattern(new long[]{1000, 500, 500, 1000, 1000});
                }
            } catch (Exception e) {
                return null;
            }

            if (!isSilentNotification) {

                try {
                    // The lookup uses the application context rather than a caller-supplied one.
                    // When it yields null, the channel keeps the sound it was constructed with.
                    Uri RingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ApplicationCustom.getAppContext(), RingtoneManager.TYPE_NOTIFICATION);

                    if (RingtoneUri != null) {
                        notificationChannel.setSound(RingtoneUri, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                    }
                } catch (Exception ignore) {
                }
            }
        } else {
            return null;
        }
        return notificationChannel;
    }

    public static void registerChannel(NotificationManager notificationManager, NotificationChannel notificationChannel) {
        // A null manager or a null channel, which buildChannel returns on failure or below API 26,
        // is skipped without error.
        if (notificationManager == null || notificationChannel == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void registerAllChannels(Context context) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Ordinary types get audible channels through create. Their ids carry the site slug
            // and the type number; for example, type 4 becomes slug +
            // ".ApplicationNotificationManager.bn4".
            final int[] types = new int[]{1, 2, 3, 4, 7, 8, 1013};

            for (int t : types) {
                registerChannel(notificationManager, create(t));
            }

            // Silent-only types: 2000 and 2100 get numbered silent ids, while -100 falls to the
            // shared caption-change id, which has no number.
            final int[] silentTypes = new int[]{2000, 2100, -100};

            for (int t : silentTypes) {
                registerChannel(notificationManager, buildChannel(t, true));
            }

            // The messages and push-with-url default channels come in audible/silent pairs,
            // -200/-300 and -400/-500, and each has its own fixed id without the site prefix.
            registerChannel(notificationManager, buildChannel(-200, false));
            registerChannel(notificationManager, buildChannel(-300, true));
            registerChannel(notificationManager, buildChannel(-400, false));
            registerChannel(notificationManager, buildChannel(-500, true));
        }
    }

    /**
     * Each negative pair shares one description; any other type defers to NotificationDispatcher.
     */
    public static String getChannelDescription(int typeNotification) {

        if (typeNotification == -100) {
            return "Актуализация текста уведомлений приложения";
        } else if (typeNotification == -200) {
            return "Новые сообщения от других пользователей в приложении";
        } else if (typeNotification == -300) {
            return "Новые сообщения от других пользователей в приложении";
        } else if (typeNotification == -400) {
            return "Уведомления о новых событиях в приложении";
        } else if (typeNotification == -500) {
            return "Уведомления о новых событиях в приложении";
        } else {
            return NotificationDispatcher.getTypeDescription(typeNotification);
        }
    }

    public static String getChannelId(int typeNotification, boolean isSilentNotification) {
        // the default channel ids are returned without the site prefix
        if (isSilentNotification) {
            String suffix;
            // For silent ids, 2000 yields slug +
            // ".WebdavLoadsNotificationController.wd_silent2000". Every silent type not listed
            // here, -100 included, collapses to one shared id with no type number.
            if (typeNotification == 2000) {
                suffix = String.format(".WebdavLoadsNotificationController.wd_silent%d", typeNotification);
            } else if (typeNotification == 2100) {
                suffix = String.format(".WebdavLoadsNotificationController.wu_silent%d", typeNotification);
            } else if (typeNotification == -500) {
                return "talvovanPushWithUrlDefaultChannelSilent";
            } else if (typeNotification == -300) {
                return "talvovanMessagesDefaultChannelSilent";
            } else {
                suffix = ".ApplicationNotificationManager.silent_caption_change";
            }
            return SectionSeeder.getSiteSlug() + suffix;
        } else {
            // For audible ids, -400 and -200 are fixed. The rest are slug + suffix + type number:
            // 1013 gives slug + ".PushWithUrlController.pwu1013", and an unlisted type such as 5
            // gives slug + "5".
            if (typeNotification == -400) {
                return "talvovanPushWithUrlDefaultChannel";
            } else if (typeNotification == -200) {
                return "talvovanMessagesDefaultChannel";
            } else {
                String suffix;
                if (typeNotification == 2000) {
                    suffix = ".WebdavLoadsNotificationController.wd";
                } else if (typeNotification == 2100) {
                    suffix = ".WebdavLoadsNotificationController.wu";
                } else if (typeNotification == 1013) {
                    suffix = ".PushWithUrlController.pwu";
                } else if (typeNotification == 4) {
                    suffix = ".ApplicationNotificationManager.bn";
                } else if (typeNotification == 8) {
                    suffix = ".ApplicationNotificationManager.mpre";
                } else if (typeNotification == 1) {
                    suffix = ".ApplicationNotificationManager.mfu";
                } else if (typeNotification == 7) {
                    suffix = ".ApplicationNotificationManager.nre";
                } else if (typeNotification == 3) {
                    suffix = ".ApplicationNotificationManager.mre";
                } else if (typeNotification == 2) {
                    suffix = ".ApplicationNotificationManager.imif";
                } else {
                    suffix = "";
                }
                return SectionSeeder.getSiteSlug() + suffix + String.valueOf(typeNotification);
            }
        }
    }

    /**
     * Names mirror getChannelDescription: each negative pair shares a name, and other types defer
     * to NotificationDispatcher's short title.
     */
    public static String getChannelName(int typeNotification) {
        if (typeNotification == -100) {
            return "Обновление уведомлений";
        } else if (typeNotification == -200) {
            return "Новые сообщения";
        } else if (typeNotification == -300) {
            return "Новые сообщения";
        } else if (typeNotification == -400) {
            return "Новые уведомления";
        } else if (typeNotification == -500) {
            return "Новые уведомления";
        } else {
            return NotificationDispatcher.getTypeTitleShort(typeNotification);
        }
    }
}
