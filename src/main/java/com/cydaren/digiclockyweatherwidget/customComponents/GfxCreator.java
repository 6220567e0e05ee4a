/*
 * Renders a clock-widget image into static bitmaps shared by every caller. init must run first: it
 * derives a scaled widget width and opens the preferences that every other method reads.
 * recreateFinalBG then draws the selected background skin and renders the time, date, temperature
 * and weather icon into separate reusable bitmaps. It places them according to the selected layout
 * and copies them onto the final image. Each element is drawn at its bitmap's top-left corner, and
 * a matching Rect records how much of it was used; those rects drive both the layout arithmetic
 * and the copy. getFinalBG hands out the finished image: the whole background, or for the
 * transparent skin a copy cropped to the rows the content covers.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.cydaren.digiclockyweatherwidget.R;

import java.util.Calendar;
import java.util.Date;

public class GfxCreator {
    /**
     * Width budget for the drawn content, in pixels divided by the custom scale; set by init and
     * used to size the element bitmaps and font searches.
     */
    private static int widgetWidth;
    /**
     * Height of the reusable time, date and temperature bitmaps, 3/10 of widgetWidth; font
     * searches leave 5 pixels above and below inside it.
     */
    private static int maxHeightForBitmaps;
    private static float scale;
    private static int screenWidth;
    private static int screenHeight;
    private static SharedPreferences prefs;

    /**
     * Each element has a bitmap that is allocated once and erased and redrawn on every rebuild,
     * plus a Rect from (0,0) marking the part the last rebuild used. A disabled element keeps its
     * old bitmap, but its Rect is reset to empty, so its width and height read as 0.
     */
    private static Bitmap timeBitmap;
    private static Rect timeRect;

    private static Bitmap dateBitmap;
    private static Rect dateRect;

    private static Bitmap temperatureBitmap;
    private static Rect temperatureRect;

    private static Bitmap weatherIcon;
    private static Rect weatherRect;

    private static Bitmap startBGBitmap;
    private static Bitmap finalBGBitmap;
    private static Bitmap finalBGTransparentBitmap;

    /**
     * Fixed size of the reusable weather-icon buffer; the scaled icon is drawn into its top-left
     * corner.
     */
    private static final int WEATHER_WIDTH = 126;
    private static final int WEATHER_HEIGHT = 108;

    public static void init(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        scale = findScale(displayMetrics);
        screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // screenWidth is already the shorter side. For example, 1080 pixels at scale 3.0 gives a
        // widgetWidth of 360 and a maxHeightForBitmaps of 360*3/10 = 108.
        widgetWidth = (int) (Math.min(screenWidth, screenHeight) / scale);
        maxHeightForBitmaps = widgetWidth * 3 / 10;

        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns the display density, multiplied by 2 when the diagonal is over 9 inches and by 1.5
     * when it is over 6 inches. A screen of 1080x1920 at 480 dpi has a diagonal of about 2203/480
     * = 4.6 inches, so the density 3.0 is kept. A screen of 1600x2560 at 320 dpi has a diagonal of
     * about 9.4 inches, so a density of 2.0 becomes 4.0.
     */
    private static float findScale(DisplayMetrics displayMetrics) {
        double screenDiagonalSize = (Math.sqrt(displayMetrics.widthPixels * displayMetrics.widthPixels + displayMetrics.heightPixels * displayMetrics.heightPixels) / displayMetrics.densityDpi);
        float s = displayMetrics.density;

        if (screenDiagonalSize > 9.0) {
            s = 2.0f * s;
        } else if (screenDiagonalSize > 6.0) {
            s = (float) (1.5 * s);
        }

        return s;
    }

    /**
     * Only returns what the last recreateFinalBG produced. The transparent variant stays null
     * until a rebuild has run with the transparent skin selected.
     */
    public static Bitmap getFinalBG(Context context) {
        boolean isTransparentBG = prefs.getInt("CurrentBackground", 1) == Integer.parseInt(context.getString(R.string.transparent_background_order_num));
        return isTransparentBG ? GfxCreator.finalBGTransparentBitmap : GfxCreator.finalBGBitmap;
    }

    public static void recreateFinalBG(Context context) {
        // All element bitmaps, rects and final images are shared statics, so the whole rebuild
        // runs under the class lock to keep two rebuilds from drawing into the same bitmaps at
        // once.
        synchronized (GfxCreator.class) {
            int backgroundID = context.getResources().getIdentifier("skin" + prefs.getInt("CurrentBackground", 1), "drawable", context.getPackageName());

            if (GfxCreator.startBGBitmap == null) {
                // decodeResource gives an immutable bitmap, so it is copied as mutable ARGB_8888
                // so that later rebuilds can erase it and draw onto it through a Canvas.
                Bitmap toCopy = BitmapFactory.decodeResource(context.getResources(), backgroundID);
                GfxCreator.startBGBitmap = toCopy.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                // Later rebuilds reuse the first bitmap, so its size stays that of the first skin
                // decoded, and a new skin is drawn over it from the top-left corner.
                GfxCreator.startBGBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
                Canvas c = new Canvas(GfxCreator.startBGBitmap);
                c.drawBitmap(BitmapFactory.decodeResource(context.getResources(), backgroundID), 0, 0, null);
            }
            if (GfxCreator.finalBGBitmap == null) {
                GfxCreator.finalBGBitmap = Bitmap.createBitmap(GfxCreator.startBGBitmap.getWidth(), GfxCreator.startBGBitmap.getHeight(), GfxCreator.startBGBitmap.getConfig());
            }
            GfxCreator.finalBGBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
            Canvas c = new Canvas(GfxCreator.finalBGBitmap);
            if (GfxCreator.startBGBitmap != null) {
                c.drawBitmap(GfxCreator.startBGBitmap, 0, 0, null);
            }

            int layoutId = prefs.getInt("SelectedLayout", 1);
            boolean isWeatherVisible = prefs.getBoolean("IsWeatherEnabled", true);
            // Layouts 3 and 4 put the weather column beside the time, so the time only gets 2/3 of
            // the width when weather is shown; a widgetWidth of 360 gives 240.
            int layoutWeatherDrawingWidth = (((layoutId == 3) || (layoutId == 4)) && isWeatherVisible) ? widgetWidth * 2 / 3 : widgetWidth;

            recreateTimeBitmap(context, layoutWeatherDrawingWidth);
            // The date's width budget comes from the time's used width, so the time must be
            // rendered before the date.
            recreateDateBitmap(context, timeRect.width());
            recreateTemperatureBitmap(context, layoutId, widgetWidth);
            recreateWeatherIcon(context, layoutId, widgetWidth);

            // Zeroed sizes let the layout formulas treat a missing element as taking no space.
            int timeWidth = 0, timeHeight = 0;
            if (timeBitmap != null) {
                timeWidth = timeRect.width();
                timeHeight = timeRect.height();
            }
            int dateWidth = 0, dateHeight = 0;
            if (dateBitmap != null) {
                dateWidth = dateRect.width();
                dateHeight = dateRect.height();
            }
            int tempWidth = 0, tempHeight = 0;
            if (temperatureBitmap != null) {
                tempWidth = temperatureRect.width();
                tempHeight = temperatureRect.height();
            }
            int weatherWidth = 0, weatherHeight = 0;
            if (weatherIcon != null) {
                weatherWidth = weatherRect.width();
                weatherHeight = weatherRect.height();
            }

            boolean isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
            boolean isTransparentBG = prefs.getInt("CurrentBackground", 1) == Integer.parseInt(context.getString(R.string.transparent_background_order_num));

            int widgetDrawingWidth = 0;
            int widgetDrawingHeight = 0;
            int timeY = 0;
            int dateY = 0;
            int timeX = 0;
            int dateX = 0;
            int temperatureX = 0;
            int temperatureY = 0;
            int weatherX = 0;
            int weatherY = 0;

            int maxPaddingTop = -1;
            int maxPaddingBottom = -1;
            // Picks a layout. When only the time is shown, the block is exactly the time's rect.
            // When weather is hidden, the date is centred under the time. Otherwise the selected
            // layout places all four elements. Any layout id other than 1 to 4 leaves every size
            // and offset at 0.
            if (isDateEnabled || isWeatherVisible) {
                if (isWeatherVisible) {
                    switch (layoutId) {
                        // Time on top with the date under it; the temperature at the left and the
                        // weather icon at the right share the bottom row, and the shorter of the
                        // two is centred vertically against the taller.
                        case 1:
                            widgetDrawingWidth = Math.max(Math.max(timeWidth, dateWidth), tempWidth + weatherWidth);
                            widgetDrawingHeight = timeHeight + dateHeight + Math.max(tempHeight, weatherHeight);
                            timeY = 0;
                            dateY = timeY + timeHeight;
                            // Centres the date under the time when the date is narrower; a time
                            // 200 wide and a date 150 wide give dateX = 25.
                            dateX = (timeWidth < dateWidth) ? 0 : (timeWidth - dateWidth) / 2;
                            weatherX = widgetDrawingWidth - weatherWidth;
                            if (tempHeight > weatherHeight) {
                                temperatureY = timeY + timeHeight + dateHeight;
                                weatherY = temperatureY + (tempHeight - weatherHeight) / 2;
                            } else {
                                weatherY = timeY + timeHeight + dateHeight;
                                temperatureY = weatherY + (weatherHeight - tempHeight) / 2;
                            }
                            break;
                        // Same as layout 1, but the temperature and weather row goes on top, and
                        // the time starts below that row's taller element.
                        case 2:
                            widgetDrawingWidth = Math.max(Math.max(timeWidth, dateWidth), tempWidth + weatherWidth);
                            widgetDrawingHeight = timeHeight + dateHeight + Math.max(tempHeight, weatherHeight);
                            weatherX = widgetDrawingWidth - weatherWidth;
                            if (tempHeight > weatherHeight) {
                                temperatureY = 0;
                                weatherY = temperatureY + (tempHeight - weatherHeight) / 2;
                            } else {
                                weatherY = 0;
                                temperatureY = weatherY + (weatherHeight - tempHeight) / 2;
                            }
                            timeY = Math.max(tempHeight, weatherHeight);
                            dateX = (timeWidth < dateWidth) ? 0 : (timeWidth - dateWidth) / 2;
                            dateY = timeY + timeHeight;
                            break;
                        // Time and date form a left column; the temperature is right-aligned at
                        // the top and the weather icon right-aligned at the bottom. The total
                        // width adds the wider element of each column.
                        case 3:
                            widgetDrawingWidth = Math.max(timeWidth, dateWidth) + Math.max(tempWidth, weatherWidth);
                            widgetDrawingHeight = Math.max(timeHeight + dateHeight, tempHeight + weatherHeight);
                            temperatureY = 0;
                            timeY = 0;
                            dateY = timeHeight;
                            // date
                            dateX = (timeWidth < dateWidth) ? 0 : (timeWidth - dateWidth) / 2;
                            // weather
                            weatherX = widgetDrawingWidth - weatherWidth;
                            weatherY = widgetDrawingHeight - weatherHeight;
                            // temperature
                            temperatureX = widgetDrawingWidth - tempWidth;
                            break;
                        // Mirror of layout 3: temperature and weather stay at x = 0 on the left,
                        // while the time is right-aligned and the date is centred under it.
                        case 4:
                            widgetDrawingWidth = Math.max(timeWidth, dateWidth) + Math.max(tempWidth, weatherWidth);
                            widgetDrawingHeight = Math.max(timeHeight + dateHeight, tempHeight + weatherHeight);
                            timeY = 0;
                            temperatureY = 0;
                            weatherY = widgetDrawingHeight - weatherHeight;
                            dateY = timeHeight;
                            // time
                            timeX = widgetDrawingWidth - timeWidth;
                            // date
                            dateX = (timeWidth < dateWidth) ? widgetDrawingWidth - dateWidth : widgetDrawingWidth - dateWidth - (timeWidth - dateWidth) / 2;
                            break;
                    }
                } else {
                    widgetDrawingWidth = Math.max(timeWidth, dateWidth);
                    widgetDrawingHeight = timeHeight + dateHeight;
                    timeY = 0;
                    dateY = timeY + timeHeight;
                    dateX = (timeWidth < dateWidth) ? 0 : (timeWidth - dateWidth) / 2;
                }
            } else {
                widgetDrawingWidth = timeWidth;
                widgetDrawingHeight = timeHeight;
            }
            // Offsets that centre the content block on the background; they are negative if the
            // block is larger than the background.
            int pX = (finalBGBitmap.getWidth() - widgetDrawingWidth) / 2;
            int pY = (finalBGBitmap.getHeight() - widgetDrawingHeight) / 2;
            // For the transparent skin the content starts at the top, and the vertical extent of
            // the drawn elements is found so that the image can be cropped to it. In layout 1 with
            // heights of 80 for the time, 30 for the date, 40 for the temperature and 60 for the
            // weather, the top is 0 and the bottom is 110 + 60 = 170.
            if (isTransparentBG) {
                pY = 0;

                maxPaddingTop = timeY;
                if (dateBitmap != null) {
                    maxPaddingTop = Math.min(maxPaddingTop, dateY);
                }
                if (temperatureBitmap != null) {
                    maxPaddingTop = Math.min(maxPaddingTop, temperatureY);
                }
                if (weatherIcon != null) {
                    maxPaddingTop = Math.min(maxPaddingTop, weatherY);
                }

                maxPaddingBottom = timeY + timeHeight;
                if (dateBitmap != null) {
                    maxPaddingBottom = Math.max(maxPaddingBottom, dateY + dateHeight);
                }
                if (temperatureBitmap != null) {
                    maxPaddingBottom = Math.max(maxPaddingBottom, temperatureY + tempHeight);
                }
                if (weatherIcon != null) {
                    maxPaddingBottom = Math.max(maxPaddingBottom, weatherY + weatherHeight);
                }
            }

            // Each element is copied from its used Rect only, so the unused rest of its larger
            // reusable bitmap is never drawn.
            if (timeBitmap != null) {
                Rect destRect = new Rect();
                destRect.left = pX + timeX;
                destRect.top = pY + timeY;
                // The destination has the source rectangle's size, so the drawn copy is not scaled.
                destRect.right = destRect.left + timeRect.width();
                destRect.bottom = destRect.top + timeRect.height();
                c.drawBitmap(timeBitmap, timeRect, destRect, null);
            }
            if (dateBitmap != null) {
                Rect destRect = new Rect();
                destRect.left = pX + dateX;
                destRect.top = pY + dateY;
                destRect.right = destRect.left + dateRect.width();
                destRect.bottom = destRect.top + dateRect.height();
                c.drawBitmap(dateBitmap, dateRect, destRect, null);
            }
            if (temperatureBitmap != null) {
                Rect destRect = new Rect();
                destRect.left = pX + temperatureX;
                destRect.top = pY + temperatureY;
                destRect.right = destRect.left + temperatureRect.width();
                destRect.bottom = destRect.top + temperatureRect.height();
                c.drawBitmap(temperatureBitmap, temperatureRect, destRect, null);
            }
            if (weatherIcon != null) {
                Rect destRect = new Rect();
                destRect.left = pX + weatherX;
                destRect.top = pY + weatherY;
                destRect.right = destRect.left + weatherRect.width();
                destRect.bottom = destRect.top + weatherRect.height();
                c.drawBitmap(weatherIcon, weatherRect, destRect, null);
            }

            // Takes a new bitmap covering the full width and only the rows between the top and
            // bottom found above; pY is 0 here, so these offsets match the drawn rows.
            if (isTransparentBG) {
                GfxCreator.finalBGTransparentBitmap = Bitmap.createBitmap(GfxCreator.finalBGBitmap, 0, maxPaddingTop, GfxCreator.finalBGBitmap.getWidth(), maxPaddingBottom - maxPaddingTop);
            }
        }
    }

    /**
     * Draws the current weather icon into the fixed buffer and sets weatherRect. The rect stays
     * empty when weather is off or when no drawable exists for the name, because getIdentifier
     * returns 0 in that case.
     */
    private static void recreateWeatherIcon(Context context, int layoutID, int maxWidth) {
        Resources res = context.getResources();
        boolean isEnabled = prefs.getBoolean("IsWeatherEnabled", true);

        weatherRect = new Rect(0, 0, 0, 0);

        if (isEnabled) {
            if (weatherIcon == null) {
                weatherIcon = Bitmap.createBitmap(WEATHER_WIDTH, WEATHER_HEIGHT, Bitmap.Config.ARGB_8888);
            }
            weatherIcon.eraseColor(res.getColor(R.color.erase_color));

            String iconName = "design_1" + prefs.getString("WeatherIcon", "");
            int iconResourceID = res.getIdentifier(iconName, "drawable", context.getPackageName());

            if (iconResourceID > 0) {
                Bitmap weatherIconTmp;
                int weatherIconSize = 0;
                switch (layoutID) {
                    case 1:
                    case 2:
                        // The icon gets 1/3 of the width in the stacked layouts and 2/9 in the
                        // side-by-side ones, with a height of 6/7 of its width. A maxWidth of 360
                        // gives 120x102 for layouts 1 and 2, and 80x68 for layouts 3 and 4.
                        weatherIconSize = maxWidth / 3;
                        break;
                    case 3:
                    case 4:
                        weatherIconSize = maxWidth * 2 / 9;
                        break;
                }
                int weatherIconHeight = weatherIconSize * 6 / 7;

                weatherIconTmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, iconResourceID), weatherIconSize, weatherIconHeight, true);
                Canvas c = new Canvas(weatherIcon);
                c.drawBitmap(weatherIconTmp, 0, 0, null);

                weatherRect.left = 0;
                weatherRect.top = 0;
                // right and bottom are set one below the size, so weatherRect.width() is one less
                // than the scaled icon: 120 gives 119.
                weatherRect.right = weatherIconSize - 1;
                weatherRect.bottom = weatherIconHeight - 1;
            }
        }
    }

    /**
     * Renders the temperature text into its reusable bitmap, sized by the largest font that fits
     * the layout's column, and records the used area in temperatureRect.
     */
    private static void recreateTemperatureBitmap(Context context, int layoutID, int maxWidth) {
        Resources res = context.getResources();

        boolean isEnabled = prefs.getBoolean("IsWeatherEnabled", true);
        temperatureRect = new Rect(0, 0, 0, 0);

        if (isEnabled) {
            int weatherWidthPixels;
            switch (layoutID) {
                case 1:
                case 2:
                    // With a maxWidth of 360, layouts 1 and 2 allow 115 pixels and the others
                    // allow 80. The same value is passed as both the width limit and the height
                    // limit of the font search.
                    weatherWidthPixels = maxWidth / 3 - 5;
                    break;
                default:
                    weatherWidthPixels = maxWidth * 2 / 9;
                    break;
            }

            String selectedFont = prefs.getString("SelectedWeatherFont", res.getStringArray(R.array.designFont)[0]);
            // Stores the default font when none is saved, so later reads see an explicit value.
            if (prefs.contains("SelectedWeatherFont") == false) {
                prefs.edit().putString("SelectedWeatherFont", selectedFont).apply();
            }
            Typeface typePreference = Typeface.createFromAsset(context.getAssets(), selectedFont);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(typePreference);
            paint.setTextAlign(Paint.Align.LEFT);

            // The saved temperature string is used when present; otherwise a dash placeholder in
            // the chosen scale is shown.
            String defaultTemperature = prefs.getString("TemperatureScale", "C").equalsIgnoreCase("C") ? "--°C" : "--°F";
            String inputText = prefs.getString("TemperatureValueString", defaultTemperature);

            paint.setTextSize(findMaxFontSizeToFitWidth(inputText, weatherWidthPixels, weatherWidthPixels, paint));

            float length = paint.measureText(inputText);
            Rect textBounds = new Rect();
            paint.getTextBounds(inputText, 0, inputText.length(), textBounds);

            if (temperatureBitmap == null) {
                temperatureBitmap = Bitmap.createBitmap(widgetWidth / 3, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
            }
            temperatureBitmap.eraseColor(res.getColor(R.color.erase_color));

            Canvas c = new Canvas(temperatureBitmap);
            paint.setColor(prefs.getInt("SelectedWeatherColor", res.getColor(R.color.default_weather_color)));
            // The baseline is the text height plus 5, leaving roughly a 5-pixel top margin. The
            // rect adds 5 pixels of width and 10 of height around the measured text.
            c.drawText(inputText, 0, textBounds.height() + 5, paint);

            temperatureRect.left = 0;
            temperatureRect.top = 0;
            temperatureRect.right = (int) length + 5 - 1;
            temperatureRect.bottom = textBounds.height() + 5 + 5 - 1;
        }
    }

    /**
     * Renders today's date in the selected format into its reusable bitmap and records the used
     * area in dateRect; maxWidth is the time's used width.
     */
    private static void recreateDateBitmap(Context context, int maxWidth) {
        Resources res = context.getResources();

        boolean isEnabled = prefs.getBoolean("IsDateEnabled", true);
        dateRect = new Rect(0, 0, 0, 0);

        if (isEnabled) {
            String selectedFont = prefs.getString("SelectedDateFont", res.getStringArray(R.array.designFont)[0]);
            if (prefs.contains("SelectedDateFont") == false) {
                prefs.edit().putString("SelectedDateFont", selectedFont).apply();
            }
            Typeface typePreference = Typeface.createFromAsset(context.getAssets(), selectedFont);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(typePreference);
            paint.setTextAlign(Paint.Align.LEFT);

            Date date = new Date(System.currentTimeMillis());

            int index = prefs.getInt("SelectedDateFormatIndex", 0);

            String inputText = (String) DateFormat.format(res.getStringArray(R.array.dateFormat)[index], date);

            // The date can be set narrower or wider than the time by a saved ratio, minus a
            // 5-pixel margin. A time 300 wide with a ratio of 0.8 gives 235.
            int dateMaxWidth = (int)(maxWidth * prefs.getFloat("SelectedDateToTimeWidth", 1.0f)) - 5;

            paint.setTextSize(findMaxFontSizeToFitWidth(inputText, dateMaxWidth, maxHeightForBitmaps - 5 - 5, paint));

            float length = paint.measureText(inputText);
            Rect textBounds = new Rect();
            paint.getTextBounds(inputText, 0, inputText.length(), textBounds);

            if (dateBitmap == null) {
                dateBitmap = Bitmap.createBitmap(widgetWidth, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
            }
            dateBitmap.eraseColor(res.getColor(R.color.erase_color));

            Canvas c = new Canvas(dateBitmap);
            paint.setColor(prefs.getInt("SelectedDateColor", res.getColor(R.color.default_date_color)));
            // textBounds.top is negative, the distance the glyphs rise above the baseline, so the
            // tops of the glyphs land 5 pixels down. A top of -30 puts the baseline at 35.
            c.drawText(inputText, 0, 5 - textBounds.top, paint);

            dateRect.left = 0;
            dateRect.top = 0;
            dateRect.right = (int) length + 5 - 1;
            dateRect.bottom = textBounds.height() + 5 + 5 - 1;
        }
    }

    /**
     * Renders the time and, in 12-hour mode, an am/pm suffix at a quarter of the time's font size,
     * then records the combined used area in timeRect.
     */
    private static void recreateTimeBitmap(Context context, int maxWidth) {
        Resources res = context.getResources();
        timeRect = new Rect(0, 0, 0, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        String clockText1 = createTimeString(context, cal);
        String clockText2 = createAmPmString(context, cal);

        String selectedFont = prefs.getString("SelectedTimeFont", res.getStringArray(R.array.designFont)[0]);
        if (prefs.contains("SelectedTimeFont") == false) {
            prefs.edit().putString("SelectedTimeFont", selectedFont).apply();
        }
        Typeface typePreference = Typeface.createFromAsset(context.getAssets(), selectedFont);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typePreference);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        // A 10-pixel gap separates the suffix only when there is one; in 24-hour mode the suffix
        // is empty and adds no width.
        int spaceBetween = (clockText2.length() > 0) ? 10 : 0;
        // The font search gets 4/5 of the budget: 288 of a 360 width. The gap is not part of the
        // width the search checks.
        int maxTextWidth = maxWidth * 4 / 5;
        float timeTextSize = findMaxFontSizeToFitWidthOfTwoDiffStrings(clockText1, clockText2, maxTextWidth, maxHeightForBitmaps - 5 - 5, paint);
        // The suffix is measured at its quarter size before the paint is switched back to the full
        // size used for the time.
        paint.setTextSize(timeTextSize / 4);
        float length2 = paint.measureText(clockText2);
        paint.setTextSize(timeTextSize);
        float length1 = paint.measureText(clockText1);
        Rect textBounds = new Rect();
        paint.getTextBounds(clockText1, 0, clockText1.length(), textBounds);
        if (timeBitmap == null) {
            timeBitmap = Bitmap.createBitmap(widgetWidth, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
        }

        timeBitmap.eraseColor(res.getColor(R.color.erase_color));
        Canvas c = new Canvas(timeBitmap);
        paint.setColor(prefs.getInt("SelectedTimeColor", res.getColor(R.color.default_time_color)));
        c.drawText(clockText1, 0, textBounds.height() + 5, paint);
        paint.setTextSize(timeTextSize / 4);
        // The suffix starts right after the time plus the gap, with its baseline a quarter of the
        // time's height below the 5-pixel margin, so it sits near the top of the digits.
        c.drawText(clockText2, length1 + spaceBetween, 5 + textBounds.height() / 4, paint);
        timeRect.left = 0;
        timeRect.top = 0;
        timeRect.right = (int) (length1 + spaceBetween + length2) + 5 - 1;
        timeRect.bottom = textBounds.height() + 5 + 5 - 1;
    }

    /**
     * Builds a zero-padded "HH:MM" string. In 12-hour mode, Calendar.HOUR returns 0 for noon and
     * midnight, and that is shown as 12: 00:05 becomes "12:05" and 13:07 becomes "01:07".
     */
    private static String createTimeString(Context context, Calendar cal) {
        StringBuilder strB = new StringBuilder(5);
        boolean is24HourMode = is24HourMode(context);
        if (is24HourMode) {
            if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
                strB.append("0");
            }
            strB.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        } else {
            if (cal.get(Calendar.HOUR) == 0) {
                strB.append("12");
            } else {
                if (cal.get(Calendar.HOUR) < 10) {
                    strB.append("0");
                }
                strB.append(String.valueOf(cal.get(Calendar.HOUR)));
            }
        }
        strB.append(":");
        if (cal.get(Calendar.MINUTE) < 10) {
            strB.append("0");
        }
        strB.append(String.valueOf(cal.get(Calendar.MINUTE)));

        return strB.toString();
    }

    /**
     * Returns "am" or "pm" in 12-hour mode and an empty string in 24-hour mode, which callers use
     * to drop the suffix gap.
     */
    private static String createAmPmString(Context context, Calendar cal) {
        boolean is24HourMode = is24HourMode(context);
        String ampm = "";
        if (is24HourMode == false) {
            if (cal.get(Calendar.AM_PM) == Calendar.AM) ampm = "am";
            else ampm = "pm";
        }
        return ampm;
    }

    /**
     * Searches for a text size that fits: it grows by a step starting at 50 and, when a size
     * overflows, steps back and halves the step. The loop ends when the step reaches 0 or the text
     * exactly meets a limit, and the result is one below the last size reached. If the largest
     * fitting size is 87, the sizes tried are 60, 110, 85, 110, 97, 91, 88, 86, 87 and 88, then it
     * stops at 87 and returns 86. If even size 10 overflows, the search ends there and returns 9.
     */
    public static int findMaxFontSizeToFitWidth(String text, int areaWidth, int areaHeight, Paint paint) {
        Rect bounds = new Rect();
        int initialFontSizePixelsToTest = 10;
        int deltaFontSizePixelsToTest = 50;
        int fontSizePixelsToTest = initialFontSizePixelsToTest;

        // grow the size, stepping back and halving the step whenever the text no longer fits
        do {
            fontSizePixelsToTest += deltaFontSizePixelsToTest;
            paint.setTextSize(fontSizePixelsToTest);
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Overflow is a strict "greater than" test, while continuing needs a strict "less
            // than", so a text that exactly equals a limit stops the search at that size.
            if (bounds.width() > areaWidth || bounds.height() > areaHeight) {
                fontSizePixelsToTest -= deltaFontSizePixelsToTest;
                deltaFontSizePixelsToTest = deltaFontSizePixelsToTest / 2;
                paint.setTextSize(fontSizePixelsToTest);
                paint.getTextBounds(text, 0, text.length(), bounds);
            }
        } while (deltaFontSizePixelsToTest > 0 && bounds.width() < areaWidth && bounds.height() < areaHeight);

        return fontSizePixelsToTest - 1;
    }

    /**
     * Same step-halving search as findMaxFontSizeToFitWidth, starting from 20. The widths of both
     * strings are summed, with the second measured at a quarter of the size, while only the first
     * string's height is checked. The smallest result it can return is 19.
     */
    private static int findMaxFontSizeToFitWidthOfTwoDiffStrings(String text1, String text2, int areaWidth, int areaHeight, Paint paint) {
        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();
        int initialFontSizePixelsToTest = 20;
        int deltaFontSizePixelsToTest = 50;
        int fontSizePixelsToTest = initialFontSizePixelsToTest;
        // the second string is drawn at a quarter of the size of the first one
        do {
            fontSizePixelsToTest += deltaFontSizePixelsToTest;
            paint.setTextSize(fontSizePixelsToTest);
            paint.getTextBounds(text1, 0, text1.length(), bounds1);
            paint.setTextSize(fontSizePixelsToTest / 4);
            paint.getTextBounds(text2, 0, text2.length(), bounds2);
            if (bounds1.width() + bounds2.width() > areaWidth || bounds1.height() > areaHeight) {
                fontSizePixelsToTest -= deltaFontSizePixelsToTest;
                deltaFontSizePixelsToTest = deltaFontSizePixelsToTest / 2;
                paint.setTextSize(fontSizePixelsToTest);
                paint.getTextBounds(text1, 0, text1.length(), bounds1);
                paint.setTextSize(fontSizePixelsToTest / 4);
                paint.getTextBounds(text2, 0, text2.length(), bounds2);
            }
        } while (deltaFontSizePixelsToTest > 0 && bounds1.width() + bounds2.width() < areaWidth && bounds1.height() < areaHeight);

        return fontSizePixelsToTest - 1;
    }
    
    /**
     * Like the screen getters below, returns 0 until init has run.
     */
    public static float getScale() {
        return scale;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }
    
    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * A saved Is24Hour preference overrides the device's 12/24-hour setting; the true default is
     * never used because the key is checked first.
     */
    private static boolean is24HourMode(Context context) {
        boolean is24Hour;
        if (prefs.contains("Is24Hour")) {
            is24Hour = prefs.getBoolean("Is24Hour", true);
        } else {
            is24Hour = DateFormat.is24HourFormat(context);
        }
        return is24Hour;
    }

    /**
     * Converts using the baseline of 160 dpi, not the custom scale from findScale: at 480 dpi, 10
     * dp gives 30 pixels.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
