/*
 * Builds Android notifications and posts them through the system notification manager under one
 * fixed id, so each new message replaces the one already shown instead of stacking. Both public
 * senders share the private builder, which sets the channel, content, sound and light defaults and
 * icons. They then differ only in the style they apply: expandable text, or a big picture with the
 * content as its summary.
 */
package com.zenratra.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds and posts the push notification: plain text, or big-picture when given a picture.
 */
public class NotifyUtil {
    private static final int NOTIFY_ID = 1001;
    private static final String CHANNEL_ID = "push";
    private final Context context;
    private final NotificationManager manager;

    public NotifyUtil(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void sendMessage(PendingIntent intent, int smallIcon, Bitmap largeIcon, String ticker,
                            String title, String content, boolean sound, boolean vibrate, boolean lights) {
        Notification.Builder builder = builder(intent, smallIcon, largeIcon, ticker, title, content, sound, vibrate, lights);
        // Big-text style lets long content expand past one line in the notification shade.
        builder.setStyle(new Notification.BigTextStyle().bigText(content));
        manager.notify(NOTIFY_ID, builder.build());
    }

    public void sendMessageBigPic(PendingIntent intent, int smallIcon, Bitmap largeIcon, Bitmap bigPic, String ticker,
                                  String title, String content, boolean sound, boolean vibrate, boolean lights) {
        Notification.Builder builder = builder(intent, smallIcon, largeIcon, ticker, title, content, sound, vibrate, lights);
        // In the expanded view the picture fills the notification and the content appears as the
        // summary beneath it.
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPic).setSummaryText(content));
        manager.notify(NOTIFY_ID, builder.build());
    }

    private Notification.Builder builder(PendingIntent intent, int smallIcon, Bitmap largeIcon, String ticker,
                                         String title, String content, boolean sound, boolean vibrate, boolean lights) {
        Notification.Builder builder;
        // From Android O a builder needs a channel; creating a channel whose id already exists
        // does not add a second one, so calling this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppUtils.getAppName(context), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Each flag adds its platform default bit: for example sound true, vibrate false, lights
        // true gives DEFAULT_SOUND | DEFAULT_LIGHTS, which is 1 | 4 = 5.
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0)
                | (lights ? Notification.DEFAULT_LIGHTS : 0);
        // Auto-cancel removes the notification once it is tapped, and the when time is stamped at
        // build time.
        builder.setContentIntent(intent)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        // Without a large icon the notification shows only the small icon.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder;
    }
}
