/*
 * Schedules and cancels a one-shot RTC_WAKEUP alarm that broadcasts ACTION_CUSTOM_TIME_TICK to
 * TimeTickAlarmReceiver at the next minute boundary. startTimeTickAlarm sets one alarm per call,
 * so repeated ticks need another call. stopTimeTickAlarm cancels a pending alarm by rebuilding an
 * equal PendingIntent, so it works on a different instance from the one that started the alarm.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class TimeTickAlarmService {
    public static final String ACTION_CUSTOM_TIME_TICK="ACTION_CUSTOM_TIME_TICK";

    private AlarmManager mAlarmManager;
    private PendingIntent mTimeTickAlarmPendingIntent;

    public void startTimeTickAlarm(Context context) {
        mTimeTickAlarmPendingIntent = createPendingIntent(context);

        long currentTimeMillis = System.currentTimeMillis();

        // fire at the start of the next minute
        Calendar calendar = Calendar.getInstance();
        int currentSeconds = calendar.get(Calendar.SECOND);
        // Subtracts the elapsed seconds of the current minute from one minute ahead. For example,
        // at 12:00:42.300, now + 60000 - 42000 equals now + 18000, which is 12:01:00.300.
        long milliseconds = ((currentTimeMillis + 60 * 1000) - currentSeconds * 1000);

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 19, set() may defer delivery, so setExact is used there to keep the tick on
        // time.
        if(mAlarmManager != null)
            if (Build.VERSION.SDK_INT >= 19)
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, milliseconds,
                        mTimeTickAlarmPendingIntent);
            else
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, milliseconds, mTimeTickAlarmPendingIntent);
    }

    public void stopTimeTickAlarm(Context context) {
        // An intent with the same component, action and request code 0 matches the PendingIntent
        // passed to the AlarmManager, so cancel removes that alarm.
        mTimeTickAlarmPendingIntent = createPendingIntent(context);

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(mAlarmManager != null && mTimeTickAlarmPendingIntent != null)
            mAlarmManager.cancel(mTimeTickAlarmPendingIntent);

        mTimeTickAlarmPendingIntent = null;
        mAlarmManager = null;
    }

    private PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, TimeTickAlarmReceiver.class);
        intent.setAction(ACTION_CUSTOM_TIME_TICK);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
