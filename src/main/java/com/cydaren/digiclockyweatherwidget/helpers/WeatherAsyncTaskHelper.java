/*
 * Fetches current weather or a location search in the background and writes the results into the
 * "AppPrefs" shared preferences. Constructing a helper starts the work: it loads and shuffles the
 * API keys once, optionally clears stored weather, decides whether a request may start, and
 * launches a JSONWeatherTask2. The task's doInBackground calls WeatherHttpClient and
 * JSONWeatherParser, trying keys in turn. Its onPostExecute either stores a Weather as display
 * strings or hands search results to WeatherSettingsSectionFragment, then notifies the
 * RefreshInterface listener. Static fields carry state across helper instances: the running flag
 * and its start time, the preferences and the single live task.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.fragments.WeatherSettingsSectionFragment;
import com.cydaren.digiclockyweatherwidget.models.LocationSearchResults;
import com.cydaren.digiclockyweatherwidget.models.Weather;
import com.cydaren.digiclockyweatherwidget.parsers.JSONWeatherParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class WeatherAsyncTaskHelper {

    public static final String LOG_TAG = "WeatherAsyncTaskHelper";
    /**
     * When true, the next online construction blanks the stored temperature and icon, drops the
     * running flag and then resets this to false.
     */
    public static boolean shouldClearWeatherInfo;
    /**
     * Marks a task in flight; together with lastStartTime it blocks new weather refreshes for at
     * most 60 seconds after a start.
     */
    private static boolean isAsyncTaskAlreadyStarted;
    private static long lastStartTime;
    /**
     * Search text used when WeatherOperation is not 1; if it is null the query stays empty and the
     * task returns null without any request.
     */
    public static String searchString;

    private RefreshInterface mListener = null;
    private Context context;
    private static SharedPreferences prefs;

    //api keys from resources, tried in shuffled order
    private static List<String> apiAppIdsList;


    /**
     * One live task is shared by all helpers; starting a new one cancels the old, and a cancelled
     * AsyncTask skips onPostExecute, so only the newest result is stored and reported.
     */
    private static JSONWeatherTask2 taskInstance;

    public WeatherAsyncTaskHelper(Context ctx, RefreshInterface iListener){
        initWeatherAsyncTaskHelper(ctx, iListener);
    }

    private void initWeatherAsyncTaskHelper(Context ctx, RefreshInterface iListener){
        context = ctx;

        if(apiAppIdsList == null) {
            // Keys are loaded and shuffled only on first construction, so the order then stays
            // fixed for the life of the static list.
            String[] appIds = context.getResources().getStringArray(R.array.api_app_ids);
            apiAppIdsList = new ArrayList<>(Arrays.asList(appIds));
            Collections.shuffle(apiAppIdsList);
        }

        // When offline, nothing else happens: no clear, no task, and the listener is never called.
        if(!MainActivity.isOnline(ctx))
            return;

        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        if(WeatherAsyncTaskHelper.shouldClearWeatherInfo){
            storeNoWeatherInfo();
            //reset flag
            WeatherAsyncTaskHelper.shouldClearWeatherInfo = false;
            isAsyncTaskAlreadyStarted = false;
        }
        // The running flag is cleared when a task finishes, and trusted for at most 60 seconds, so
        // a task that never finished cannot block later refreshes forever.
        if(System.currentTimeMillis() > lastStartTime + 60000L){
            isAsyncTaskAlreadyStarted = false;

        }
        // Only weather refreshes (operation 1) are skipped while a task runs; any other operation
        // goes ahead and cancels the running task below.
        if(isAsyncTaskAlreadyStarted && prefs.getInt("WeatherOperation", 1) == 1){
            return;
        }

        lastStartTime = System.currentTimeMillis();
        isAsyncTaskAlreadyStarted = true;

        mListener = iListener;

        // A missing "WeatherOperation" reads as 1 here, as at the guard above and in
        // doInBackground.
        int weatherOperation = prefs.getInt("WeatherOperation", 1);
        String query = "";
        if(weatherOperation == 1){
            // The saved location id becomes the query text; with no id saved the query is "-1".
            query = "" + prefs.getInt("LocationID", -1);
        } else if (searchString != null){
            query = searchString;
        }
        if(taskInstance != null){
            taskInstance.cancel(true);
            taskInstance = null;
        }
        taskInstance = new JSONWeatherTask2();
        taskInstance.query = query;
        taskInstance.execute(query);
    }

    private void storeWeatherInfo(Weather weather){
        if(weather != null && weather.location != null){
            storeCorrectWeatherInfo(weather);
        } else {
            storeNoWeatherInfo();
        }
    }

    private void storeCorrectWeatherInfo(Weather weather){
        // The value is in Kelvin: 300 K becomes 26.85, shown as "27°C", or with scale "F" 26.85 *
        // 1.8 + 32 = 80.33, shown as "80°F".
        float temp = weather.temperature.getTemp();
        String temperatureValueString = "";
        if(prefs.getString("TemperatureScale","").equalsIgnoreCase("F")) {
            temperatureValueString = String.valueOf(Math.round(WeatherAsyncTaskHelper.kelvinToFahrenheit(temp))) + "\u00B0F";
        } else {
            temperatureValueString = String.valueOf(Math.round(WeatherAsyncTaskHelper.kelvinToCelsius(temp))) + "\u00B0C";
        }

        // The raw Kelvin value is kept beside the formatted text, and the icon code is stored with
        // a leading underscore.
        prefs.edit()
                .putLong("LastWeatherUpdateTime", System.currentTimeMillis())
                .putFloat("TemperatureValueFloat",temp)
                .putString("TemperatureValueString", temperatureValueString)
                .putString("WeatherIcon", "_" + weather.currentCondition.getIcon())
                .apply();
    }

    /**
     * Only the shown text and icon are blanked; TemperatureValueFloat and LastWeatherUpdateTime
     * keep their last values.
     */
    private void storeNoWeatherInfo(){
        String temperatureValueString;
        //reset weather
        if(prefs.getString("TemperatureScale","").equalsIgnoreCase("F")) {
            temperatureValueString = "--\u00B0F";
        } else {
            temperatureValueString = "--\u00B0C";
        }
        prefs.edit()
                .putString("TemperatureValueString", temperatureValueString)
                .putString("WeatherIcon", "")
                .apply();
    }

    public interface RefreshInterface{
        void OnRefreshFinish(Context ctx);
    }

    public static float kelvinToCelsius(float kelvin){
        return (float) (kelvin - 273.15);
    }

    public static float kelvinToFahrenheit(float kelvin) {
        return (float) ((kelvin - 273.15) * 1.8f + 32);
    }




    /**
     * Declared as an inner class, so it uses the creating helper's context and mListener.
     */
    public class JSONWeatherTask2 extends AsyncTask<String, Void, Object> {
        String query;

        private int currentOperation;

        @Override
        protected Object doInBackground(String... params) {
            // The operation is read again at run time, so the preference at that moment decides
            // which request is made.
            currentOperation = prefs.getInt("WeatherOperation", 1);

            String encoded_params;
            try {
                encoded_params = URLEncoder.encode(params[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fallback encoding with the platform default charset.
                encoded_params = URLEncoder.encode(params[0]);
            }


            // Keys are tried in the shuffled order: with three keys where the first gives
            // unparseable JSON, the second is tried next, while any other exception ends the loop
            // and yields null.
            for (int i=0; i<apiAppIdsList.size(); i++) {
                String currentKey = apiAppIdsList.get(i);
                boolean goToNextKey = false;
                try {
                    // An empty query or a lost connection ends the task with null before any
                    // request.
                    if (encoded_params.length() <= 0 || !MainActivity.isOnline(context)) {
                        //ne treba nam api poziv ovde ako nema teksta ili nema konekcije
                        return null;
                    }
                    // Operation 1 fetches weather by location id; a value other than 1 or 2 falls
                    // through, breaks the loop and returns null.
                    if (currentOperation == 1) {
                        return JSONWeatherParser.getWeather(new WeatherHttpClient().getWeatherData(encoded_params, true, currentKey));
                    } else if (currentOperation == 2) {
                        LocationSearchResults locationSearchResults = JSONWeatherParser.getLocationSearchResults(new WeatherHttpClient().searchKeywordForLocations(encoded_params, currentKey));
                        if (locationSearchResults != null) {
                            // The unencoded query text is attached to the results.
                            locationSearchResults.searchString = params[0];
                        }
                        return locationSearchResults;
                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, "JSON Exception, pokusacemo sa sledecim api key");
                    goToNextKey = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!goToNextKey){
                    //only a JSON error moves on to the next key
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object execResult) {
            // Done: a new request may start, and this task no longer holds the helper and context.
            isAsyncTaskAlreadyStarted = false;
            taskInstance = null;
            try {
                // A null result matches neither branch, so stored weather stays as it was, yet the
                // listener below is still called.
                if (execResult instanceof Weather) {
                    Weather weather = (Weather) execResult;
                    super.onPostExecute(weather);

                    storeWeatherInfo(weather);

                } else if (execResult instanceof LocationSearchResults) {
                    LocationSearchResults locationSearchResults = (LocationSearchResults) execResult;

                    if (locationSearchResults.searchResults != null) {
                        WeatherSettingsSectionFragment.saveResultsToPrefs(context, locationSearchResults);
                    }

                    super.onPostExecute(locationSearchResults);
                }

                if (mListener != null) {
                    mListener.OnRefreshFinish(context);
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
