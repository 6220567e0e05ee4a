/*
 * Holds a place's coordinates as floats, its sunrise and sunset as longs, and its country and city
 * names. It declares setters only, so code outside the class can write these values but cannot
 * read them back.
 */
package com.cydaren.digiclockyweatherwidget.models;

/**
 * The place a weather answer is for.
 */
public class Location {
    private float longitude;
    private float latitude;
    private long sunset;
    private long sunrise;
    private String country;
    private String city;

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
