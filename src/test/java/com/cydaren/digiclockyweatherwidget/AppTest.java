/*
 * Before each test, five static fields are reset by reflection, so state left by an earlier test
 * in the same JVM does not carry over. Subclasses use the helpers to place a widget, launch
 * MainActivity past the consent dialog, move between tabs, tap rows and run the main looper until
 * background work settles. useWeatherStandIn sends HTTPS through a local server kept for the rest
 * of the JVM.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;



import com.cydaren.digiclockyweatherwidget.customComponents.SectionsPagerAdapter;
import com.cydaren.digiclockyweatherwidget.fragments.TimeSettingsSectionFragment;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherAsyncTaskHelper;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherHttpClient;
import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.WeatherStandIn;

/**
 * Base of the app's tests: each runs in Robolectric, the app's host here, with the process-wide
 * singletons of the previous test cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppWidgetManagerByProvider.class)
public abstract class AppTest {
    /**
     * The field is static, so the server starts once and every later test in the JVM shares it.
     * Nothing here stops it.
     */
    private static WeatherStandIn weatherStandIn;

    protected Application app;

    /**
     * Fields are looked up by name, so renaming any of these statics makes getDeclaredField throw
     * NoSuchFieldException before the test body runs.
     */
    @Before
    public void startLikeANewProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(LordOfTheSkins.class, "instance", null);
        setStatic(MainActivity.class, "isActiveInstance", false);
        setStatic(TimeSettingsSectionFragment.class, "oneDialogActive", false);
        setStatic(WeatherAsyncTaskHelper.class, "isAsyncTaskAlreadyStarted", false);
        setStatic(WeatherHttpClient.class, "lastServerAvailabilityCheckTime", 0L);
    }

    /**
     * setAccessible lets this reach private statics. A static final field still cannot be set this
     * way.
     */
    protected static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * This is the preference file the tests seed and check, for keys such as SelectedLayout and
     * CurrentBackground.
     */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Points the JVM's https proxy at the weather stand-in, started once on a free local port, and
     * trusts its certificate.
     */
    protected static void useWeatherStandIn() throws Exception {
        if (weatherStandIn == null) {
            // Port 0 lets the system choose a free port, which is then read back from
            // weatherStandIn.port.
            weatherStandIn = WeatherStandIn.start(0, WeatherStandIn.DEFAULT_DATA_FILE);
        }
        // The socket factory and the two proxy properties apply to every later HTTPS connection in
        // the JVM, and nothing here restores them.
        HttpsURLConnection.setDefaultSSLSocketFactory(weatherStandIn.sslContext.getSocketFactory());
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(weatherStandIn.port));
    }

    protected int placeWidget() {
        // This creates a widget of the app's provider in the shadow AppWidgetManager and returns
        // the new widget id.
        return shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
    }

    /** Launches the settings screen with a widget placed and the consent question answered. */
    protected ActivityController<MainActivity> launchSettings() throws InterruptedException {
        placeWidget();
        // setup runs the activity through to visible. The consent dialog it opens is the latest
        // alert dialog, and its positive button answers yes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPreview(controller.get());
        return controller;
    }

    /** Waits until the widget preview has been redrawn, and gives its bitmap. */
    protected static Bitmap waitForPreview(MainActivity activity) throws InterruptedException {
        // The hidden progress bar signals that the redraw has finished. The cast requires the
        // preview's drawable to be a BitmapDrawable at that point.
        waitUntil(() -> activity.findViewById(R.id.widget_preview_progressbar).getVisibility() != View.VISIBLE);
        ImageView preview = activity.findViewById(R.id.widget_preview_background);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    protected static void showTab(MainActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // Idling runs the page change and anything it posts before the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tab as the tab strip does, one step at a time from the Backgrounds tab. */
    protected static View openTab(MainActivity activity, int tab) {
        // The loop starts at 3, so for a tab below 3 only the lookup runs. For tab 5 it shows tabs
        // 3, 4 and 5 in turn.
        for (int step = 3; step <= tab; step++) {
            showTab(activity, step);
        }
        // getView gives null while the fragment at that tab has not created its view.
        return tabs(activity).getItem(tab).getView();
    }

    /** Taps a row and gives the newest dialog. */
    protected static AlertDialog click(View row) {
        // performClick runs listeners immediately, and idling finishes work they posted. The
        // latest dialog is returned even when the tap opened none, in which case it may be an
        // older dialog.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static SectionsPagerAdapter tabs(MainActivity activity) {
        return (SectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    protected void runUpdateService() {
        // This creates the service and delivers one start with flags 0 and start id 1.
        Robolectric.buildService(DigiClockWeatherWidgetProvider.UpdateService.class).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop makes at most 500 tries, with a 20 ms sleep after each one that fails, about 10
        // s in total. The real sleep lets background threads move on, while idle runs what they
        // have posted to the main looper.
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
