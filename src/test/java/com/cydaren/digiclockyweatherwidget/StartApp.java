package com.cydaren.digiclockyweatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under its host, Robolectric: the weather stand-in runs, one widget is placed
 * (with a location chosen earlier) and drawn by the update service with that place's weather, and MainActivity is launched as the launcher would. Pictures of
 * the widget and of the settings screen are saved under target/. Run with mvn -B test -Dtest=StartApp.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        useWeatherStandIn();
        // a location chosen earlier, so that the update service fetches its weather
        prefs().edit().putInt("LocationID", 2988507).putString("LocationName", "Paris, FR").putInt("WeatherOperation", 1).apply();
        int widgetId = placeWidget();
        runUpdateService();
        waitUntil(() -> prefs().contains("LastWeatherUpdateTime"));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        Bitmap widgetPicture = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) widget.findViewById(R.id.bgID)).getDrawable()).getBitmap();
        save(widgetPicture, "widget.png");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.widget_preview_progressbar).getVisibility() != View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        Bitmap screenPicture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenPicture));
        save(screenPicture, "settings-screen.png");
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
