/*
 * Drives KTNotificationUtil end to end under Robolectric. Each test schedules notifications with
 * setNotification and lets fireAlarms deliver the scheduled alarms, so KTAlarmReceiver posts them.
 * It then checks the notification panel, the saved tap intents or the id list kept in default
 * shared preferences. setUp builds a fresh launcher Activity and image files before every test,
 * and the helpers share the alarm and notification managers it fetches. Scheduling must come
 * before fireAlarms, because only alarms already registered get fired.
 */
package com.pelnolin.customizednotificationspluginjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class KTNotificationUtilTest {
    /**
     * The folder is the data path the receiver reads images from, and JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    /**
     * Robolectric's view of the alarm service, used to read trigger times and to fire scheduled
     * alarms.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager panel;

    @Before
    public void setUp() throws Exception {
        // startGame must run first, since both managers are fetched from the Activity it returns.
        activity = startGame(folder.getRoot());
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        panel = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /// Plays the game: its launcher Activity and icon, and the two images it writes into dataPath
    static Activity startGame(File dataPath) throws Exception {
        // KTAlarmReceiver asks the package manager for the package's launch intent, so this
        // Activity is registered with a MAIN/LAUNCHER filter; the tap intents checked in
        // canKillAppClearsTheRunningTask point at it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // The receiver falls back to this application icon when the bar image does not decode, as
        // notification 3 in imagesFollowTheFilesAndShowRightSideImage checks.
        activity.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        // As on a device, a file that is missing or no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Real PNG files, 24x24 for the bar and 64x64 for the right side, so that BitmapFactory
        // decodes them to non-null bitmaps.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", new File(dataPath, "bar.png"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(dataPath, "right.png"));
        return activity;
    }

    /// Android's alarm service at work: every due alarm is broadcast and received
    static void fireAlarms(ShadowAlarmManager alarms) {
        // fireAlarm sends each alarm's broadcast whatever its trigger time, and idling the main
        // looper runs the queued onReceive calls so the notifications are posted before the
        // asserts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void schedule(int id, String barImage, boolean showRightSideImage, boolean canKillApp) {
        // The delay of 60 is in seconds, as the 60000 ms gap asserted in the first test shows;
        // putting the id in the title and text tells the notifications apart.
        KTNotificationUtil.setNotification(60, "Title " + id, "Text " + id, id, activity, folder.getRoot().getPath(), showRightSideImage, barImage, "right.png", canKillApp);
    }

    private Notification shown(int id) {
        // Gives null when no active notification has that id, which the cancel and panel tests
        // rely on.
        for (StatusBarNotification n : panel.getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    private String storedIds() {
        // The key is the package name plus a fixed suffix, and "[]" is returned when nothing was
        // ever stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getPackageName() + "kt_custom_scheduled_alarms", "[]");
    }

    @Test
    public void scheduledNotificationShowsOnTheInitializedChannel() {
        KTNotificationUtil.initialize("Rewards", "rewards", "Daily rewards");
        schedule(7, "bar.png", true, false);
        // A delay of 60 puts the trigger at now + 60000 ms, and the assert allows 1000 ms for the
        // time spent between the calls.
        long due = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertEquals(System.currentTimeMillis() + 60000, due, 1000);
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isImmutable());

        fireAlarms(alarms);

        Notification notification = shown(7);
        // The scheduled trigger time reaches the receiver as the timestamp extra, which becomes
        // the notification's when.
        assertEquals(due, notification.when);
        assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 7", notification.extras.getString(Notification.EXTRA_TEXT));
        // Name and description come from initialize, not from the receiver's defaults.
        NotificationChannel channel = panel.getNotificationChannel(notification.getChannelId());
        assertEquals("Rewards", channel.getName());
        assertEquals("Daily rewards", channel.getDescription());
    }

    @Test
    public void imagesFollowTheFilesAndShowRightSideImage() {
        // Notification 1 shows both images, 2 hides the right side image, and 3 names a bar file
        // that does not exist.
        schedule(1, "bar.png", true, false);
        schedule(2, "bar.png", false, false);
        schedule(3, "missing.png", true, false);
        fireAlarms(alarms);

        assertEquals(Icon.TYPE_BITMAP, shown(1).getSmallIcon().getType());
        assertNotNull(shown(1).getLargeIcon());
        assertEquals(Icon.TYPE_BITMAP, shown(2).getSmallIcon().getType());
        assertNull(shown(2).getLargeIcon());
        assertEquals(android.R.drawable.sym_def_app_icon, shown(3).getSmallIcon().getResId());
    }

    @Test
    public void canKillAppClearsTheRunningTask() {
        schedule(1, "bar.png", false, true);
        schedule(2, "bar.png", false, false);
        fireAlarms(alarms);

        // The saved intent is the launch intent, and only canKillApp adds CLEAR_TASK to NEW_TASK.
        Intent killing = shadowOf(shown(1).contentIntent).getSavedIntent();
        Intent resuming = shadowOf(shown(2).contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), killing.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, killing.getFlags());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, resuming.getFlags());
    }

    @Test
    public void cancelNotificationDropsOnlyThatAlarm() {
        schedule(1, "bar.png", false, false);
        schedule(2, "bar.png", false, false);

        // Cancelling id 1 drops it from the stored list, leaving "[2]", and removes its alarm, so
        // firing later posts only 2.
        KTNotificationUtil.cancelNotification(1, activity);

        assertEquals("[2]", storedIds());
        fireAlarms(alarms);
        assertNull(shown(1));
        assertNotNull(shown(2));
    }

    @Test
    public void cancelAllNotificationsDropsEveryAlarm() {
        schedule(1, "bar.png", false, false);
        schedule(2, "bar.png", false, false);

        KTNotificationUtil.cancelAllNotifications(activity);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", storedIds());
    }

    @Test
    public void removingFromThePanelLeavesScheduledAlarms() {
        // Alarm 1 fires and posts before 2 is scheduled, so clearing the panel removes a shown
        // notification while alarm 2 stays pending.
        schedule(1, "bar.png", false, false);
        fireAlarms(alarms);
        schedule(2, "bar.png", false, false);

        KTNotificationUtil.removeNotificationsFromNotificationsPanel(activity);

        assertNull(shown(1));
        fireAlarms(alarms);
        assertNotNull(shown(2));
    }

    @Test
    public void delayBeforeTimeZeroSchedulesNothing() {
        // The trigger time lands before time zero; with now at 1,000,000 s the delay is -1,000,001
        // s, giving -1000 ms. Nothing must be scheduled or stored.
        long delay = -(System.currentTimeMillis() / 1000) - 1;
        KTNotificationUtil.setNotification(delay, "Title", "Text", 1, activity, folder.getRoot().getPath(), false, "bar.png", "right.png", false);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", storedIds());
    }
}
