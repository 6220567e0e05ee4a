/*
 * Tests the weather side of the app under Robolectric. It covers the location search dialog on the
 * weather tab, widget updates that fetch weather when it is due, and replies for a city the
 * service does not know. useWeatherStandIn is called before any fetch, and the tests expect fixed
 * temperatures and icon codes for each place. Search results and fetched weather arrive after the
 * triggering call returns, so the tests wait on a condition with waitUntil. The location tests
 * share the controller, activity and weather tab that openLocationDialog keeps in fields.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherHttpClient;
import com.cydaren.digiclockyweatherwidget.parsers.JSONWeatherParser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;

public class WeatherTest extends AppTest {
    private static final int WEATHER_TAB = 5;
    /**
     * Milliseconds in a minute, used to set the last update time back by whole minutes.
     */
    private static final long MINUTE = 60_000L;

    /**
     * Returns the text of a TextView and an empty string for any other view. A row of another type
     * then fails the wait's check instead of throwing.
     */
    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Polls until the list's first row reads firstEntry, so a first row left over from an earlier
     * search does not end the wait.
     */
    private static void waitForList(LinearLayout list, String firstEntry) throws InterruptedException {
        waitUntil(() -> list.getChildCount() > 0 && firstEntry.equals(text(list.getChildAt(0))));
    }

    /**
     * Kept so a test can recreate the activity, as a rotation would.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View weatherTab;

    /** The weather tab's location dialog, on the settings screen, with the weather stand-in. */
    private AlertDialog openLocationDialog() throws Exception {
        useWeatherStandIn();
        controller = launchSettings();
        activity = controller.get();
        weatherTab = openTab(activity, WEATHER_TAB);
        return click(weatherTab.findViewById(R.id.selectLocationContainer));
    }

    @Test
    public void searchingListsMatchingCitiesAndChoosingOneShowsItsWeather() throws Exception {
        // a saved place whose ID holds Paris's ID
        prefs().edit().putString("MyLocationsIdsList", "12988507").putString("MyLocation12988507", "Ville, FR").apply();
        AlertDialog dialog = openLocationDialog();
        LinearLayout list = dialog.findViewById(R.id.locationListContainer);

        ((EditText) dialog.findViewById(R.id.locationEditText)).setText("par");
        waitForList(list, "Paris, FR");
        assertEquals(3, list.getChildCount());
        assertEquals("Parma, IT", text(list.getChildAt(1)));
        assertEquals("Paramaribo, SR", text(list.getChildAt(2)));
        assertTrue("results are cached per text", prefs().contains("SEARCH_STRING_par"));

        Bitmap before = waitForPreview(activity).copy(Bitmap.Config.ARGB_8888, false);
        // Clicking a row closes the dialog, stores the place's ID, shows its name on the tab and
        // fetches its weather.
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
        // Two rows: the just-chosen Paris comes first, and the saved place is still listed. Its ID
        // 12988507 contains 2988507, yet Paris is added as its own entry.
        assertEquals(2, myLocations.getChildCount());
        assertEquals("Paris, FR", text(myLocations.getChildAt(0)));
        assertEquals("Ville, FR", text(myLocations.getChildAt(1)));

        // after a rotation the search fills the list of the page that is shown
        again.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() builds a new MainActivity as a configuration change does. The weather tab is
        // opened again on it, and the search must fill the new dialog's list.
        activity = controller.recreate().get();
        AlertDialog afterRotation = click(openTab(activity, WEATHER_TAB).findViewById(R.id.selectLocationContainer));
        ((EditText) afterRotation.findViewById(R.id.locationEditText)).setText("rom");
        waitForList(afterRotation.findViewById(R.id.locationListContainer), "Rome, IT");
    }

    @Test
    public void searchTellsOfNoResultsAnUnreachableServiceAndNoNetwork() throws Exception {
        AlertDialog dialog = openLocationDialog();
        LinearLayout list = dialog.findViewById(R.id.locationListContainer);
        EditText field = dialog.findViewById(R.id.locationEditText);

        field.setText("xyz");
        waitForList(list, "--- No results ---");
        View noResults = list.getChildAt(0);
        // Two seconds of looper time would let any delayed new request run. The first row must
        // still be the same view object, so the stored empty answer was reused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame("the stored empty answer is not asked for again", noResults, list.getChildAt(0));

        int closedPort;
        // Binding port 0 takes a free port, and leaving the block closes it again, so nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Sending HTTPS through that closed port is how the next search finds the service
        // unreachable.
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        setStatic(WeatherHttpClient.class, "lastServerAvailabilityCheckTime", 0L); // the 20 s check has run out
        field.setText("qwe");
        waitForList(list, "- Weather unavailable -");

        // With no active network, the search reports No network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        field.setText("rom");
        waitForList(list, "--- No network ---");
    }

    @Test
    public void aWidgetUpdateFetchesStaleWeatherAndRedraws() throws Exception {
        useWeatherStandIn();
        // The last update was 61 minutes ago, past the interval used when none is stored, so the
        // update service must fetch.
        prefs().edit().putInt("LocationID", 3169070).putInt("WeatherOperation", 1)
                .putLong("LastWeatherUpdateTime", System.currentTimeMillis() - 61 * MINUTE).apply();
        int widgetId = placeWidget();
        runUpdateService();
        waitUntil(() -> "19°C".equals(prefs().getString("TemperatureValueString", "")));
        assertEquals("_11d", prefs().getString("WeatherIcon", ""));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.bgID)).getDrawable()).getBitmap();
        // The widget must show exactly the background GfxCreator builds from the current settings.
        assertTrue(shown.sameAs(GfxCreator.getFinalBG(app)));
    }

    @Test
    public void weatherIsFetchedOnlyOnceTheRefreshIntervalHasPassed() {
        // With no last update time stored, a fetch is needed.
        assertTrue("never fetched", DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
        prefs().edit().putLong("LastWeatherUpdateTime", System.currentTimeMillis() - 59 * MINUTE).apply();
        // At 59 minutes ago with no interval stored, a fetch is not yet due, so the unset interval
        // is longer than 59 minutes.
        assertFalse(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
        prefs().edit().putInt("WeatherRefreshInterval", 30).apply();
        // A 30-minute interval makes the same 59 minutes overdue.
        assertTrue(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(app));
    }

    @Test
    public void aCityTheServiceDoesNotKnowClearsTheWeather() throws Exception {
        useWeatherStandIn();
        // ID 1 is a city the service does not know. The old 19°C and _11d are stored first so that
        // clearing them can be seen.
        prefs().edit().putInt("LocationID", 1).putInt("WeatherOperation", 1)
                .putString("TemperatureValueString", "19°C").putString("WeatherIcon", "_11d").apply();
        placeWidget();
        runUpdateService();
        // The default "?" means the wait ends only once WeatherIcon is stored as an empty string,
        // not while it is unset.
        waitUntil(() -> "".equals(prefs().getString("WeatherIcon", "?")));
        assertEquals("--°C", prefs().getString("TemperatureValueString", ""));
        // so is a reply that names the city but holds no weather entry
        assertNull(JSONWeatherParser.getWeather("{\"coord\":{\"lon\":2.35,\"lat\":48.85},"
                + "\"sys\":{\"country\":\"FR\",\"sunrise\":1,\"sunset\":2},\"name\":\"Paris\",\"weather\":[]}").location);
    }
}
