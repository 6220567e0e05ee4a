/*
 * Robolectric tests that drive the widget from the outside: they place a widget, run the update
 * service, and compare the widget's shown image with GfxCreator's final background bitmap. They
 * also check that a tap starts MainActivity, that the four layouts and the transparent skin draw
 * differently, and that a weekday date is not clipped. The last test checks that the minute alarm
 * is rescheduled after each tick and is gone once the provider is disabled. GfxCreator's state is
 * static and is rebuilt from preferences, so each test writes the preferences it needs before
 * calling recreateFinalBG.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetTest extends AppTest {

    private Bitmap widgetBitmap(int widgetId) {
        // Reads the view Robolectric rendered for this widget id; the cast throws if the bgID
        // image does not hold a BitmapDrawable.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.bgID)).getDrawable()).getBitmap();
    }

    /**
     * Accepts only a whole minute (second 0) strictly after now and at most 60 s ahead; for
     * example, at 12:00:45 only 12:01:00 passes.
     */
    private static void assertAtTheNextMinute(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.SECOND));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
    }

    @Test
    public void placedWidgetShowsTheClockBitmapAndATapOpensTheSettings() {
        int widgetId = placeWidget();
        runUpdateService();

        assertTrue(widgetBitmap(widgetId).sameAs(GfxCreator.getFinalBG(app)));

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widget_home).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void everyLayoutAndTheTransparentSkinDraw() {
        prefs().edit().putString("TemperatureValueString", "21°C").putString("WeatherIcon", "_01d").apply();
        List<Bitmap> layouts = new ArrayList<>();
        for (int layout = 1; layout <= 4; layout++) {
            prefs().edit().putInt("SelectedLayout", layout).apply();
            GfxCreator.recreateFinalBG(app);
            // A separate copy of each result is kept, so the comparison never sees what getFinalBG
            // returns after the next redraw.
            layouts.add(GfxCreator.getFinalBG(app).copy(Bitmap.Config.ARGB_8888, false));
        }
        // Checks all 6 pairs of the 4 layouts; the message numbers layouts from 1, matching
        // SelectedLayout.
        for (int i = 0; i < layouts.size(); i++) {
            for (int j = i + 1; j < layouts.size(); j++) {
                assertFalse("layouts " + (i + 1) + " and " + (j + 1) + " look alike", layouts.get(i).sameAs(layouts.get(j)));
            }
        }

        prefs().edit().putInt("CurrentBackground", 3).apply();
        GfxCreator.recreateFinalBG(app);
        Bitmap transparent = GfxCreator.getFinalBG(app);
        // cut to the band the clock uses, with nothing behind it
        assertTrue(transparent.getHeight() < layouts.get(0).getHeight());
        // Shifting right by 24 leaves the alpha byte, so 0 means the corner pixel is fully
        // transparent.
        assertEquals(0, transparent.getPixel(0, 0) >>> 24);
    }

    @Test
    public void aWeekdayNameIsDrawnWhole() throws ReflectiveOperationException {
        // "EEEE": every weekday name has a letter that reaches below the line
        prefs().edit().putInt("SelectedDateFormatIndex", 4).apply();
        GfxCreator.recreateFinalBG(app);
        // Reads GfxCreator's private static fields by reflection.
        Bitmap date = (Bitmap) getStatic(GfxCreator.class, "dateBitmap");
        Rect copied = (Rect) getStatic(GfxCreator.class, "dateRect");
        int lowestPainted = -1;
        // Scans every pixel; lowestPainted ends as the largest row with nonzero alpha, or -1 if
        // nothing is drawn.
        for (int y = 0; y < date.getHeight(); y++) {
            for (int x = 0; x < date.getWidth(); x++) {
                if (date.getPixel(x, y) >>> 24 != 0) {
                    lowestPainted = y;
                }
            }
        }
        assertTrue(copied.bottom <= date.getHeight());
        // A Rect bottom is exclusive, so the lowest painted row must be below it for the descender
        // to be inside the copied area.
        assertTrue(lowestPainted >= 0 && lowestPainted < copied.bottom);
    }

    @Test
    public void tickAlarmRedrawsEachMinuteUntilTheLastWidgetIsRemoved() {
        int widgetId = placeWidget();
        runUpdateService();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, tick.type);
        assertAtTheNextMinute(tick);

        // the tick reaches the receiver, which starts the update service
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(tick);
        // Idling the main looper delivers the fired broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(DigiClockWeatherWidgetProvider.UpdateService.class.getName(), update.getComponent().getClassName());
        runUpdateService();
        assertTrue(widgetBitmap(widgetId).sameAs(GfxCreator.getFinalBG(app)));
        // Exactly one alarm after the redraw: rescheduling replaces the tick rather than adding a
        // second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertAtTheNextMinute(alarms.peekNextScheduledAlarm());

        // a time-zone change redraws
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());

        // the last widget is removed: no more ticks
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, DigiClockWeatherWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means no alarm is left after the provider receives the disabled broadcast.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
