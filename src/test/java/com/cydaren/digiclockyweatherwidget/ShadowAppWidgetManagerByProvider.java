package com.cydaren.digiclockyweatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part that Robolectric leaves out: an update sent for a provider reaches each of its
 * placed widgets, as the home screen does.
 */
@Implements(AppWidgetManager.class)
public class ShadowAppWidgetManagerByProvider extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
