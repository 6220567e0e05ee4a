/*
 * Keeps the home-screen clock/weather widget drawn by running a short-lived UpdateService whenever
 * the widget is first placed, gets an update broadcast, or the device's time or time zone changes.
 * Each service start redraws the background bitmap from GfxCreator, pushes it to every instance of
 * this provider, and starts the TimeTickAlarmService alarm. Weather is fetched only when online, a
 * positive LocationID is stored in "AppPrefs", and the refresh interval has passed. When the fetch
 * finishes, WeatherAsyncTaskHelper calls back OnRefreshFinish, which redraws. Removing the last
 * widget stops both the alarm and the service.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherAsyncTaskHelper;

public class DigiClockWeatherWidgetProvider extends AppWidgetProvider
{
    private static final String LOG_TAG = "DigiClockWeathWidg" ;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The superclass call routes the standard widget broadcasts to onEnabled, onUpdate and
        // onDisabled, so only the time broadcasts are handled here.
        super.onReceive(context, intent);
        // PAY ATTENTION TO TIME ...
        if(Intent.ACTION_TIME_CHANGED.equalsIgnoreCase(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equalsIgnoreCase(intent.getAction()))
        {
            //Update
            if(getAllWidgetIds(context).length>0)
                startService(context);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        // The first placed instance redraws at once instead of waiting for the first update
        // broadcast.
        startService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        startService(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        // Alarm and service are both stopped, since either left running would keep redrawing a
        // widget that no longer exists.
        super.onDisabled(context);
        // Stop alarm for time update ...
        new TimeTickAlarmService().stopTimeTickAlarm(context);
        context.stopService(new Intent(context, UpdateService.class));
    }

    public static void startService(Context context)
    {
        // From Android O a background app must use startForegroundService, and the service must
        // then call startForeground soon, which UpdateService.onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, UpdateService.class));
        else
            context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * Returns an empty array when no instance of this provider is on the home screen, which
     * callers test with length > 0.
     */
    private static int [] getAllWidgetIds(Context context)
    {
        ComponentName componentName = new ComponentName(context, DigiClockWeatherWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(componentName);
    }

    public static final class UpdateService extends Service implements WeatherAsyncTaskHelper.RefreshInterface
    {
        private NotificationManager notificationManager;

        @Override
        public void onCreate()
        {
            super.onCreate();
            // GfxCreator is set up here, before update() uses it to build the bitmap.
            GfxCreator.init(this);


            // ZBOG OREO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // A failure to create the channel or go foreground is logged, not rethrown, so the
                // service still goes on to onStartCommand.
                try {
                    final String NOTIFICATION_CHANNEL_ID = "LNA";
                    // IMPORTANCE_NONE keeps the notification that foreground mode requires from
                    // alerting the user.
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Primary Channel", NotificationManager.IMPORTANCE_NONE);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    getNotificationManager().createNotificationChannel(notificationChannel);

                    Notification notificationForGround = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle("Service").build();
                    startForeground(12344321, notificationForGround);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Greska pri kreiranju notificationa za foreground service! \n" + e);
                }
            }


        }

        private NotificationManager getNotificationManager()
        {
            // lazy loading of notification manager
            if(notificationManager == null) notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager;
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            super.onStartCommand(intent, flags, startId);
            // The redraw runs synchronously, and then the service stops itself, so each start is
            // one short pass; START_NOT_STICKY keeps the system from recreating it after it is
            // killed.
            update();
            // Stop service
            stopSelf();
            return START_NOT_STICKY;
        }

        private void update()
        {
            ComponentName componentName = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
            int [] allWidgetIds = getAllWidgetIds(this);

            if(allWidgetIds.length>0)
            {
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                // The weather task starts only if the device is online, a LocationID above 0 is
                // stored (a missing key reads as -1), and isWeatherUpdateNeeded is true; the
                // widget is still redrawn with the data it already has.
                if(MainActivity.isOnline(this) && prefs.getInt("LocationID",-1)>0 && isWeatherUpdateNeeded(this))
                {
                    new WeatherAsyncTaskHelper(this,this);
                }

                GfxCreator.recreateFinalBG(this);
                // Get the layout for the App Widget and attach an on-click listener
                RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.design_1_layout_n);
                updateViews.setImageViewBitmap(R.id.bgID, GfxCreator.getFinalBG(getApplicationContext()));
                Intent intent= new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Setting the data to the intent's own URI form folds its extras into the data,
                // which Intent equality compares, so PendingIntents that differ only in extras are
                // not merged.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                updateViews.setOnClickPendingIntent(R.id.widget_home, PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
                // Push update for this widget to the home screen
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                // Updating by ComponentName sends the same views to every instance of this
                // provider.
                appWidgetManager.updateAppWidget(componentName, updateViews);
            }

            // Start time update if we have widgets
            if(allWidgetIds.length>0)
            {
                // The alarm is restarted on each pass, and only while at least one widget exists.
                new TimeTickAlarmService().startTimeTickAlarm(this);
            }
        }

        public static boolean isWeatherUpdateNeeded(Context context)
        {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            // With no stored time it always returns true, so the first pass always fetches.
            if (prefs.contains("LastWeatherUpdateTime"))
            {
                // The interval is stored in minutes with a default of 60; for example 60 * 60 *
                // 1000 = 3,600,000 ms, so an update stored 30 minutes ago (1,800,000 ms elapsed)
                // returns false.
                long timeIntervalMillis =  prefs.getInt("WeatherRefreshInterval", 60) * 60 * 1000;
                long lastUpdateTime = prefs.getLong("LastWeatherUpdateTime", 0);

                if(System.currentTimeMillis() - lastUpdateTime < timeIntervalMillis)
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void OnRefreshFinish(Context context)
        {
            // Refresh widget skin ...
            update();
        }
    }
}
