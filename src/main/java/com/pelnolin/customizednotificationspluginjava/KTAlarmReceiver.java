package com.pelnolin.customizednotificationspluginjava;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;

import java.io.File;

import static com.pelnolin.customizednotificationspluginjava.KTNotificationUtil.*;

/// This receiver posts the notification that KTNotificationUtil scheduled, once its alarm is due
public class KTAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String channelId = intent.getStringExtra(channelIdKey);
        NotificationChannel channel = new NotificationChannel(channelId, intent.getStringExtra(channelNameKey), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(intent.getStringExtra(channelDescriptionKey));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that exists again only updates its name and description.
        manager.createNotificationChannel(channel);

        int notificationId = intent.getIntExtra(notificationIdKey, 0);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without CLEAR_TASK the launcher intent brings the running app back as it was.
        if (intent.getBooleanExtra(canKillAppKey, false)) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The id is the request code, so each notification keeps its own flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(intent.getStringExtra(titleKey))
                .setContentText(intent.getStringExtra(messageKey))
                .setWhen(intent.getLongExtra(timeStampKey, 0))
                .setContentIntent(contentIntent);

        String dataPath = intent.getStringExtra(dataPathKey);
        Bitmap barImage = loadImage(dataPath, intent.getStringExtra(barImageKey));
        if (barImage != null) {
            builder.setSmallIcon(Icon.createWithBitmap(barImage));
        } else {
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }
        // The right side image is decoded only when shown; one that does not decode sets no large icon.
        if (intent.getBooleanExtra(showRightSideImageKey, false)) {
            builder.setLargeIcon(loadImage(dataPath, intent.getStringExtra(rightImageKey)));
        }

        manager.notify(notificationId, builder.build());
    }

    /// Returns null when the file is missing or does not decode
    private static Bitmap loadImage(String dataPath, String name) {
        return BitmapFactory.decodeFile(new File(dataPath, name).getPath());
    }
}
