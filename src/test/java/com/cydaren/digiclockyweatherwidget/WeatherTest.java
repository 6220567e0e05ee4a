package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherHttpClient;

import org.junit.Test;

import java.net.ServerSocket;

public class WeatherTest extends AppTest {
    private static final int WEATHER_TAB = 5;
    private static final long MINUTE = 60_000L;

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static void waitForList(LinearLayout list, String firstEntry) throws InterruptedException {
        waitUntil(() -> list.getChildCount() > 0 && firstEntry.equals(text(list.getChildAt(0))));
    }

    private MainActivity activity;
    private View weatherTab;

    /** The weather tab's location dialog, on the settings screen, with the weather stand-in. */
    private AlertDialog openLocationDialog() throws Exception {
        useWeatherStandIn();
        activity = launchSettings().get();
        weatherTab = openTab(activity, WEATHER_TAB);
        return click(weatherTab.findViewById(R.id.selectLocationContainer));
    }

    @Test
    public void searchingListsMatchingCitiesAndChoosingOneShowsItsWeather() throws Exception {
        AlertDialog dialog = openLocationDialog();
        LinearLayout list = dialog.findViewById(R.id.locationListContainer);

        ((EditText) dialog.findViewById(R.id.locationEditText)).setText("par");
        waitForList(list, "Paris, FR");
        assertEquals(3, list.getChildCount());
        assertEquals("Parma, IT", text(list.getChildAt(1)));
        assertEquals("Paramaribo, SR", text(list.getChildAt(2)));
        assertTrue("results are cached per text", prefs().contains("SEARCH_STRING_par"));

        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        list.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2988507, prefs().getInt("LocationID", -1));
        assertEquals("Paris, FR", text(weatherTab.findViewById(R.id.selectedLocation)));
        waitUntil(() -> "12°C".equals(prefs().getString("TemperatureValueString", "")));
        assertEquals("_04d", prefs().getString("WeatherIcon", ""));
        assertFalse(waitForPreview(activity).sameAs(before));

        // an empty field lists My locations
        AlertDialog again = click(weatherTab.findViewById(R.id.selectLocationContainer));
        LinearLayout myLocations = again.findViewById(R.id.locationListContainer);
        assertEquals(1, myLocations.getChildCount());
        assertEquals("Paris, FR", text(myLocations.getChildAt(0)));
    }

    @Test
    public void searchTellsOfNoResultsAnUnreachableServiceAndNoNetwork() throws Exception {
        AlertDialog dialog = openLocationDialog();
        LinearLayout list = dialog.findViewById(R.id.locationListContainer);
        EditText field = dialog.findViewById(R.id.locationEditText);

        field.setText("xyz");
        waitForList(list, "--- No results ---");

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        setStatic(WeatherHttpClient.class, "lastServerAvailabilityCheckTime", 0L); // the 20 s check has run out
        field.setText("qwe");
        waitForList(list, "- Weather unavailable -");

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        field.setText("rom");
        waitForList(list, "--- No network ---");
    }

    @Test
    public void aWidgetUpdateFetchesStaleWeatherAndRedraws() throws Exception {
        useWeatherStandIn();
        prefs().edit().putInt("LocationID", 3169070).putInt("WeatherOperation", 1)
                .putLong("LastWeatherUpdateTime", System.currentTimeMillis() - 61 * MINUTE).apply();
        int widgetId = placeWidget();
        runUpdateService();
        waitUntil(() -> "19°C".equals(prefs().getString("TemperatureValueString", "")));
        assertEquals("_11d", prefs().getString("WeatherIcon", ""));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.bgID)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(GfxCreator.getFinalBG(app)));
    }

    @Test
    public void weatherIsFetchedOnlyOnceTheRefreshIntervalHasPassed() {
        assertTrue("never fetched", DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
        prefs().edit().putLong("LastWeatherUpdateTime", System.currentTimeMillis() - 59 * MINUTE).apply();
        assertFalse(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
        prefs().edit().putInt("WeatherRefreshInterval", 30).apply();
        assertTrue(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
    }

    @Test
    public void aCityTheServiceDoesNotKnowClearsTheWeather() throws Exception {
        useWeatherStandIn();
        prefs().edit().putInt("LocationID", 1).putInt("WeatherOperation", 1)
                .putString("TemperatureValueString", "19°C").putString("WeatherIcon", "_11d").apply();
        placeWidget();
        runUpdateService();
        waitUntil(() -> "".equals(prefs().getString("WeatherIcon", "?")));
        assertEquals("--°C", prefs().getString("TemperatureValueString", ""));
    }
}
