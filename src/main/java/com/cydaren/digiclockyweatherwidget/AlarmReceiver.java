/*
 * Handles device boot and the scheduled unlock alarm for daily skins. After a boot it re-arms the
 * alarm through AlarmService if any skin is still locked. When the alarm fires, it unlocks the
 * next skin through LordOfTheSkins and clears the stored alarm time. If locked skins remain, it
 * schedules the next alarm. It then either tells a running MainActivity over local broadcasts or
 * posts a status-bar notification showing the new skin's picture, in which case it also stores the
 * skin number in preferences.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Used both to create the channel and to build the notification, so the two must stay equal or
     * the notification has no channel on Android O and later.
     */
    private static final String NOTIFICATIONS_CHANNEL_ID_NEW_SKINS = "com.cydaren.digiclockyweatherwidget";

    @Override
    public void onReceive(Context context, Intent intent) {
        LordOfTheSkins lordOfTheSkins = LordOfTheSkins.getInstance(context);

        // A null intent or action becomes an empty string, so the equalsIgnoreCase checks below
        // cannot throw and neither branch matches.
        String action = (intent!=null)? intent.getAction():null;
        if (action== null){action="";}

        //When device is started - restart our alarm service

        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms set with AlarmManager do not survive a reboot, so the alarm is re-armed here,
            // but only while something is left to unlock.
            if (lordOfTheSkins.isThereAnyLockedSkin()) {
                restartAlarm(context);
            }

        } else if (action.equalsIgnoreCase(BuildConfig.APPLICATION_ID + AlarmService.ACTION_SHOW_NOTIFICATION_SUFFIX)) {
            // Only a positive result is acted on; zero or less leaves the unlock state,
            // preferences and alarm unchanged.
            int numOfSkinToUnlock=lordOfTheSkins.findNextOrderNumOfSkinToUnlock();
            if (numOfSkinToUnlock > 0) {
                // unlockSkin takes no argument, so the order number must be set before it is
                // called.
                lordOfTheSkins.setOrderNumOfSkinToUnlock(numOfSkinToUnlock);
                lordOfTheSkins.unlockSkin();

                //make sure the next notification will be set for another time
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().remove("NextNotificationTime").apply();

                //set another alarm for next one
                if (lordOfTheSkins.isThereAnyLockedSkin())
                    restartAlarm(context);

                //If a main activity is currently active - let it know to refresh and show the dialog
                if (MainActivity.isThereActiveInstance()) {
                    // The unlocked skin number travels as an int extra so the activity can refresh
                    // that item; a second broadcast then asks it to show the dialog.
                    Intent sendIntent = new Intent("ACTION_REFRESH_UNLOCKED_ITEM");
                    sendIntent.putExtra( "EXTRA_UNLOCKED_ITEM_NUM_KEY", numOfSkinToUnlock);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG"));

                } else {
                    //show status bar notification with picture of new daily wallpaper
                    showNotification(context, numOfSkinToUnlock);
                }
            }
        }
    }

    /**
     * A new AlarmService has no stored sender, so stopAlarm here only resets fields. The
     * replacement comes from startAlarm, whose set call with an equal PendingIntent replaces any
     * earlier alarm for the same action.
     */
    private void restartAlarm(Context context) {
        AlarmService alarmService = new AlarmService(context);
        alarmService.stopAlarm();
        alarmService.startAlarm();
    }

    private void showNotification(Context context, final int numberOfUnlockedSkin) {
        //intent to launch the app
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK makes the
        // app open on a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle= context.getString(R.string.notification_from_backgrounds);

        //Create note with a picture of the new skin, an action button and an intent to open the app
        final String imageResPrefix="skin";

        //load a picture resource
        int fullPictureResourceId = context.getResources().getIdentifier(imageResPrefix+numberOfUnlockedSkin, "drawable", context.getPackageName());
        // The drawable name is built from the prefix and the number, e.g. skin number 7 looks up
        // "skin7" in the drawable resources.
        final Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(), fullPictureResourceId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null; then nothing is posted, but the preferences below are
        // still written.
        if (notificationManager!=null) {
            // Notification channels exist only from Android O, so older devices take the
            // NotificationCompat path without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Icon icon = Icon.createWithResource(context, R.drawable.ic_launcher);
                Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, context.getString(R.string.notification_icon_text), pendingIntent);

                NotificationChannel notificationChannel = new NotificationChannel(
                        NOTIFICATIONS_CHANNEL_ID_NEW_SKINS,
                        context.getString(R.string.notifications_channel_name_new_backgrounds),
                        NotificationManager.IMPORTANCE_HIGH);

                // The channel must exist before notify is called on O and later.
                notificationManager.createNotificationChannel(notificationChannel);
                Notification note = new Notification.Builder(context, NOTIFICATIONS_CHANNEL_ID_NEW_SKINS)
                        .setContentTitle(contentTitle)
                        .setContentText(context.getString(R.string.notification_main_text))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(bitMap))
                        .addAction(actionBuilder.build())
                        .setAutoCancel(true)
                        .build();

                // A fixed notification id means a later unlock replaces the earlier notification
                // instead of stacking.
                notificationManager.notify(1250, note);

            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(contentTitle)
                        .setContentText(context.getString(R.string.notification_main_text))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitMap))
                        .setContentIntent(pendingIntent)
                        .addAction (R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), pendingIntent);

                // Same id as the O branch, so both paths replace one notification.
                notificationManager.notify(1250, notificationBuilder.build());
            }
        }


        // Reached only when a notification was shown, not when an active MainActivity was told
        // through local broadcasts.
        SharedPreferences sharedPreferences=context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putInt("NumberOfUnlockedBackgrounds", numberOfUnlockedSkin)
                .putInt("CurrentTab", 2)
                .apply();

    }

}
