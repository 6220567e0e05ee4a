package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;


import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.WeatherStandIn;

/**
 * Base of the app's tests: each runs in Robolectric, the app's host here, with the process-wide
 * singletons of the previous test cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppWidgetManagerByProvider.class)
public abstract class AppTest {
    private static HttpServer weatherStandIn;

    protected Application app;

    @Before
    public void startLikeANewProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = LordOfTheSkins.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Points the JVM's HTTP proxy at the weather stand-in, started once on a free local port. */
    protected static void useWeatherStandIn() throws IOException {
        if (weatherStandIn == null) {
            weatherStandIn = WeatherStandIn.start(0, WeatherStandIn.DEFAULT_DATA_FILE);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(weatherStandIn.getAddress().getPort()));
    }

    protected int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
    }

    protected void runUpdateService() {
        Robolectric.buildService(DigiClockWeatherWidgetProvider.UpdateService.class).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
