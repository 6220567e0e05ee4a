/*
 * Receives the custom tick alarm and, only for ACTION_CUSTOM_TIME_TICK, starts the widget
 * provider's service through DigiClockWeatherWidgetProvider.startService.
 */
package com.cydaren.digiclockyweatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeTickAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(TimeTickAlarmService.ACTION_CUSTOM_TIME_TICK.equalsIgnoreCase(intent.getAction())) {
            DigiClockWeatherWidgetProvider.startService(context);
        }
    }
}
