/*
 * Turns JSON text from a weather service into model objects. getWeather fills one Weather from a
 * current-conditions response, and getLocationSearchResults builds an array of location choices
 * from a search response. Both read through small helpers that throw JSONException when a key is
 * missing or has the wrong type. Both catch those failures inside and return partial results,
 * which the caller has to check.
 */
package com.cydaren.digiclockyweatherwidget.parsers;

import com.cydaren.digiclockyweatherwidget.models.Location;
import com.cydaren.digiclockyweatherwidget.models.LocationSearchResults;
import com.cydaren.digiclockyweatherwidget.models.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

    public static Weather getWeather(String data) throws JSONException {
        //Create object
        Weather weather = new Weather();

        //Create Json object from the response data
        try {

            // A parse failure below gives a Weather without a location, which the caller takes as
            // no weather, however many fields were set before the failing key.
            JSONObject jsonObject = new JSONObject(data);

            //We start extracting the info
            Location loc = new Location();

            // Latitude and longitude come from the nested "coord" object, while country, sunrise
            // and sunset are in "sys" and the city name is at the top level.
            JSONObject coordObj = getObject("coord", jsonObject);
            loc.setLatitude(getFloat("lat", coordObj));
            loc.setLongitude(getFloat("lon", coordObj));

            JSONObject sysObj = getObject("sys", jsonObject);
            loc.setCountry(getString("country", sysObj));
            loc.setSunrise(getInt("sunrise", sysObj));
            loc.setSunset(getInt("sunset", sysObj));
            loc.setCity(getString("name", jsonObject));
            weather.location = loc;

            //Get the weather info
            JSONArray jsonArray = jsonObject.getJSONArray("weather");
            // Only the first entry of the "weather" array is read; an empty array throws and stops
            // parsing there.
            JSONObject jsonWeather = jsonArray.getJSONObject(0);
            weather.currentCondition.setWeatherId(getInt("id", jsonWeather));
            weather.currentCondition.setDescr(getString("description", jsonWeather));
            weather.currentCondition.setCondition(getString("main", jsonWeather));
            weather.currentCondition.setIcon(getString("icon", jsonWeather));

            JSONObject mainObj = getObject("main", jsonObject);
            weather.currentCondition.setHumidity(getInt("humidity", mainObj));
            weather.currentCondition.setPressure(getInt("pressure", mainObj));
            // Values are stored as received, with no unit conversion here.
            weather.temperature.setMaxTemp(getFloat("temp_max", mainObj));
            weather.temperature.setMinTemp(getFloat("temp_min", mainObj));
            weather.temperature.setTemp(getFloat("temp", mainObj));

            //Wind
            JSONObject wObj = getObject("wind", jsonObject);
            weather.wind.setSpeed(getFloat("speed", wObj));
            weather.wind.setDeg(getFloat("deg", wObj));

            //Clouds
            JSONObject cObj = getObject("clouds", jsonObject);
            weather.clouds.setPerc(getInt("all", cObj));

        } catch (Exception e) {
            weather.location = null;
        }

        return weather;


    }

    public static LocationSearchResults getLocationSearchResults(String sLocationsJson)throws JSONException {

        // Null input is the only case that returns null; any other failure still returns a result
        // object.
        if (sLocationsJson == null) {
            return  null;
        }

        LocationSearchResults locationSearchResults = new LocationSearchResults() ;

        try {

            JSONObject jObj = new JSONObject(sLocationsJson);

            //get all the "list"
            JSONArray locationsJsonArray = jObj.getJSONArray("list");

            // The array is sized to the list before it is filled, so a failure partway leaves null
            // slots at the end. With three entries where the second lacks "sys", slot 0 is set and
            // slots 1 and 2 stay null. If the text or "list" itself fails to parse, searchResults
            // is never assigned.
            locationSearchResults.searchResults = new LocationSearchResults.LocationInfo[locationsJsonArray.length()];

            for(int locationsIndex = 0;    locationsIndex < locationsJsonArray.length();    locationsIndex++) {

                // LocationInfo is an inner class, so each entry is created through the results
                // object it belongs to.
                LocationSearchResults.LocationInfo locationInfo = locationSearchResults.new LocationInfo();

                JSONObject locationJsonObject = locationsJsonArray.getJSONObject(locationsIndex);

                int id = getInt("id", locationJsonObject);
                String name = getString("name", locationJsonObject);

                JSONObject sys = getObject("sys", locationJsonObject);
                String country = getString("country", sys);

                locationInfo.setId(id);
                // The display name joins the city and the country with a comma, for example
                // "Paris, FR".
                locationInfo.setName(name + ", " + country);

                locationSearchResults.searchResults[locationsIndex] = locationInfo;

            }

            return locationSearchResults;

        } catch (Exception ex) {
            ex.printStackTrace();
            return  locationSearchResults;
        }

    }

    private static JSONObject getObject(String tagName, JSONObject jsonObject)  throws JSONException {
        return jsonObject.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jsonObject) throws JSONException {
        return jsonObject.getString(tagName);
    }

    private static float  getFloat(String tagName, JSONObject jsonObject) throws JSONException {
        // The value is read as a double and narrowed to a float.
        return (float) jsonObject.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jsonObject) throws JSONException {
        // Throws JSONException when the key is missing or can't be read as an int.
        return jsonObject.getInt(tagName);
    }

}
