/*
 * Builds weather API requests over HttpURLConnection and returns the raw response text for the
 * caller to parse. getWeatherData fetches current weather by city id or by name, and
 * searchKeywordForLocations fetches matching locations; both append the API key passed in.
 * isServerAvailable probes the server and caches its answer in static fields shared by every
 * instance. Failures are logged and turned into null or false instead of being thrown.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WeatherHttpClient {

    /**
     * Locations and keywords are appended to these prefixes as given, so callers pass them already
     * URL-encoded.
     */
    private static String BASE_URL_BY_ID = "https://api.openweathermap.org/data/2.5/weather?id=";
    private static String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?q=";
    private static String APP_ID_PREFIX = "&APPID=";
    private static String SEARCH_URL_PREFIX = "https://api.openweathermap.org/data/2.5/find?q=";
    private static String SEARCH_URL_SUFIX = "&type=like&mode=json";
    private static String IMG_URL = "https://openweathermap.org/img/w/";
    private static final long MIN_SERVER_AVAILABILITY_CHECK_INTERVAL = 20000;
    public static final String LOG_TAG = "WeatherHttpClient";

    private static long lastServerAvailabilityCheckTime;
    private static boolean isServerAvailable;

    /**
     * The check time is updated before probing, so every call within 20 seconds of a started check
     * gets the cached answer: a probe at t=0 answers all calls until t=20000 ms, even if it
     * failed.
     */
    public boolean isServerAvailable(){
        //one check per 20 sec is enough
        if(System.currentTimeMillis() - WeatherHttpClient.lastServerAvailabilityCheckTime < WeatherHttpClient.MIN_SERVER_AVAILABILITY_CHECK_INTERVAL){
            return WeatherHttpClient.isServerAvailable;
        } else {
            WeatherHttpClient.lastServerAvailabilityCheckTime = System.currentTimeMillis();
        }

        HttpURLConnection con = null;
        try {
            // Success means only that a connection opened; the response code and body are not
            // read.
            URL url = new URL(BASE_URL + "abcdefg" + SEARCH_URL_SUFIX);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(70000);

            con.connect();

            con.disconnect();

            WeatherHttpClient.isServerAvailable = true;

        } catch(Throwable t) {
            Log.i(LOG_TAG, "HttpClient, server nedostupan");
            WeatherHttpClient.isServerAvailable = false;
        } finally {
            try {
                con.disconnect();
            } catch (Throwable ignored) { }
        }
        return WeatherHttpClient.isServerAvailable;
    }

    /**
     * Returns the body lines each ending in CRLF, null when the connection fails before reading
     * starts, or the lines read so far when reading fails midway.
     */
    public String getWeatherData(String location, boolean isKeywordID, String currentAppId) {
        HttpURLConnection con = null;
        InputStream is = null;
        StringBuffer buffer = null;

        try {
            // With isKeywordID true the location is sent as a city id, otherwise as a name query.
            String base_url = isKeywordID ? BASE_URL_BY_ID : BASE_URL;
            con = (HttpURLConnection) (new URL(base_url + location + APP_ID_PREFIX + currentAppId).openConnection());
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(true);
            // Only a 70-second connect timeout is set; reading uses the connection's default
            // timeout.
            con.setConnectTimeout(70000);
            con.connect();

            buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                buffer.append(line).append("\r\n");
            }

            try {
                is.close();
            } catch (Throwable t) {
            }

            try {
                con.disconnect();
            } catch (Throwable t) {
            }

        } catch (Throwable t) {
            Log.i(LOG_TAG, "HttpClient, getWeatherData, greska kod konekcije. Location: " + location + ", useLocationId: " + isKeywordID);
        } finally {
            try {
                is.close();
            } catch (Throwable t) {
            }

            try {
                con.disconnect();
            } catch (Throwable t) {
            }
        }

        if(buffer == null){
            return null;
        }
        return buffer.toString();
    }

    /**
     * Returns the response lines joined with no separator, only for HTTP status 200; any other
     * status or an error gives null.
     */
    public String searchKeywordForLocations(String keyword, String currentAppId) {
        URLConnection connection = null;
        try {
            URL url = new URL(SEARCH_URL_PREFIX + keyword + SEARCH_URL_SUFIX + APP_ID_PREFIX + currentAppId);
            connection = url.openConnection();
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            connection.setConnectTimeout(7000); // seven seconds
            connection.setReadTimeout(11000); // eleven seconds
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        if (connection != null) {
            try {
                // getResponseCode sends the request and waits for the reply, bounded by the
                // 7-second connect and 11-second read timeouts set above.
                if (((HttpURLConnection) connection).getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    return sb.toString();
                }
            } catch (Exception e) {
                Log.i(LOG_TAG, "HttpClient, searchKeywordForLocations, greska kod konekcije. keyword: " + keyword);
            }
        }
        return null;
    }
}
