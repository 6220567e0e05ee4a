/*
 * Builds the weather part of the settings screen: a weather on/off toggle and rows that open
 * dialogs for temperature scale, refresh interval, location, font and color, all reading and
 * writing the shared "AppPrefs" store. onCreateView has to run first, because it sets prefs,
 * handler and rootView, which every other instance method uses. Each dialog opener sets the shared
 * TimeSettingsSectionFragment.oneDialogActive flag and registers this fragment as the dismiss
 * listener, so onDismiss clears the flag and refreshes the summary rows. Location search goes from
 * the text watcher to a WeatherAsyncTaskHelper. saveResultsToPrefs stores results under keys that
 * loadResultsFromPrefs reads back when updateLocationList rebuilds the list.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherAsyncTaskHelper;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherHttpClient;
import com.cydaren.digiclockyweatherwidget.models.LocationSearchResults;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to the shared font and color picker openers as well as to its own dialogs, and
 * onDismiss tells these apart by the dialog's class name.
 */
public class WeatherSettingsSectionFragment extends Fragment implements DialogInterface.OnDismissListener {

    public static final String LOG_TAG = "WeatherSettingsSectFrag";

    // shared prefs
    private static SharedPreferences prefs;

    // ads
    private boolean mShownNativeAd = false;

    private AlertDialog temperatureFormatSelectionDialog;
    private AlertDialog locationSelectionDialog;
    private AlertDialog updateIntervalSelectionDialog;
    private TextView selectedLocation;
    /**
     * Mirrors the "IsWeatherEnabled" preference, and every row's click handler checks it, so the
     * rows do nothing while weather is off.
     */
    private static boolean isWeatherEnabled = true;
    private LinearLayout locationListContainer;
    private EditText locationEditText;

    private View rootView;

    /**
     * Created on the thread that runs onCreateView and used to post the server check and the
     * delayed list refresh back to that thread.
     */
    private Handler handler;

    /**
     * Replaced by a new spinner each time a search that is not cached starts; it is shown in place
     * of the list until updateLocationList clears the container.
     */
    private ProgressBar locationSearchProgressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_weather_settings, container, false);

        // setup shared prefs
        if (getActivity() != null)
            prefs = getActivity().getSharedPreferences(
                    "AppPrefs", Context.MODE_PRIVATE);

        // setup handler
        handler = new Handler();

        // The default of true means weather starts enabled when the key has never been written.
        isWeatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);

        ((CheckBox) rootView.findViewById(R.id.toggleWeather)).setChecked(isWeatherEnabled);
        // Tapping anywhere on the row flips the checkbox, saves the new state, recolors the
        // dependent rows and broadcasts so the widget preview redraws.
        rootView.findViewById(R.id.toggleWeatherContainer).setOnClickListener(v -> {
            CheckBox checkBox = getActivity().findViewById(R.id.toggleWeather);
            checkBox.setChecked(!checkBox.isChecked());
            isWeatherEnabled = checkBox.isChecked();
            prefs.edit().putBoolean("IsWeatherEnabled", isWeatherEnabled)
                    .apply();
            updateToggleWeatherContainer();

            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        });

        // setup temperature format
        rootView.findViewById(R.id.selectTemperatureFormatContainer).setOnClickListener(
                v -> {
                    // Both checks are needed: weather must be on, and no dialog from any settings
                    // section may already be open, which stops two dialogs stacking.
                    if (isWeatherEnabled && !TimeSettingsSectionFragment.oneDialogActive) {
                        activateTemperatureFormatDialog();
                    }
                });
        // Fills each summary row from prefs right away, so the screen shows the saved values
        // before any dialog opens.
        updateSelectedTemperatureFormatTextView();
        // setup update interval
        rootView.findViewById(R.id.selectUpdateIntervalContainer).setOnClickListener(
                v -> {
                    if (isWeatherEnabled && !TimeSettingsSectionFragment.oneDialogActive) {
                        activateUpdateIntervalDialog();
                    }
                });
        updateSelectedUpdateIntervalTextView();

        // setup location selection
        rootView.findViewById(R.id.selectLocationContainer).setOnClickListener(v -> {
            // Same gate as the other rows, so the location dialog never opens while weather is
            // disabled or another dialog is showing.
            if (isWeatherEnabled && !TimeSettingsSectionFragment.oneDialogActive)
                activateLocationDialog();
        });

        //setup font selector
        rootView.findViewById(R.id.selectWeatherFontLayout).setOnClickListener(v -> {
            // The shared picker receives this fragment, so its dismissal also reaches onDismiss
            // here.
            if (isWeatherEnabled && !TimeSettingsSectionFragment.oneDialogActive)
                TimeSettingsSectionFragment.activateFontPickerDialog(this);
        });
        updateSelectedWeatherFontTextView();

        //setup color selector
        rootView.findViewById(R.id.selectWeatherColorLayout).setOnClickListener(v -> {
            if (isWeatherEnabled && !TimeSettingsSectionFragment.oneDialogActive)
                TimeSettingsSectionFragment.activateColorPickerDialog(this);
        });
        updateSelectedWeatherColorTextView();

        // location selected text
        selectedLocation = rootView.findViewById(R.id.selectedLocation);
        // Capped at half the screen width so a long location name cannot push the rest of the row
        // off screen.
        selectedLocation.setMaxWidth(GfxCreator.getScreenWidth() / 2);
        // Shows "-" until a location has been chosen and stored under "LocationName".
        selectedLocation.setText(prefs.getString("LocationName", "-"));

        // Runs after the toggle state is known, so the rows start white or dark gray to match the
        // saved setting.
        updateToggleWeatherContainer();

        // prepare native ad layout
        mShownNativeAd = false;
        // The ad flag was reset just above, so it ends true only if this call actually places an
        // ad.
        if (getActivity() != null)
            updateNativeAdLayout();

        return rootView;
    }

    /**
     * Lets callers ask whether the most recent layout pass showed an ad.
     */
    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * The null checks let this run before onCreateView or on a layout without the ad slot; the
     * flag is cleared either way.
     */
    public void removeNativeAds() {
        if (rootView != null && rootView.findViewById(R.id.nativeAd1) != null)
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    /**
     * Clears the slot, asks CMSMain for a native ad for the configured action ID and hides the
     * slot when none comes back. Otherwise it inflates the small ad item, styles it, hands it to
     * the ad object and reports the ad as used.
     */
    public void updateNativeAdLayout() {
        if (getActivity() != null) {

            ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).removeAllViews();
            CMSAd nativeAd = CMSMain.getNativeAdForActionID(getActivity(),
                    getActivity().getString(R.string.nativeId));
            if (nativeAd == null) {
                removeNativeAds();
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    mShownNativeAd = true;
                    View adView = inflater.inflate(R.layout.native_ad_item_small, null);
                    // Add layout to the parent
                    ViewGroup unifiedNativeAdView;
                    // The wrapper type follows the ad's class because prepareNativeAdView receives
                    // that wrapper; any other ad type gets a plain RelativeLayout.
                    if (nativeAd instanceof CMSAdFacebook)
                        unifiedNativeAdView = new NativeAdLayout(getActivity());
                    else if (nativeAd instanceof CMSAdAdmob)
                        unifiedNativeAdView = new UnifiedNativeAdView(getActivity());
                    else
                        unifiedNativeAdView = new RelativeLayout(getActivity());
                    // The item is added before the lookups below, because they search inside the
                    // wrapper and find nothing until the item is in it.
                    unifiedNativeAdView.addView(adView);
                    // Locate mandatory elements in layout
                    RelativeLayout nativeAdMedia = unifiedNativeAdView.findViewById(R.id.mediaContainer);
                    TextView nativeAdTitle = unifiedNativeAdView.findViewById(R.id.nativeTitle);
                    TextView nativeAdCallToAction = unifiedNativeAdView.findViewById(R.id.nativeCTA);
                    RelativeLayout nativeAdLabelContainer = unifiedNativeAdView.findViewById(R.id.nativeAdLabelContainer);
                    RelativeLayout nativeAdMustIncludeLayout = unifiedNativeAdView.findViewById(R.id.nativeMustIncludeContainer);
                    // style the call to action button
                    GradientDrawable nativeAdCtaBackground = new GradientDrawable();
                    nativeAdCtaBackground.setShape(GradientDrawable.RECTANGLE);
                    // GradientDrawable takes eight radii, an x and y pair for each of the four
                    // corners, so repeating the 5 dp value rounds every corner equally.
                    if (getResources().getBoolean(R.bool.nativeCtaRadius)) {
                        float nativeCtaRadius = CMSHelperFunctions.convertDpToPixel(
                                5, getActivity());
                        nativeAdCtaBackground.setCornerRadii(new float[]{nativeCtaRadius,
                                nativeCtaRadius, nativeCtaRadius, nativeCtaRadius, nativeCtaRadius,
                                nativeCtaRadius, nativeCtaRadius, nativeCtaRadius});
                    }
                    nativeAdCtaBackground.setColor(ContextCompat.getColor(getActivity(),
                            R.color.nativeCtaBgdColor));
                    if (getResources().getBoolean(R.bool.nativeCtaStroke)) {
                        // The stroke width is given in dp and converted to whole pixels just
                        // below, so the border scales with screen density.
                        float ctaButtonStrokeWidth = 3.0f;
                        int ctaButtonStrokeColor = ContextCompat.getColor(getActivity(),
                                R.color.nativeCtaStrokeColor);
                        int strokeWidth = (int) CMSHelperFunctions.convertDpToPixel(
                                ctaButtonStrokeWidth,
                                getActivity());
                        nativeAdCtaBackground.setStroke(strokeWidth, ctaButtonStrokeColor);
                    }
                    nativeAdCallToAction.setBackground(nativeAdCtaBackground);
                    nativeAdCallToAction.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.nativeCtaTextColor));
                    nativeAdTitle.setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.nativeTitleColor));
                    unifiedNativeAdView.setBackgroundColor(ContextCompat.getColor(
                            getActivity(), R.color.nativeBgdColor));
                    // Add media
                    List<View> viewList = new ArrayList<>();
                    viewList.add(nativeAdTitle);
                    viewList.add(nativeAdCallToAction);
                    viewList.add(nativeAdMedia);
                    nativeAd.prepareNativeAdView(getActivity(), unifiedNativeAdView, null,
                            nativeAdMedia, nativeAdTitle, nativeAdCallToAction,
                            nativeAdLabelContainer, nativeAdMustIncludeLayout, viewList);

                    rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                    ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(
                            unifiedNativeAdView);
                }
                // Runs whenever an ad was returned, even if the inflater was null and nothing was
                // shown.
                CMSMain.nativeAdUsed(getActivity(), nativeAd.getAdID());
            }
        }
    }

    /**
     * Reads the preference rather than the static field; the toggle handler saves before calling
     * this, so both agree.
     */
    private void updateToggleWeatherContainer() {

        if (prefs.getBoolean("IsWeatherEnabled", true)) {
            ((TextView) rootView.findViewById(R.id.selectLocation)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(
                    Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectWeatherFont)).setTextColor(
                    Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectWeatherColor)).setTextColor(
                    Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectTemperatureFormat)).
                    setTextColor(Color.WHITE);
        } else {
            ((TextView) rootView.findViewById(R.id.selectLocation)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(
                    Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectWeatherFont)).setTextColor(
                    Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectWeatherColor)).setTextColor(
                    Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectTemperatureFormat)).setTextColor(
                    Color.DKGRAY);
        }
    }

    // location selection related

    public void updateLocationList() {

        // Called directly and as the delayed Runnable posted by the search branch, so it always
        // rebuilds from the current field text. It needs activateLocationDialog to have created
        // locationEditText first.
        Editable editable = locationEditText.getText();
        if (editable != null) {
            updateLocationList(editable.toString());
        }
    }

    /**
     * An empty string lists the saved locations, one or two characters leave the list empty, and
     * three or more show cached search results. Each tapped entry is saved, loaded and closes the
     * dialog.
     */
    private void updateLocationList(String currentLocationString) {

        // Writes operation value 1 on every rebuild, before anything is listed.
        prefs.edit().putInt("WeatherOperation", 1)
                .apply();

        // The container is cleared first, so every path, including the early returns, starts from
        // an empty list.
        locationListContainer.removeAllViews();

        if (currentLocationString.length() == 0) { // list user locations

            String myLocationsIds = prefs.getString("MyLocationsIdsList", "");
            // For example "9,5,,7" splits into "9", "5", "" and "7"; the empty piece is skipped
            // below. A missing key gives "", which splits into one empty piece, so the list stays
            // empty.
            String[] myLocationsIdsArray = myLocationsIds.split(",");

            for (String currentIdString : myLocationsIdsArray) {

                TextView currentLocationTextView = new TextView(getActivity());
                currentLocationTextView.setTextSize(25);
                currentLocationTextView.setPadding(10, 10, 10, 10);

                if (currentIdString == null || currentIdString.isEmpty()) {
                    continue;
                }

                // Each non-empty piece must be an integer; it becomes the tag and the suffix of
                // the "MyLocation" name key.
                int currentId = Integer.parseInt(currentIdString);

                currentLocationTextView.setText(prefs.getString(
                        "MyLocation" + currentId, ""));
                currentLocationTextView.setTag(currentId);

                // A tap shows the name, moves the ID to the front of the saved list, stores it and
                // starts the weather load, then dismisses the dialog, which runs onDismiss.
                currentLocationTextView.setOnClickListener(v -> {

                    TextView textView = (TextView) v;

                    selectedLocation.setText(textView.getText());
                    addLocationToMyLocations((int) textView.getTag(), textView.getText().toString());
                    loadTemperatureData((int) textView.getTag(), textView.getText().toString());
                    locationSelectionDialog.dismiss();
                });

                locationListContainer.addView(currentLocationTextView);
            }

        } else { // list search results

            // One or two characters show nothing, matching the three-character threshold the text
            // watcher uses before searching.
            if (currentLocationString.length() < 3)
                return;

            LocationSearchResults results = loadResultsFromPrefs(currentLocationString);

            // No cached key gives a one-slot array whose first entry is null (see
            // loadResultsFromPrefs), so this check catches both a missing and an empty cache.
            if (results == null || results.searchResults.length == 0
                    || results.searchResults[0] == null) {
                // The server check only picks the message: unreachable shows "- Weather
                // unavailable -", reachable shows "--- No results ---" and keeps polling until
                // results, even an empty list, are stored for the text.
                boolean isServerAvailable = (new WeatherHttpClient()).isServerAvailable();

                String noResultsString = isServerAvailable ?
                        "--- No results ---" : "- Weather unavailable -";
                TextView currentLocationTextView = new TextView(getActivity());
                currentLocationTextView.setTextSize(25);
                currentLocationTextView.setPadding(10, 10, 10, 10);
                currentLocationTextView.setText(noResultsString);
                locationListContainer.addView(currentLocationTextView);
                if (isServerAvailable && !prefs.contains("SEARCH_STRING_" + currentLocationString)) {
                    // Re-runs the public overload after 500 ms so the list fills in once results
                    // for the typed text are stored; each pass posts again while nothing is cached
                    // and the server answers.
                    handler.postDelayed(this::updateLocationList, 500);
                }
                return;
            }

            for (int i = 0; i< results.searchResults.length; i++) {

                LocationSearchResults.LocationInfo currentlySearchedResult =
                        results.searchResults[i];
                TextView currentLocationTextView = new TextView(getActivity());
                currentLocationTextView.setTextSize(25);
                currentLocationTextView.setPadding(10, 10, 10, 10);

                currentLocationTextView.setText(currentlySearchedResult.getName());
                // The tag carries the location ID as an Integer, which the click listener casts
                // back to int.
                currentLocationTextView.setTag(currentlySearchedResult.getId());

                currentLocationTextView.setOnClickListener(v -> {

                    TextView textView = (TextView) v;

                    selectedLocation.setText(textView.getText());
                    addLocationToMyLocations((int) textView.getTag(), textView.getText().toString());
                    loadTemperatureData((int) textView.getTag(), textView.getText().toString());
                    locationSelectionDialog.dismiss();
                });

                locationListContainer.addView(currentLocationTextView);
            }
        }
    }

    /**
     * Keeps "MyLocationsIdsList" ordered newest first. With "5,7" and new ID 9 the result is
     * "9,5,7", and the name is stored under "MyLocation9". With "5,7" and ID 7 already present,
     * index is 2 and the result is "7," + "5," + "", that is "7,5,". The extra commas become empty
     * pieces that the listing loop skips. A name is only written for an ID that was not in the
     * list; an ID such as 75 is not taken as 7.
     */
    private void addLocationToMyLocations(int newLocationId, String locationName) {

        String currentLocations = prefs.getString("MyLocationsIdsList", "");
        String newLocationIdString = Integer.toString(newLocationId);
        // The match is a search for a whole entry: with commas around the list, index is where
        // the ID starts in currentLocations.
        int index = ("," + currentLocations + ",").indexOf("," + newLocationIdString + ",");

        StringBuilder updatedLocations = new StringBuilder("");
        updatedLocations.append(newLocationId);

        SharedPreferences.Editor editor = prefs.edit();
        if (index < 0) {
            if (currentLocations.length() > 0) {
                updatedLocations.append(",")
                        .append(currentLocations);
            }
            editor.putString("MyLocation" + newLocationIdString, locationName);
        } else {
            updatedLocations.append(",");
            updatedLocations.append(currentLocations.substring(0, index));
            updatedLocations.append(currentLocations.substring(
                    index + newLocationIdString.length()));
        }

        editor.putString("MyLocationsIdsList", updatedLocations.toString());
        editor.apply();
    }

    /**
     * Hides the keyboard, saves the chosen location with operation value 1 and starts a
     * WeatherAsyncTaskHelper. The hosting activity must implement
     * WeatherAsyncTaskHelper.RefreshInterface, or the cast throws ClassCastException.
     */
    private void loadTemperatureData(int locationID, String locationName) {

        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
            }
        }
        // The static flag is set before the helper is constructed, so the helper sees it from the
        // start.
        WeatherAsyncTaskHelper.shouldClearWeatherInfo = true;
        prefs.edit()
                .putInt("LocationID", locationID)
                .putString("LocationName", locationName)
                .putInt("WeatherOperation", 1)
                .apply();
        // The helper instance is not stored; getActivity may be null here because only the
        // keyboard step above checks it.
        new WeatherAsyncTaskHelper(getActivity(), (WeatherAsyncTaskHelper.RefreshInterface)
                getActivity());
    }

    private void activateLocationDialog() {

        if (getActivity() != null) {

            // Posted rather than run inline, so the check runs after the current click has been
            // handled.
            handler.post(() -> {
                WeatherHttpClient client = new WeatherHttpClient();
                client.isServerAvailable();
            });

            // Set before the dialog is built; onDismiss resets it when the dialog closes by any
            // route.
            TimeSettingsSectionFragment.oneDialogActive = true;

            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.layout_location_selection, null);
            locationListContainer = linearLayout.findViewById(R.id.locationListContainer);
            locationEditText = linearLayout.findViewById(R.id.locationEditText);

            // Only afterTextChanged does work, so every edit rebuilds the list once from the final
            // text.
            locationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String currentLocationString = s.toString();

                    // With no network the list shows "--- No network ---", and nothing from prefs
                    // or the search path runs.
                    if (!MainActivity.isOnline(getActivity())) {
                        TextView currentLocationTextView = new TextView(getActivity());
                        currentLocationTextView.setTextSize(25);
                        currentLocationTextView.setPadding(10, 10, 10, 10);
                        currentLocationTextView.setText("--- No network ---");

                        locationListContainer.removeAllViews();
                        locationListContainer.addView(currentLocationTextView);
                        return;
                    }

                    if (currentLocationString.length() >= 3) {

                        // A stored "SEARCH_STRING_" key for this exact text means earlier results
                        // can be shown without a new search.
                        if (prefs.contains(
                                "SEARCH_STRING_" + currentLocationString)) {

                            updateLocationList(currentLocationString);

                        } else {

                            // The helper reads the search text from this static field, so it has
                            // to be set before the helper is created.
                            WeatherAsyncTaskHelper.searchString = currentLocationString;
                            locationSearchProgressBar = new ProgressBar(getActivity());
                            locationSearchProgressBar.setVisibility(View.VISIBLE);

                            locationListContainer.removeAllViews();
                            locationListContainer.addView(locationSearchProgressBar);

                            // Operation value 2 is written before the helper is created, in
                            // contrast to value 1 used when loading weather.
                            prefs.edit().putInt("WeatherOperation",
                                    2).apply();
                            new WeatherAsyncTaskHelper(getActivity(),
                                    (WeatherAsyncTaskHelper.RefreshInterface) getActivity());

                        }

                    } else {
                        // Shorter text goes here: an empty field lists the saved locations, and
                        // one or two characters clear the list.
                        updateLocationList(currentLocationString);
                    }
                }
            });

            // Creating the Alert dialog
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            builder.setView(linearLayout);

            locationSelectionDialog = builder.create();
            // The fragment is the dismiss listener, so closing the dialog in any way, including
            // Cancel or a tapped entry, clears oneDialogActive.
            locationSelectionDialog.setOnDismissListener(this);
            locationSelectionDialog.setTitle(R.string.weather_location);
            locationSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    (dialog, which) -> { });
            locationSelectionDialog.show();

            // Runs after show with the field still empty, so the dialog opens with the saved
            // locations listed.
            updateLocationList();
        }
    }

    /**
     * Static so results can be stored without a fragment instance; prefs is created from the given
     * context if no view has set it yet. For IDs 101 and 202 found for "Par", it writes
     * "SEARCH_STRING_Par" = "101,202" plus "LOCATION_ID_101" and "LOCATION_ID_202" holding the
     * names.
     */
    public static void saveResultsToPrefs(Context context,
                                          LocationSearchResults results) {

        if (prefs == null) {
            prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();

        StringBuilder searchResultListString = new StringBuilder();
        for (int i = 0; i < results.searchResults.length; i++) {

            if (i > 0) {
                searchResultListString.append(",");
            }

            searchResultListString.append(String.valueOf(results.searchResults[i].getId()));

            editor.putString("LOCATION_ID_" + results.searchResults[i].getId(),
                    results.searchResults[i].getName());
        }

        // The key holds the search text exactly as given, so a later lookup only matches text that
        // is character for character the same.
        editor.putString("SEARCH_STRING_" + results.searchString,
                searchResultListString.toString());

        editor.apply();
    }

    /**
     * Reverses saveResultsToPrefs and needs prefs to be set already. A missing key reads as "",
     * which splits into one empty piece, so the array has length 1 with a null first slot.
     */
    private static LocationSearchResults loadResultsFromPrefs(String searchString) {

        String delimiter = ",";
        String preferenceString = "SEARCH_STRING_";

        String currentSearchResults = prefs.getString(preferenceString + searchString,"");
        String[] currentSearchResultsArray = currentSearchResults.split(delimiter);

        LocationSearchResults currentlyStoredResult =
                new LocationSearchResults();

        currentlyStoredResult.searchString = searchString;

        // The array is sized from the split, so slots after an empty piece stay null when the loop
        // breaks.
        currentlyStoredResult.searchResults = new LocationSearchResults.LocationInfo[
                currentSearchResultsArray.length];

        for(int i = 0; i< currentSearchResultsArray.length; i++) {

            /*
             * If LocationInfo object is empty (Length = 0)
             * it means there are no more search results
             */
            if(currentSearchResultsArray[i].length() == 0)
                break;

            // LocationInfo is an inner class, so it is created through the result instance.
            LocationSearchResults.LocationInfo currentlyStoredLocationInfo =
                    currentlyStoredResult.new LocationInfo();

            // Each piece must be an integer, or parseInt throws NumberFormatException; the name is
            // read from the matching "LOCATION_ID_" key.
            currentlyStoredLocationInfo.setId(
                    Integer.parseInt(currentSearchResultsArray[i]));

            currentlyStoredLocationInfo.setName(
                    prefs.getString("LOCATION_ID_"+
                            currentSearchResultsArray[i], ""));

            currentlyStoredResult.searchResults[i] = currentlyStoredLocationInfo;
        }
        return currentlyStoredResult;
    }

    // temperature format selection related
    private void activateTemperatureFormatDialog() {

        if (getActivity() != null) {
            // Set before the dialog is built; onDismiss resets it because the dialog's dismiss
            // listener is this fragment.
            TimeSettingsSectionFragment.oneDialogActive = true;

            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.layout_temperature_format_selection, null);

            RelativeLayout rlSelectCelsius = linearLayout.findViewById(R.id.selectCelsius);

            rlSelectCelsius.setOnClickListener(v -> {

                // Nothing is rewritten when Celsius is already selected; the dialog still closes
                // below.
                if (!prefs.getString("TemperatureScale", "").
                        equalsIgnoreCase("C")) {

                    // update temperature and weather scale
                    float currentTemperatureValue = prefs.getFloat(
                            "TemperatureValueFloat", -100.0f);
                    String stringTemperatureInCelsius;

                    // The default of -100 marks a missing reading, so only non-negative stored
                    // values are converted, using WeatherAsyncTaskHelper.kelvinToCelsius.
                    if (currentTemperatureValue >= 0) {
                        currentTemperatureValue = WeatherAsyncTaskHelper.
                                kelvinToCelsius(currentTemperatureValue);
                        try {
                            // Rounded to a whole number: a converted value of 20.4 becomes "20°C".
                            stringTemperatureInCelsius = String.valueOf(
                                    Math.round(currentTemperatureValue)) + "°C";
                        } catch (Exception e) {
                            /*
                             * error converting temperature value to Celsius
                             * use default value instead
                             */
                            Log.i(LOG_TAG, "WeatherSettings - " +
                                    "greska u konverziji Fahrenheit u Celsius ");
                            stringTemperatureInCelsius = "--°C";
                        }
                    } else {
                        // A negative or missing reading gives the placeholder "--°C".
                        stringTemperatureInCelsius = "--°C";
                    }
                    // make sure string has °C as suffix
                    if (stringTemperatureInCelsius.endsWith("°F")) {
                        stringTemperatureInCelsius =
                                stringTemperatureInCelsius.substring(0,
                                        stringTemperatureInCelsius.length() - 2) + "°C";
                    }
                    // The display string and the scale are saved in one apply, so readers never
                    // see the new scale with the old string.
                    prefs.edit()
                            .putString("TemperatureValueString",
                                    stringTemperatureInCelsius)
                            .putString("TemperatureScale", "C")
                            .apply();
                    // Runs only when the scale changed; onDismiss refreshes the same row again
                    // afterwards.
                    updateSelectedTemperatureFormatTextView();
                }
                temperatureFormatSelectionDialog.dismiss();
            });

            RelativeLayout rlSelectFahrenheit = linearLayout.findViewById(R.id.selectFahrenheit);

            rlSelectFahrenheit.setOnClickListener(v -> {

                // Mirrors the Celsius handler, but converts with
                // WeatherAsyncTaskHelper.kelvinToFahrenheit and saves scale "F".
                if (!prefs.getString("TemperatureScale", "").
                        equalsIgnoreCase("F")) {
                    // update temperature and weather scale


                    float currentTemperatureValue = prefs.getFloat(
                            "TemperatureValueFloat", -100.0f);
                    String stringTemperatureInFahrenheit;

                    if (currentTemperatureValue >= 0) {
                        currentTemperatureValue = WeatherAsyncTaskHelper.
                                kelvinToFahrenheit(currentTemperatureValue);
                        try {
                            stringTemperatureInFahrenheit = String.valueOf(
                                    Math.round(currentTemperatureValue)) + "°F";
                        } catch (Exception e) {
                            /*
                             * error converting temperature value to Fahrenheit
                             * use default value instead
                             */
                            Log.i(LOG_TAG, "WeatherSettings - " +
                                    "greska u konverziji Celsius u Fahrenheit ");
                            // The fallback ends in "°C"; the suffix check below turns "--°C" into
                            // "--°F" before it is saved.
                            stringTemperatureInFahrenheit = "--°C";
                        }
                    } else {
                        stringTemperatureInFahrenheit = "--°C";
                    }
                    // make sure string has °F as suffix
                    if (stringTemperatureInFahrenheit.endsWith("°C")) {
                        stringTemperatureInFahrenheit =
                                stringTemperatureInFahrenheit.substring(
                                        0, stringTemperatureInFahrenheit.length() - 2) + "°F";
                    }
                    prefs.edit()
                            .putString("TemperatureValueString",
                                    stringTemperatureInFahrenheit)
                            .putString("TemperatureScale", "F")
                            .apply();
                    updateSelectedTemperatureFormatTextView();
                }
                // The dialog closes whether or not the scale changed.
                temperatureFormatSelectionDialog.dismiss();
            });

            // update currently selected temperature format radio buttons

            if (prefs.getString("TemperatureScale","").equalsIgnoreCase("F")) {
                ((RadioButton)linearLayout.findViewById(
                        R.id.selectCelsiusRadioButton)).setChecked(false);
                ((RadioButton)linearLayout.findViewById(
                        R.id.selectFahrenheitRadioButton)).setChecked(true);
            } else {
                ((RadioButton)linearLayout.findViewById(
                        R.id.selectCelsiusRadioButton)).setChecked(true);
                ((RadioButton)linearLayout.findViewById(
                        R.id.selectFahrenheitRadioButton)).setChecked(false);
            }

            // Creating the Alert dialog
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setView(linearLayout);

            temperatureFormatSelectionDialog = builder.create();
            // Same dismiss listener as the other dialogs, so closing it clears oneDialogActive and
            // refreshes the summary rows.
            temperatureFormatSelectionDialog.setOnDismissListener(this);
            temperatureFormatSelectionDialog.setTitle(R.string.temperature_format);
            temperatureFormatSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    (dialog, which) -> { });

            temperatureFormatSelectionDialog.show();
        }
    }

    /**
     * Offers a refresh right now plus the two intervals, 30 and 60 minutes. Each choice closes the
     * dialog, and an interval is written only when it differs from the stored one.
     */
    private void activateUpdateIntervalDialog() {

        if (getActivity() != null) {
            TimeSettingsSectionFragment.oneDialogActive = true;

            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.layout_update_interval_selection, null);

            RelativeLayout updateNowRLayout = linearLayout.findViewById(R.id.selectUpdateNow);

            updateNowRLayout.setOnClickListener(v -> {
                // A fresh load starts only when a location has been stored; the -1 default and any
                // non-positive ID skip it.
                if (prefs.getInt("LocationID", -1) > 0) {
                    new WeatherAsyncTaskHelper(getActivity(),
                            (WeatherAsyncTaskHelper.RefreshInterface) getActivity());
                }
                updateIntervalSelectionDialog.dismiss();
            });

            RelativeLayout update30RLayout = linearLayout.findViewById(R.id.selectUpdate30);

            update30RLayout.setOnClickListener(v -> {

                int oldValue = prefs.getInt("WeatherRefreshInterval",
                        60);

                // Writes and refreshes the row only when the value changes; the dialog closes
                // either way.
                if (oldValue != 30) {
                    // update refresh interval
                    prefs.edit().putInt("WeatherRefreshInterval", 30).apply();
                    updateSelectedUpdateIntervalTextView();
                }
                updateIntervalSelectionDialog.dismiss();
            });

            RelativeLayout update60RLayout = linearLayout.findViewById(R.id.selectUpdate60);

            update60RLayout.setOnClickListener(v -> {

                int oldValue = prefs.getInt("WeatherRefreshInterval",
                        30);

                // Same pattern for 60 minutes.
                if (oldValue != 60) {
                    // update refresh interval
                    prefs.edit().putInt("WeatherRefreshInterval", 60).apply();
                    updateSelectedUpdateIntervalTextView();
                }
                updateIntervalSelectionDialog.dismiss();
            });

            // update currently selected update interval
            int currentUpdateInterval = prefs.getInt("WeatherRefreshInterval",
                    60);

            // Only an exact 60 checks the 60-minute button; any other stored value checks 30.
            if (currentUpdateInterval == 60) {
                ((RadioButton) linearLayout.findViewById(R.id.selectUpdate30RadioButton)).
                        setChecked(false);
                ((RadioButton) linearLayout.findViewById(R.id.selectUpdate60RadioButton)).
                        setChecked(true);
            } else {
                ((RadioButton) linearLayout.findViewById(R.id.selectUpdate30RadioButton)).
                        setChecked(true);
                ((RadioButton) linearLayout.findViewById(R.id.selectUpdate60RadioButton)).
                        setChecked(false);
            }

            // Creating the Alert dialog
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setView(linearLayout);

            updateIntervalSelectionDialog = builder.create();
            updateIntervalSelectionDialog.setOnDismissListener(this);
            updateIntervalSelectionDialog.setTitle(R.string.update_interval);
            updateIntervalSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    (dialog, which) -> { });

            updateIntervalSelectionDialog.show();
        }
    }


    /**
     * Shows "°F" only for a stored "F" (case ignored); an empty or any other value shows "°C".
     */
    private void updateSelectedTemperatureFormatTextView() {

        TextView selectedTemperatureFormatTextView = rootView.findViewById(
                R.id.selectedTemperatureFormat);

        if (prefs.getString("TemperatureScale", "").
            equalsIgnoreCase("F")) {
            selectedTemperatureFormatTextView.setText("°F");
        } else {
            selectedTemperatureFormatTextView.setText("°C");
        }
    }

    /**
     * Shows the stored interval with " min", for example 30 gives "30 min"; nothing stored gives
     * "60 min".
     */
    private void updateSelectedUpdateIntervalTextView() {

        TextView selectedUpdateIntervalTextView = rootView.findViewById(
                R.id.selectedUpdateInterval);

        selectedUpdateIntervalTextView.setText(String.valueOf(
                        prefs.getInt("WeatherRefreshInterval",
                                60))
                        + " min");
    }

    /**
     * With no font stored the preview is left as the layout defines it. Otherwise the stored value
     * is used as an asset path, and the sample text follows the scale: "42°F" or "10°C".
     */
    private void updateSelectedWeatherFontTextView() {
        String selectedWeatherFont = prefs.getString("SelectedWeatherFont", "");
        // The sample text is set even when getActivity is null and the typeface could not be
        // loaded.
        if( !selectedWeatherFont.equalsIgnoreCase("")) {
            if (getActivity() != null) {
                Typeface font = Typeface.createFromAsset(
                        getActivity().getApplicationContext().getAssets(),
                        selectedWeatherFont);
                TextView selectedFontPreviewTextView = rootView.findViewById(
                        R.id.selectWeatherFontPreview);
                selectedFontPreviewTextView.setTypeface(font);
            }
            if (prefs.getString("TemperatureScale","").equalsIgnoreCase("F"))
                ((TextView) rootView.findViewById(R.id.selectWeatherFontPreview)).setText("42°F");
            else
                ((TextView) rootView.findViewById(R.id.selectWeatherFontPreview)).setText("10°C");
        }
    }

    /**
     * Paints the color preview's background with the stored color, or with the default color
     * resource when nothing is stored.
     */
    private void updateSelectedWeatherColorTextView() {

        int selectedColor = prefs.getInt("SelectedWeatherColor",
                getResources().getColor(R.color.default_weather_color));

        View weatherColorPreviewTextView =
                rootView.findViewById(R.id.selectWeatherColorPreview);
        // The preview's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable)weatherColorPreviewTextView.getBackground();
        drawable.setColor(selectedColor);

        // A 2-pixel gray border; a dash width of 0 draws it as a solid line.
        drawable.setStroke(2, 0xFFAAAAAA, 0, 0);

    }

    /**
     * Clears the shared dialog flag first, for every dialog that reports here, so rows become
     * clickable again whatever closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        TimeSettingsSectionFragment.oneDialogActive = false;

        String dialogClassName = dialog.getClass().getName();
        // Matching on the class name's suffix separates the color picker, which only needs the
        // color preview, from AlertDialogs, which refresh font, color and scale.
        if(dialogClassName.endsWith("ColorPickerDialog")) {

            updateSelectedWeatherColorTextView();
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        } else if(dialogClassName.endsWith("AlertDialog")) {

            updateSelectedWeatherFontTextView();
            updateSelectedWeatherColorTextView();
            updateSelectedTemperatureFormatTextView();
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        }
    }

}
