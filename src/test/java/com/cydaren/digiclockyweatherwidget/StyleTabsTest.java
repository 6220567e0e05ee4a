/*
 * Checks the Time, Date and Weather tabs of the settings screen under Robolectric. Each test opens
 * a tab, works its rows and dialogs, and reads back three things: the stored preferences, the
 * row's shown text and the widget preview bitmap. A copy of the preview is kept before a change
 * and compared with the one drawn after it, so each change is shown to reach the picture. Font
 * lists are read from the picker's rows. At the end, the date and weather tabs are switched off to
 * show that their rows open nothing while off.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydaren.digiclockyweatherwidget.customComponents.ColorPickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StyleTabsTest extends AppTest {
    /**
     * Page indexes in the settings pager, as passed to openTab.
     */
    private static final int TIME_TAB = 3;
    private static final int DATE_TAB = 4;
    private static final int WEATHER_TAB = 5;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the rows of a font picker. The dialog's view holds the list as its first child, and
     * only its RelativeLayout children count as rows. Each row has its RadioButton at child index
     * 1.
     */
    private static List<RelativeLayout> fontRows(AlertDialog picker) {
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        List<RelativeLayout> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof RelativeLayout) {
                rows.add((RelativeLayout) list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Presses a dialog button and then runs the main looper, so whatever the button posted is done
     * before the caller checks.
     */
    private static void closeWith(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void timeTabStoresFontAnd24HourAndRedrawsThePreview() throws InterruptedException {
        // The phone is set to 12-hour time first, so with Is24Hour unset the 12h label can only
        // come from following the system setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        MainActivity activity = launchSettings().get();
        View timeTab = openTab(activity, TIME_TAB);
        // A copy is kept as the before picture, separate from whatever bitmap the preview draws
        // next.
        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        // nothing stored: the tab follows the phone, as the widget does
        assertEquals("12h", ((TextView) timeTab.findViewById(R.id.selected24Hour)).getText().toString());

        AlertDialog picker = click(timeTab.findViewById(R.id.selectTimeFontLayout));
        List<RelativeLayout> rows = fontRows(picker);
        // Three rows are expected here. The date tab below also expects three and the weather tab
        // two, each leaving out its own fonts.
        assertEquals("every font but MotorwerkOblique", 3, rows.size());
        // Choosing a row stores the font at once, before OK, and moves the radio check to that
        // row.
        rows.get(1).performClick();
        assertEquals("fonts/QuartzMS.ttf", prefs().getString("SelectedTimeFont", ""));
        assertTrue(((RadioButton) rows.get(1).getChildAt(1)).isChecked());
        assertFalse(((RadioButton) rows.get(0).getChildAt(1)).isChecked());
        closeWith(picker, DialogInterface.BUTTON_POSITIVE);
        Bitmap withFont = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(withFont.sameAs(before));

        // One click on the container flips Is24Hour from unset, which reads as false, to true, and
        // relabels the row 24h.
        timeTab.findViewById(R.id.select24HourContainer).performClick();
        assertTrue(prefs().getBoolean("Is24Hour", false));
        assertEquals("24h", ((TextView) timeTab.findViewById(R.id.selected24Hour)).getText().toString());
        assertFalse(waitForPreview(activity).sameAs(withFont));
    }

    @Test
    public void colourPickerStoresTheColourOnOkAndKeepsItOnCancel() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        View timeTab = openTab(activity, TIME_TAB);
        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);

        ColorPickerDialog picker = (ColorPickerDialog) click(timeTab.findViewById(R.id.selectTimeColorLayout));
        ViewGroup sliders = (ViewGroup) shadowOf(picker).getView();
        ((SeekBar) sliders.getChildAt(3)).setProgress(0); // green
        ((SeekBar) sliders.getChildAt(4)).setProgress(0); // blue
        // With green and blue at 0 the colour is 0xFFFF0000, opaque red. That means alpha and red
        // were already at full when the picker opened.
        int red = picker.getColor();
        assertEquals(0xFFFF0000, red);
        closeWith(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(red, prefs().getInt("SelectedTimeColor", 0));
        GradientDrawable swatch = (GradientDrawable) timeTab.findViewById(R.id.selectTimeColorPreview).getBackground();
        // The row's swatch is a GradientDrawable whose solid colour must match the stored one.
        assertEquals(red, swatch.getColor().getDefaultColor());
        assertFalse(waitForPreview(activity).sameAs(before));

        picker = (ColorPickerDialog) click(timeTab.findViewById(R.id.selectTimeColorLayout));
        ((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(2)).setProgress(0);
        closeWith(picker, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(red, prefs().getInt("SelectedTimeColor", 0));
    }

    @Test
    public void dateTabStoresSizeFormatAndOnOffAndItsRowsRestWhileOff() throws InterruptedException {
        MainActivity activity = launchSettings().get();
        View dateTab = openTab(activity, DATE_TAB);

        AlertDialog fonts = click(dateTab.findViewById(R.id.selectDateFontLayout));
        assertEquals("every font but QuartzMS", 3, fontRows(fonts).size());
        closeWith(fonts, DialogInterface.BUTTON_POSITIVE);

        // The size row opens no dialog. One click steps the stored ratio from the 1 it reads as
        // while unset to 2/3 (0.6666667) and labels it Small. The idle runs the posted update.
        dateTab.findViewById(R.id.selectDateRelativeSizeLayout).performClick();
        idle();
        assertEquals(0.6666667f, prefs().getFloat("SelectedDateToTimeWidth", 1f), 0f);
        assertEquals("Small", ((TextView) dateTab.findViewById(R.id.selectDateRelativeSizePreview)).getText().toString());

        AlertDialog formats = click(dateTab.findViewById(R.id.selectDateFormatContainer));
        ListView list = shadowOf(formats).getView().findViewById(R.id.all_date_formats);
        // Picks the entry at index 3. After OK that index is stored, and the preview row shows
        // today's date formatted with the dateFormat pattern at index 3.
        shadowOf(list).performItemClick(3);
        closeWith(formats, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("SelectedDateFormatIndex", 0));
        String pattern = app.getResources().getStringArray(R.array.dateFormat)[3];
        assertEquals(DateFormat.format(pattern, new Date()).toString(),
                ((TextView) dateTab.findViewById(R.id.selectedDateFormatPreview)).getText().toString());

        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        // Turning the date off stores false, unchecks the box and must change the preview.
        dateTab.findViewById(R.id.toggleDateContainer).performClick();
        assertFalse(prefs().getBoolean("IsDateEnabled", true));
        assertFalse(((CheckBox) dateTab.findViewById(R.id.toggleDate)).isChecked());
        assertFalse(waitForPreview(activity).sameAs(before));

        // Taken before the clicks below. If the size row changes nothing and the format row opens
        // no dialog, the latest dialog is still this one and the ratio stays at 2/3.
        AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        dateTab.findViewById(R.id.selectDateRelativeSizeLayout).performClick();
        assertSame(lastDialog, click(dateTab.findViewById(R.id.selectDateFormatContainer)));
        assertEquals(0.6666667f, prefs().getFloat("SelectedDateToTimeWidth", 1f), 0f);
    }

    @Test
    public void weatherTabConvertsTheScaleSetsTheIntervalUpdatesAndTurnsOff() throws Exception {
        useWeatherStandIn();
        // The stored value 293.15 is paired with the text 20°C and scale C, so it reads as kelvin:
        // 293.15 − 273.15 = 20 °C. The update time is set to now, so no fetch is due before the
        // test asks for one.
        prefs().edit().putFloat("TemperatureValueFloat", 293.15f).putString("TemperatureValueString", "20°C")
                .putString("TemperatureScale", "C").putInt("LocationID", 2643743).putInt("WeatherOperation", 1)
                .putLong("LastWeatherUpdateTime", System.currentTimeMillis()).apply();
        MainActivity activity = launchSettings().get();
        View weatherTab = openTab(activity, WEATHER_TAB);

        AlertDialog fonts = click(weatherTab.findViewById(R.id.selectWeatherFontLayout));
        assertEquals("every font but QuartzMS and BrushScriptStd", 2, fontRows(fonts).size());
        closeWith(fonts, DialogInterface.BUTTON_POSITIVE);

        AlertDialog scale = click(weatherTab.findViewById(R.id.selectTemperatureFormatContainer));
        shadowOf(scale).getView().findViewById(R.id.selectFahrenheit).performClick();
        idle();
        // Choosing Fahrenheit rewrites the stored text from the stored value: 20 × 9/5 + 32 = 68,
        // hence 68°F.
        assertEquals("F", prefs().getString("TemperatureScale", ""));
        assertEquals("68°F", prefs().getString("TemperatureValueString", ""));
        assertEquals("°F", ((TextView) weatherTab.findViewById(R.id.selectedTemperatureFormat)).getText().toString());

        AlertDialog interval = click(weatherTab.findViewById(R.id.selectUpdateIntervalContainer));
        shadowOf(interval).getView().findViewById(R.id.selectUpdate30).performClick();
        idle();
        // The interval dialog stores 30 minutes in place of the 60 an unset interval reads as in
        // this check.
        assertEquals(30, prefs().getInt("WeatherRefreshInterval", 60));
        assertEquals("30 min", ((TextView) weatherTab.findViewById(R.id.selectedUpdateInterval)).getText().toString());

        // update now: London's weather in °F
        interval = click(weatherTab.findViewById(R.id.selectUpdateIntervalContainer));
        shadowOf(interval).getView().findViewById(R.id.selectUpdateNow).performClick();
        // Update now fetches the stored location's weather, and the result arrives later. So the
        // test waits for the new text rather than idling once.
        waitUntil(() -> "51°F".equals(prefs().getString("TemperatureValueString", "")));
        assertEquals("_09d", prefs().getString("WeatherIcon", ""));

        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        // Turning the weather off stores false and changes the preview. After that, the location
        // row opens no dialog, so the latest dialog stays the same object.
        weatherTab.findViewById(R.id.toggleWeatherContainer).performClick();
        assertFalse(prefs().getBoolean("IsWeatherEnabled", true));
        assertFalse(waitForPreview(activity).sameAs(before));
        AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(lastDialog, click(weatherTab.findViewById(R.id.selectLocationContainer)));
    }
}
