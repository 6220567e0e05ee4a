/*
 * Builds the clock-time settings tab: it shows previews of the saved time font, time color and
 * 12/24-hour mode, and it hosts an optional native ad. Its static font and color picker methods
 * are shared with the date and weather tabs, which pass themselves in as curFragment. The static
 * fields hold the state they share, which is the preference store, the asset manager, the cached
 * fonts, the preference key of the open picker and a flag for one open dialog. A picker saves the
 * choice to the "AppPrefs" preferences, and the dismiss callback then refreshes the preview. Each
 * change also sends the local broadcast that updates the widget preview.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ColorPickerDialog;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class TimeSettingsSectionFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * These fields are static, so the Date and Weather tabs read and overwrite the same values
     * through the static picker methods. The most recent caller decides which preference key a
     * picker row or the OK button writes.
     */
    private static SharedPreferences prefs;
    private static AssetManager assetManager;
    private static String selectedFontKeyName;
    private static String selectedFontColorKeyName;

    private View rootView;
    /**
     * Set to true when a picker opens and reset to false in onDismiss. Only this class's onClick
     * checks it, so a second tap cannot stack another picker on top of an open one.
     */
    static boolean oneDialogActive;
    private static Typeface[] allFonts;
    private static String[] allFontNames;
    /**
     * Once set, it stays true for the life of the process, so the typefaces are loaded from assets
     * only on the first font picker that opens, for any tab.
     */
    private static boolean fontsLoaded;

    /**
     * Set to true as soon as an ad object is obtained and its view inflated, and reset to false by
     * removeNativeAds.
     */
    private boolean mShownNativeAd = false;

    public TimeSettingsSectionFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // prefs must be assigned before updateTimeSettingsTab below, because all three preview
        // updaters read it without a null check.
        if (getActivity() != null) prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.fragment_time_settings, container, false);
        assetManager = getActivity().getApplicationContext().getAssets();

        // Nine views map to three actions in onClick: the label, the row layout and the preview of
        // each setting all react the same way.
        rootView.findViewById(R.id.selectTimeFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColor).setOnClickListener(this);
        rootView.findViewById(R.id.select24Hour).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selected24Hour).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeFontLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorLayout).setOnClickListener(this);
        rootView.findViewById(R.id.select24HourContainer).setOnClickListener(this);

        updateTimeSettingsTab();

        mShownNativeAd = false;
        if (getActivity() != null) updateNativeAdLayout();
        return rootView;

    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * The nativeAd1 check lets this run before the view exists or in a layout without an ad slot.
     * The flag is cleared in every case.
     */
    public void removeNativeAds() {
        if (rootView != null && rootView.findViewById(R.id.nativeAd1) != null) {
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
            rootView.findViewById(R.id.lineBelowNativeAd).setVisibility(View.GONE);
        }
        mShownNativeAd = false;
    }

    public void updateNativeAdLayout() {
        if (getActivity() != null) {
            ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).removeAllViews();
            CMSAd tmpNativeAdObj = CMSMain.getNativeAdForActionID(getActivity(), getActivity().getString(R.string.nativeId));

            // With no ad available the slot and its divider line are hidden, so the tab shows no
            // empty space.
            if (tmpNativeAdObj == null) {
                removeNativeAds();
            }else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    mShownNativeAd = true;
                    View nativeView = inflater.inflate(R.layout.native_ad_item_small, null);
                    ViewGroup nativeAdView;

                    // The wrapper view type depends on the ad network object: a Facebook ad gets a
                    // NativeAdLayout, an AdMob ad gets a UnifiedNativeAdView, and any other type
                    // gets a plain RelativeLayout. The inflated item layout goes inside whichever
                    // wrapper is chosen.
                    if (tmpNativeAdObj instanceof CMSAdFacebook) {
                        nativeAdView = new NativeAdLayout(getActivity());
                    } else if (tmpNativeAdObj instanceof CMSAdAdmob) {
                        nativeAdView = new UnifiedNativeAdView(getActivity());
                    } else
                        nativeAdView = new RelativeLayout(getActivity());

                    nativeAdView.addView(nativeView);

                    RelativeLayout nativeMediaContainer = nativeAdView.findViewById(R.id.mediaContainer);

                    TextView nativeTitle = nativeAdView.findViewById(R.id.nativeTitle);
                    TextView nativeCTA = nativeAdView.findViewById(R.id.nativeCTA);

                    RelativeLayout nativeAdLabelContainer = nativeAdView.findViewById(R.id.nativeAdLabelContainer);
                    RelativeLayout nativeMustIncludeContainer = nativeAdView.findViewById(R.id.nativeMustIncludeContainer);

                    GradientDrawable ctaDrawable = new GradientDrawable();
                    ctaDrawable.setShape(GradientDrawable.RECTANGLE);
                    if (getResources().getBoolean(R.bool.nativeCtaRadius)) {
                        float radius = CMSHelperFunctions.convertDpToPixel(5F, getActivity());
                        // GradientDrawable takes eight values, an x and a y radius for each of the
                        // four corners, so repeating radius gives the same 5dp rounding on every
                        // corner.
                        ctaDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                    }
                    ctaDrawable.setColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaBgdColor));
                    if (getResources().getBoolean(R.bool.nativeCtaStroke)) {
                        ctaDrawable.setStroke((int) CMSHelperFunctions.convertDpToPixel(3F, getActivity()), ContextCompat.getColor(getActivity(), R.color.nativeCtaStrokeColor));
                    }
                    nativeCTA.setBackground(ctaDrawable);
                    nativeCTA.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaTextColor));

                    nativeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeTitleColor));

                    nativeAdView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nativeBgdColor));

                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeTitle);
                    clickableViews.add(nativeCTA);
                    clickableViews.add(nativeMediaContainer);

                    // The ad object fills in the title, call-to-action and media views and
                    // registers the three views listed above as click targets. No icon view is
                    // passed.
                    tmpNativeAdObj.prepareNativeAdView(getActivity(), nativeAdView, /*nativeIcon*/null, nativeMediaContainer, nativeTitle, nativeCTA, nativeAdLabelContainer, nativeMustIncludeContainer, clickableViews);

                    rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                    ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(nativeAdView);
                }

                // This runs whenever an ad object was returned, even when the inflater was null
                // and nothing was shown.
                CMSMain.nativeAdUsed(getActivity(), tmpNativeAdObj.getAdID());
            }
        }
    }

    void updateTimeSettingsTab() {
        updateTimeColorPreview();
        updateTimeFontPreview();
        // false only refreshes the label. It does not toggle the stored mode.
        update24Hour(false);
    }

    void updateTimeColorPreview() {
        // Without a saved value, the preview falls back to the default_time_color resource.
        int color = prefs.getInt("SelectedTimeColor", getResources().getColor(R.color.default_time_color));

        TextView previewColor = rootView.findViewById(R.id.selectTimeColorPreview);
        // The preview's background must be a GradientDrawable from its layout, or this cast
        // throws. Its fill is set to the chosen color with a 2px solid gray outline, since a dash
        // width of 0 means no dashes.
        GradientDrawable drawable = (GradientDrawable) previewColor.getBackground();
        drawable.setColor(color);
        drawable.setStroke(2, 0xFFAAAAAA, 0, 0);
    }

    void updateTimeFontPreview() {
        // An empty string means no font has been chosen, and the preview then keeps its layout
        // typeface. A stored value is an asset path taken from the designFont array.
        String font = prefs.getString("SelectedTimeFont", "");
        if (!font.equalsIgnoreCase("")) {
            TextView previewFont = rootView.findViewById(R.id.selectTimeFontPreview);
            previewFont.setTypeface(Typeface.createFromAsset(assetManager, font));
        }
    }

    void update24Hour(boolean doUpdate) {
        // With doUpdate true the stored value flips before it is shown. For example, if false is
        // stored, it becomes true, is saved, and the label reads "24h". A missing key follows the
        // phone's 12/24 hour setting, as the widget does.
        boolean is24Hour = prefs.getBoolean("Is24Hour", DateFormat.is24HourFormat(rootView.getContext()));
        if (doUpdate) {
            is24Hour = !is24Hour;
            prefs.edit().putBoolean("Is24Hour", is24Hour).apply();
            if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }

        String displayedText = is24Hour ? "24h" : "12h";
        TextView displayed24Hour = rootView.findViewById(R.id.selected24Hour);
        displayed24Hour.setText(displayedText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectTimeFont:
            case R.id.selectTimeFontLayout:
            case R.id.selectTimeFontPreview:
                if (!oneDialogActive) activateFontPickerDialog(this);
                break;

            case R.id.selectTimeColor:
            case R.id.selectTimeColorLayout:
            case R.id.selectTimeColorPreview:
                if (!oneDialogActive) activateColorPickerDialog(this);
                break;

            case R.id.select24Hour:
            case R.id.selected24Hour:
            case R.id.select24HourContainer:
                update24Hour(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is cleared before the dialog type is checked, so any dismissal opens the way
        // for a new picker.
        oneDialogActive = false;
        String dialogName = dialog.getClass().getName();
        // The runtime class name shows which picker closed. A color picker refreshes the color
        // swatch and the widget preview. The plain font-picker AlertDialog refreshes only the font
        // preview, because each font row already sent the broadcast when it was chosen.
        if (dialogName.endsWith("ColorPickerDialog")) {
            updateTimeColorPreview();
            if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        } else if (dialogName.endsWith("AlertDialog")) updateTimeFontPreview();
    }

    public static void loadFonts(Fragment curFragment) {
        // allFonts[i] is built from allFontNames[i], so the two arrays line up by index, and the
        // picker loop depends on that.
        allFontNames = curFragment.getResources().getStringArray(R.array.designFont);
        allFonts = new Typeface[allFontNames.length];
        for (int i = 0; i < allFontNames.length; i++) allFonts[i] = Typeface.createFromAsset(assetManager, allFontNames[i]);
        fontsLoaded = true;
    }

    public static void activateFontPickerDialog(Fragment curFragment) {
        // Returns without doing anything if the fragment is detached. Otherwise the asset manager
        // and the fonts are set up lazily, because the Date and Weather tabs can call this before
        // this tab has created its view.
        if (curFragment.getActivity() == null) return;

        oneDialogActive = true;
        if (assetManager == null) assetManager = curFragment.getActivity().getApplicationContext().getAssets();
        if (!fontsLoaded) loadFonts(curFragment);

        prefs = curFragment.getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEEEEEE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((int) (35 * GfxCreator.getScale() + 0.5f));

        // The sample text each row shows, and the preference key its clicks write, depend on which
        // tab called. Time uses "12:34" with SelectedTimeFont, Date a date string with
        // SelectedDateFont, and Weather a temperature with SelectedWeatherFont.
        String textToDisplay = "12:34";

        selectedFontKeyName = "SelectedTimeFont";
        if (curFragment instanceof TimeSettingsSectionFragment) {
            selectedFontKeyName = "SelectedTimeFont";
        }else if (curFragment instanceof DateSettingsSectionFragment) {
            textToDisplay = "25.12.2015.";
            selectedFontKeyName = "SelectedDateFont";
        }else if (curFragment instanceof WeatherSettingsSectionFragment) {
            textToDisplay = "25\u00B0C";
            selectedFontKeyName = "SelectedWeatherFont";
        }

        ScrollView sv = (ScrollView) curFragment.getActivity().getLayoutInflater().inflate(R.layout.layout_font_selection, null);
        LinearLayout fontList = new LinearLayout(curFragment.getActivity());
        fontList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fontList.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < allFontNames.length; i++) {
            // The saved name is compared with each font name ignoring case, the same way the row
            // click handler does it, so exactly the saved font's radio button starts checked.
            boolean isCurFontSelected = prefs.getString(selectedFontKeyName, "").equalsIgnoreCase(allFontNames[i]);
            RelativeLayout curRow = CreateRow(textToDisplay, allFonts[i], allFontNames[i], curFragment.getActivity(), isCurFontSelected);
            // A row is built for every font but added, with its ruler, only when the filter allows
            // that font on the calling tab.
            boolean isSupportedFont = isSupportedTypefaceForFragment(curFragment, allFontNames[i]);
            if (isSupportedFont) fontList.addView(curRow);

            View ruler = new View(curFragment.getActivity());
            ruler.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ruler.setBackgroundColor(0x90909090);
            if (isSupportedFont) fontList.addView(ruler);
        }

        sv.addView(fontList);

        AlertDialog.Builder builder = new AlertDialog.Builder(curFragment.getActivity());
        builder.setView(sv);
        final AlertDialog alertDialog = builder.create();

        // The calling fragment must also be a DialogInterface.OnDismissListener. It is cast to its
        // own class so that its onDismiss runs when the dialog closes.
        if (curFragment instanceof TimeSettingsSectionFragment) {
            alertDialog.setOnDismissListener((TimeSettingsSectionFragment) curFragment);
        }else if (curFragment instanceof DateSettingsSectionFragment) {
            alertDialog.setOnDismissListener((DateSettingsSectionFragment) curFragment);
        }else if (curFragment instanceof WeatherSettingsSectionFragment) {
            alertDialog.setOnDismissListener((WeatherSettingsSectionFragment) curFragment);
        }

        alertDialog.setTitle(R.string.menu_select_font);

        // OK only closes the dialog, because each row click has already saved its font.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, curFragment.getActivity().getString(android.R.string.ok), (dialog, which) -> {
        });

        // The flag is cleared so the screen behind the dialog stays undimmed. The window
        // attributes below are changed after show().
        if (alertDialog.getWindow() != null) alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();

        WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
        wm.copyFrom(alertDialog.getWindow().getAttributes());
        wm.gravity = Gravity.TOP;

        // Place the dialog just below the middle of the pager tab strip
        final int[] location = new int[2];
        final PagerTabStrip pagerTabStrip = curFragment.getActivity().findViewById(R.id.pager_title_strip);
        final int tabHeight = pagerTabStrip.getHeight();
        pagerTabStrip.getLocationOnScreen(location);
        wm.y = location[1] + (int) (tabHeight / 2 / GfxCreator.getScale());
        // The height runs from the computed top offset to the bottom of the screen, so the dialog
        // fills the space below the tab strip.
        wm.height = GfxCreator.getScreenHeight() - wm.y;
        alertDialog.getWindow().setAttributes(wm);

    }

    private static boolean isSupportedTypefaceForFragment(Fragment curFragment, String fullTypefaceName) {
        // Font names are matched by substring. Weather excludes names containing QuartzMS or
        // BrushScriptStd, Date excludes QuartzMS, and Time excludes MotorwerkOblique. For example,
        // a QuartzMS font passes for Time but is dropped for Date and Weather.
        return (((!(curFragment instanceof WeatherSettingsSectionFragment) || (!fullTypefaceName.contains("QuartzMS") && !fullTypefaceName.contains("BrushScriptStd"))) && !(curFragment instanceof DateSettingsSectionFragment && fullTypefaceName.contains("QuartzMS"))) && !(curFragment instanceof TimeSettingsSectionFragment && fullTypefaceName.contains("MotorwerkOblique")));
    }

    public static void activateColorPickerDialog(Fragment curFragment) {
        if (curFragment.getActivity() == null) return;

        oneDialogActive = true;

        prefs = curFragment.getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        // The key and default color start at the time values and are swapped for the Date or
        // Weather ones. The saved color, if there is one, then replaces the default as the
        // picker's starting color.
        selectedFontColorKeyName = "SelectedTimeColor";
        int defaultColor = curFragment.getActivity().getResources().getColor(R.color.default_time_color);

        if (curFragment instanceof DateSettingsSectionFragment) {
            selectedFontColorKeyName = "SelectedDateColor";
            defaultColor = curFragment.getActivity().getResources().getColor(R.color.default_date_color);
        }else if (curFragment instanceof WeatherSettingsSectionFragment) {
            selectedFontColorKeyName = "SelectedWeatherColor";
            defaultColor = curFragment.getActivity().getResources().getColor(R.color.default_weather_color);
        }

        defaultColor = prefs.getInt(selectedFontColorKeyName, defaultColor);
        ColorPickerDialog colorPicker = new ColorPickerDialog(curFragment.getActivity(), defaultColor);
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setTitle(curFragment.getString(R.string.dialog_title_color_picker));

        if (curFragment instanceof TimeSettingsSectionFragment) {
            colorPicker.setOnDismissListener((TimeSettingsSectionFragment) curFragment);
        }else if (curFragment instanceof DateSettingsSectionFragment) {
            colorPicker.setOnDismissListener((DateSettingsSectionFragment) curFragment);
        }else if (curFragment instanceof WeatherSettingsSectionFragment) {
            colorPicker.setOnDismissListener((WeatherSettingsSectionFragment) curFragment);
        }

        // Only OK writes the color, using the static key as it is when the button is pressed.
        // Cancel discards the choice. Either button dismisses the dialog, which triggers the
        // caller's onDismiss.
        colorPicker.setButton(AlertDialog.BUTTON_POSITIVE, curFragment.getString(android.R.string.ok), (dialog, which) -> prefs.edit().putInt(selectedFontColorKeyName, colorPicker.getColor()).apply());
        colorPicker.setButton(AlertDialog.BUTTON_NEGATIVE, curFragment.getString(android.R.string.cancel), (dialog, which) -> {
        });

        colorPicker.show();
    }

    /**
     * Each row puts the sample text in the given typeface on the left and a radio button on the
     * right. The click handler reads the shared static prefs and selectedFontKeyName, so
     * activateFontPickerDialog must have set them for the current tab first.
     */
    public static RelativeLayout CreateRow(String text, final Typeface tf, final String fontName, final Activity curActivity, boolean isSelected) {
        final RelativeLayout row = new RelativeLayout(curActivity);
        TextView txt=new TextView(curActivity);
        txt.setTypeface(tf);
        txt.setTextSize(20);
        txt.setPadding(30, 10, 10, 10);

        txt.setText(text);
        RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rr.addRule(RelativeLayout.ALIGN_PARENT_LEFT); rr.addRule(RelativeLayout.CENTER_VERTICAL);

        txt.setLayoutParams(rr);
        row.addView(txt);

        RadioButton radioButton = new RadioButton(curActivity);
        // The radio button ignores touches, so every tap reaches the row's listener, and the
        // checked state changes only in code.
        radioButton.setClickable(false);
        radioButton.setChecked(isSelected);
        radioButton.setPadding(20, 50, 20, 0);
        rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); rr.addRule(RelativeLayout.CENTER_VERTICAL);
        radioButton.setLayoutParams(rr);
        row.addView(radioButton);

        row.setOnClickListener(new View.OnClickListener() {
            RelativeLayout childRow; ViewGroup parent; View child;

            @Override
            public void onClick(View view) {
                String curSelectedFont = prefs.getString(selectedFontKeyName, "");
                // Tapping the font that is already selected, with case ignored, does nothing: no
                // write, no redraw and no broadcast.
                if (fontName.equalsIgnoreCase(curSelectedFont)) return;
                else prefs.edit().putString(selectedFontKeyName, fontName).apply();

                // The row's parent also holds the plain divider Views. The instanceof check skips
                // those, so only font rows have their radio buttons updated, with the tapped row
                // checked and all others cleared.
                parent = (ViewGroup) view.getParent();
                int nbChildren = parent.getChildCount();

                for (int i = 0; i < nbChildren; i++) {
                    child = parent.getChildAt(i);
                    if (child instanceof RelativeLayout) {
                        childRow = (RelativeLayout) child;
                        if (child == view) {
                            for (int j = 0; j < childRow.getChildCount(); j++) {
                                if (childRow.getChildAt(j) instanceof RadioButton) ((RadioButton) childRow.getChildAt(j)).setChecked(true);
                            }
                        }else {
                            for (int j = 0; j < childRow.getChildCount(); j++) {
                                if (childRow.getChildAt(j) instanceof RadioButton)((RadioButton) childRow.getChildAt(j)).setChecked(false);
                            }
                        }

                    }
                }

                // The broadcast tells the widget preview to redraw with the new font while the
                // picker is still open.
                LocalBroadcastManager.getInstance(curActivity).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        });

        return row;
    }

}
