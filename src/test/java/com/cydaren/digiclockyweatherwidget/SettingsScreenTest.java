/*
 * Runs MainActivity in Robolectric through the AppTest helpers, with a widget placed and consent
 * given. The tests cover the starting tab, the preview, the bottom button, the alarm intent and
 * the choice of layout. They assert on views, stored preferences and the services and activities
 * the shadows recorded.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsScreenTest extends AppTest {

    @Test
    public void opensOnTheSavedTabWithThePreviewAndLeavingPushesTheSettings() throws InterruptedException {
        ActivityController<MainActivity> controller = launchSettings();
        MainActivity activity = controller.get();
        // The preview must match a fresh render from GfxCreator.getFinalBG, so both must draw from
        // the same stored settings.
        assertTrue(waitForPreview(activity).sameAs(GfxCreator.getFinalBG(activity)));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("BACKGROUNDS", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        Button bottom = activity.findViewById(R.id.setAllBtn);
        assertEquals(app.getString(R.string.set_all_string), bottom.getText().toString());
        // the tab strip moves one tab at a time
        showTab(activity, 1);
        // On tab 0 the bottom button reads exit, and on tab 1 it reads set all again.
        showTab(activity, 0);
        assertEquals(app.getString(R.string.exit_string), bottom.getText().toString());
        showTab(activity, 1);
        assertEquals(app.getString(R.string.set_all_string), bottom.getText().toString());

        // Clearing the started services makes the next one read the service sent after the button
        // press, not one from start-up.
        shadowOf(app).clearStartedServices();
        bottom.performClick();
        assertTrue(activity.isFinishing());
        // The update service is read only after pause, stop and destroy have run.
        controller.pause().stop().destroy();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(DigiClockWeatherWidgetProvider.UpdateService.class.getName(), update.getComponent().getClassName());

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 was current when the button was pressed, and a new activity opens on it, so the
        // current tab persists across launches.
        assertEquals(1, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void alarmButtonSendsTheSetAlarmIntent() throws InterruptedException {
        // The 12-hour system setting is stored before launch, and the picker is expected to follow
        // it.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        MainActivity activity = launchSettings().get();
        showTab(activity, 0);
        View alarmTab = tabs(activity).alarmSectionFragment.getView();
        TimePicker picker = alarmTab.findViewById(R.id.alarmTimePicker);
        assertFalse(picker.is24HourView());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(45);
        ((EditText) alarmTab.findViewById(R.id.alarmEditText)).setText("Wake up");
        alarmTab.findViewById(R.id.alarmBtn).performClick();

        // The intent must carry the picker's hour and minute and the text as the alarm message.
        // The -1 defaults make a missing extra fail.
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Wake up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void tappingALayoutStoresOutlinesAndRedrawsIt() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        showTab(activity, 1);
        // The copy keeps the pixels as they were before the tap, so the later comparison does not
        // see the redrawn bitmap.
        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        View layoutsTab = tabs(activity).layoutsSectionFragment.getView();
        layoutsTab.findViewById(R.id.exampleLayout3).performClick();

        // The default of 1 differs from the expected 3, so a choice that was not saved fails.
        assertEquals(3, prefs().getInt("SelectedLayout", 1));
        // The chosen layout gets a background and layout 1 has none. This test checks only layout
        // 1 among the unchosen ones.
        assertNotNull(layoutsTab.findViewById(R.id.exampleLayout3).getBackground());
        assertNull(layoutsTab.findViewById(R.id.exampleLayout1).getBackground());
        assertFalse(waitForPreview(activity).sameAs(before));
    }
}
