package com.cydaren.digiclockyweatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

class AlarmService
{
    private  Context mContext;
    private AlarmManager am;
    private PendingIntent alarmSender;

    static final String ACTION_SHOW_NOTIFICATION_SUFFIX=".AlarmService.action.SHOW_NOTIFICATION";

    AlarmService(Context context)
    {
        mContext=context;
    }

    void startAlarm()
    {
        //This sets an alarm using alarm manager

        final int oneHour=60*60*1000;
        final int minPreDelay=5*60*1000;        //notification cannot be closer then 5 minutes from now

        Intent launchIntent = new Intent(mContext, AlarmReceiver.class);
        launchIntent.setAction(BuildConfig.APPLICATION_ID + ACTION_SHOW_NOTIFICATION_SUFFIX);

        alarmSender = PendingIntent.getBroadcast(mContext, 0, launchIntent, 0);
        am=(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);


        //Use the notification time stored earlier, moved to at least minutes from now, or create a new one
        long timeNow=System.currentTimeMillis();
        long timeToSet;

        SharedPreferences preferences=mContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (preferences.contains("NextNotificationTime")) {
            timeToSet = preferences.getLong("NextNotificationTime", 0);
            if (timeNow > timeToSet - minPreDelay) {
                timeToSet = timeNow + minPreDelay;
            }
        } else {

            //schedule the first unlock 34, 24 or 14 hours ahead depending on the current hour
            Calendar now=Calendar.getInstance();
            final int nowHour=now.get(Calendar.HOUR_OF_DAY);
            final int hoursToAdd=(nowHour<10)?34:
                                 (nowHour<20)?24:
                                              14;

            timeToSet = timeNow + (hoursToAdd*oneHour);
        }

        preferences.edit().putLong("NextNotificationTime", timeToSet).apply();

        am.set(AlarmManager.RTC_WAKEUP, timeToSet, alarmSender);

    }

    void stopAlarm()
    {
        am=(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (am != null && alarmSender != null)
            am.cancel(alarmSender);

        alarmSender=null;
        am=null;
    }


}
