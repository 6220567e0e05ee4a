package com.cydaren.digiclockyweatherwidget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.comLoveWeatherClockWidgetKING";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comLoveWeatherClockWidgetKING";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "3.5";
}
