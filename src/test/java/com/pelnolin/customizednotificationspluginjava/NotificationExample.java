/*
 * Runs the plugin's whole flow once and prints what reaches the notification panel. The game
 * Activity and images come from KTNotificationUtilTest.startGame, three notifications are
 * scheduled, one is cancelled, and every remaining alarm is fired. Each posted notification is
 * printed with its channel, texts, icons and tap flags.
 */
package com.pelnolin.customizednotificationspluginjava;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/// The example: it plays the game's part, Robolectric plays Android, and it prints the panel
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        // Reusing startGame gives the launcher Activity the receiver needs and the bar.png and
        // right.png files.
        Activity activity = KTNotificationUtilTest.startGame(folder.getRoot());
        String dataPath = folder.getRoot().getPath();

        KTNotificationUtil.initialize("Game news", "game_news", "News from the game");
        KTNotificationUtil.setNotification(60, "Energy full", "Come back and play", 1, activity, dataPath, true, "bar.png", "right.png", true);
        KTNotificationUtil.setNotification(120, "Daily reward", "Your reward waits", 2, activity, dataPath, false, "bar.png", "right.png", false);
        KTNotificationUtil.setNotification(180, "Cancelled", "Never shown", 3, activity, dataPath, false, "bar.png", "right.png", false);
        // Id 3 is cancelled before the alarms fire, so only ids 1 and 2 reach the panel.
        KTNotificationUtil.cancelNotification(3, activity);
        // All alarms fire at once, whatever their delays of 60 and 120 seconds.
        KTNotificationUtilTest.fireAlarms(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)));

        NotificationManager panel = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : panel.getActiveNotifications()) {
            Notification n = shown.getNotification();
            // The tap flags print 0x10008000 (NEW_TASK and CLEAR_TASK) for id 1, which may kill
            // the app, and 0x10000000 for id 2.
            System.out.println("id " + shown.getId() + ", channel " + n.getChannelId()
                    + ", title " + n.extras.getString(Notification.EXTRA_TITLE) + ", text " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", bitmap small icon " + (n.getSmallIcon().getType() == Icon.TYPE_BITMAP) + ", large icon " + (n.getLargeIcon() != null)
                    + ", tap flags 0x" + Integer.toHexString(shadowOf(n.contentIntent).getSavedIntent().getFlags()));
        }
    }
}
