/*
 * Schedules local notifications as wake-up alarms that broadcast to KTAlarmReceiver, and keeps the
 * scheduled ids as a JSON list in the default shared preferences so they can be cancelled later.
 * setNotification packs the content and the current channel settings into intent extras and
 * registers an alarm keyed by the notification id, then records that id. cancelNotification
 * removes one alarm and its id, and cancelAllNotifications walks the stored list. Channel settings
 * are static state that initialize sets, so it must run before scheduling for its values to apply.
 */
package com.pelnolin.customizednotificationspluginjava;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public final class KTNotificationUtil {    
    /**
     * Intent extra names under which scheduling stores each value; whatever reads these intents
     * must use the same strings.
     */
    public static final String titleKey = "title";
    public static final String messageKey = "message";
    public static final String channelIdKey = "channelId";
    public static final String channelNameKey = "channelName";
    public static final String channelDescriptionKey = "channelDescription";
    public static final String notificationIdKey = "notificationId";
    public static final String timeStampKey = "timeStamp";
    public static final String dataPathKey = "dataPath";
    public static final String barImageKey = "barImage";
    public static final String rightImageKey = "rightImage";
    public static final String canKillAppKey = "canKillApp";
    public static final String showRightSideImageKey = "showRightSideImage";
    /**
     * Suffix of the preference key for the id list; the package name is prefixed to it.
     */
    private static final String sTagAlarms = "kt_custom_scheduled_alarms";

    /**
     * Defaults used until initialize replaces them.
     */
    private static String channelName = "Sample Channel";
    private static String channelId = "com.pelnolin.customizednotificationsplugin.customapp";
    private static String channelDescription = "";

    private static boolean hasAlarm(Context ctx, Intent intent, int reqCode) {
        return PendingIntent.getBroadcast(ctx, reqCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }
    private static void saveAlarmId(Context ctx, int id) {
        final List<Integer> alarms = getAlarmIds(ctx);
        // Ids are kept unique, so scheduling the same id again still leaves one entry.
        if (alarms.contains(id)) return;
        alarms.add(id);
        saveIdsInPreferences(ctx, alarms);
    }

    private static void removeAlarmId(Context ctx, int id) {
        final List<Integer> alarms = getAlarmIds(ctx);
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i) == id) {
                alarms.remove(i);
            }
        }
        saveIdsInPreferences(ctx, alarms);
    }

    /**
     * Reads the stored JSON array, for example "[3,7]" gives [3, 7]; an absent key gives an empty
     * list, and a parse error returns whatever ids were read before it.
     */
    private static List<Integer> getAlarmIds(Context ctx) {
        final List<Integer> ids = new ArrayList<Integer>();

        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            JSONArray arr = new JSONArray(pref.getString(ctx.getPackageName() + sTagAlarms, "[]"));

            for (int i = 0; i < arr.length(); i++) {
                ids.add(arr.getInt(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return ids;
    }

    /**
     * Overwrites the whole stored list; apply writes asynchronously.
     */
    private static void saveIdsInPreferences(Context ctx, List<Integer> alarms) {
        JSONArray arr = new JSONArray();
        for (int id : alarms) arr.put(id);

        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        edit.putString(ctx.getPackageName() + sTagAlarms, arr.toString());
        edit.apply();
    }

    private static void scheduleNotification(long delay, String title, String message, int notificationId, Activity activity, String dataPath, String barImage, String rightImage, boolean showRightSideImage, boolean canKillApp) {
        // The delay is in seconds, so a delay of 60 at time T gives T + 60000 ms.
        long futureInMillis = Calendar.getInstance().getTimeInMillis() + (delay * 1000);
        // A delay negative enough to land at or before the epoch schedules nothing and records no
        // id.
        if (futureInMillis > 0) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            Intent notificationIntent = new Intent(activity.getApplicationContext(), KTAlarmReceiver.class);
            notificationIntent.putExtra(channelIdKey, channelId);
            notificationIntent.putExtra(channelNameKey, channelName);
            notificationIntent.putExtra(channelDescriptionKey, channelDescription);
            notificationIntent.putExtra(titleKey, title);
            notificationIntent.putExtra(messageKey, message);
            notificationIntent.putExtra(notificationIdKey, notificationId);
            notificationIntent.putExtra(timeStampKey, futureInMillis);
            notificationIntent.putExtra(dataPathKey, dataPath);
            notificationIntent.putExtra(barImageKey, barImage);
            notificationIntent.putExtra(rightImageKey, rightImage);
            notificationIntent.putExtra(canKillAppKey, canKillApp);
            notificationIntent.putExtra(showRightSideImageKey, showRightSideImage);

            // The notification id is the request code, so each id gets its own pending intent, and
            // FLAG_CANCEL_CURRENT replaces an earlier one with the same id so the new extras take
            // effect.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // RTC_WAKEUP uses wall-clock time and wakes the device; the system may adjust delivery
            // time for alarms registered with set.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            saveAlarmId(activity, notificationId);
        }
    } 

    /// This function schedules a notification with the given title and message
    /// - Parameter delay: How long to wait, in seconds, to send notification
    public static void setNotification(long delay, String title, String message, int notifId, Activity activity, String dataPath, boolean showRightSideImage, String barImage, String rightImage, boolean canKillApp) {
        scheduleNotification(delay, title, message, notifId, activity, dataPath, barImage, rightImage, showRightSideImage, canKillApp);
    }

    /// This function initializes the values of channel name, id etc
    /// - Parameter name: Name of the channel 
    /// - Parameter id: Id of the channel 
    /// - Parameter desc: Description of the channel
    public static void initialize(String name, String id, String desc) {
      // Only affects notifications scheduled after this call, since the values are copied into
      // each intent when it is scheduled.
      KTNotificationUtil.channelName = name;
      KTNotificationUtil.channelId = id;
      KTNotificationUtil.channelDescription = desc;
    }

    /// This function cancels a notification by removing the notification from pending so it doesn't show once the timer with this notification id has passed
    /// - Parameter notificationId: Id of notification to cancel
    public static void cancelNotification(int notificationId, Activity activity) {
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // Extras are not part of pending intent matching, so an intent with the same receiver
        // class and request code is enough to find the scheduled alarm.
        Intent intent = new Intent(activity.getApplicationContext(), KTAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        // The id is dropped from the stored list even if no alarm was pending.
        removeAlarmId(activity, notificationId);
    } 

    /// This function cancels all pending notifications
    public static void cancelAllNotifications(Activity activity) {
        // The list is read once before the loop, so the removals made by cancelNotification do not
        // change what is iterated.
        for (int id: getAlarmIds(activity)) {
             cancelNotification(id, activity);
        }
    } 

    /// This functions removes all notifications from notification panel
    public static void removeNotificationsFromNotificationsPanel(Activity activity) {
        // Clears notifications already shown by this app; pending alarms and the stored id list
        // are left untouched.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    } 
}
