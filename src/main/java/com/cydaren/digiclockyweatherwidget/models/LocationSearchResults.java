/*
 * Pairs a search text with the array of matches for it. Each match holds an id and a name, with
 * getters and setters for both.
 */
package com.cydaren.digiclockyweatherwidget.models;

/**
 * The places found for one search text.
 */
public class LocationSearchResults {
    public String searchString;
    public LocationInfo[] searchResults;

    /**
     * The class is inner and not static, so a LocationInfo can only be created through an
     * enclosing LocationSearchResults instance.
     */
    public class LocationInfo {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
