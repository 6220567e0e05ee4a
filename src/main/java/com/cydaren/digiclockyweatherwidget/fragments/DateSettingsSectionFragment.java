/*
 * Builds the date settings tab, which lets the user turn the widget's date on or off and pick its
 * font, colour, relative size and format, and also shows one native ad. onCreateView wires every
 * row, preview and label to onClick, loads the enabled flag from the "AppPrefs" preferences, then
 * fills all previews. onClick routes each tap either to a picker dialog or to a direct toggle.
 * Choices are written to SharedPreferences and announced with local broadcasts such as
 * ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND. Picker dialogs share the static
 * TimeSettingsSectionFragment.oneDialogActive flag with the time tab, and onDismiss clears that
 * flag and refreshes the matching preview.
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
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateSettingsSectionFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Static, so every instance shares it. It is assigned only in onCreateView when an activity is
     * attached, and the update methods all read it, so they depend on such a call having run
     * first.
     */
    private static SharedPreferences prefs;
    private View rootView;
    /**
     * Static copy of the "IsDateEnabled" preference. onClick checks it to ignore taps on the font,
     * colour, size and format rows while the date is off, and toggleDateContainer keeps it in step
     * with the checkbox.
     */
    private static boolean isDateEnabled = true;
    /**
     * True only while an ad view has been placed in nativeAd1; it is reset on each view creation
     * and by removeNativeAds.
     */
    private boolean mShownNativeAd = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_date_settings, container, false);
        // Each setting has three tappable views (label, preview and enclosing layout), so a tap
        // anywhere on the row reaches the same case in onClick.
        rootView.findViewById(R.id.selectDateFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColor).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSize).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizePreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizeLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFormat).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFormatContainer).setOnClickListener(this);
        rootView.findViewById(R.id.selectedDateFormatPreview).setOnClickListener(this);

        // Without an activity the preferences cannot be opened here, so the date is treated as
        // enabled; the preview updates below still read prefs.
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
        } else {
            isDateEnabled = true;
        }

        CheckBox chk = rootView.findViewById(R.id.toggleDate);
        chk.setChecked(isDateEnabled);

        rootView.findViewById(R.id.toggleDateContainer).setOnClickListener(this);
        // This must follow the prefs assignment above, since every preview reads from it.
        updateDateSettingsTab();

        mShownNativeAd = false;

        if (getActivity()!=null) {
            updateNativeAdLayout();
        }

        return rootView;
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * Hides the ad container rather than removing it, so updateNativeAdLayout can show it again
     * later.
     */
    public void removeNativeAds() {
        if (rootView != null && rootView.findViewById(R.id.nativeAd1) != null)
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    /**
     * Rebuilds the ad slot from scratch: it clears old children, asks CMSMain for a native ad for
     * this screen's action ID, and hides the slot when none is returned. Otherwise the small ad
     * item is wrapped in a container whose type matches the ad class (NativeAdLayout for
     * CMSAdFacebook, UnifiedNativeAdView for CMSAdAdmob, a plain RelativeLayout for any other).
     * That container is styled from resources, handed to prepareNativeAdView with its parts, and
     * added to the slot.
     */
    public void updateNativeAdLayout() {
        if (getActivity()!=null) {
            ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).removeAllViews();

            CMSAd adNative = CMSMain.getNativeAdForActionID(getActivity(), getActivity().getString(R.string.nativeId));
            if (adNative == null) {
                removeNativeAds();
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {

                    mShownNativeAd = true;

                    // inflate native ad item
                    View adView = inflater.inflate(R.layout.native_ad_item_small, null);
                    ViewGroup template = null;
                    if (adNative instanceof CMSAdFacebook) {
                        template = new NativeAdLayout(getActivity());
                    } else if (adNative instanceof CMSAdAdmob) {
                        template = new UnifiedNativeAdView(getActivity());
                    } else {
                        template = new RelativeLayout(getActivity());
                    }
                    // The item is added to the container before the lookups below, so findViewById
                    // on the container finds the item's children.
                    template.addView(adView);

                    RelativeLayout adMedia = template.findViewById(R.id.mediaContainer);
                    TextView adTitle = template.findViewById(R.id.nativeTitle);
                    TextView adCTA = template.findViewById(R.id.nativeCTA);
                    RelativeLayout adLabel = template.findViewById(R.id.nativeAdLabelContainer);
                    RelativeLayout adImportantLabel = template.findViewById(R.id.nativeMustIncludeContainer);

                    GradientDrawable ctaDrawable = new GradientDrawable();
                    ctaDrawable.setShape(GradientDrawable.RECTANGLE);

                    if (getResources().getBoolean(R.bool.nativeCtaRadius)) {
                        float dpRadius = CMSHelperFunctions.convertDpToPixel(5.0f, getActivity());
                        // GradientDrawable takes an x and a y radius per corner, so eight equal
                        // values round all four corners by 5dp.
                        ctaDrawable.setCornerRadii(new float[]{dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius});
                    }

                    int color = ContextCompat.getColor(getActivity(),R.color.nativeCtaBgdColor);
                    ctaDrawable.setColor(color);

                    if (getResources().getBoolean(R.bool.nativeCtaStroke)) {
                        int strokeWidth = (int) CMSHelperFunctions.convertDpToPixel(3.0f, getActivity());
                        color = ContextCompat.getColor(getActivity(),R.color.nativeCtaStrokeColor);
                        ctaDrawable.setStroke(strokeWidth, color);
                    }
                    adCTA.setBackground(ctaDrawable);

                    color = ContextCompat.getColor(getActivity(),R.color.nativeCtaTextColor);
                    adCTA.setTextColor(color);

                    color = ContextCompat.getColor(getActivity(),R.color.nativeTitleColor);
                    adTitle.setTextColor(color);
                    color = ContextCompat.getColor(getActivity(),R.color.nativeBgdColor);
                    template.setBackgroundColor(color);

                    // The title, call-to-action and media views are handed to prepareNativeAdView
                    // together as one list.
                    List<View> lstButtons = new ArrayList<>();
                    lstButtons.add(adTitle);
                    lstButtons.add(adCTA);
                    lstButtons.add(adMedia);

                    adNative.prepareNativeAdView(getActivity(), template, null, adMedia, adTitle, adCTA, adLabel, adImportantLabel, lstButtons);

                    rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                    ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(template);
                }
                // Reached whenever an ad was returned, even if no inflater was available and
                // nothing was shown.
                CMSMain.nativeAdUsed(getActivity(), adNative.getAdID());
            }
        }
    }

    /**
     * Refreshes every preview from the stored preferences and can be called again after any
     * setting changes.
     */
    void updateDateSettingsTab() {
        updateDateColorPreview();
        updateDateFontPreview();
        updateDateFormatPreview();
        updateDateSizePreview();
        updateToggleDateContainer();
    }

    void updateDateColorPreview() {
        int dateColor = prefs.getInt("SelectedDateColor", getResources().getColor(R.color.default_date_color));
        TextView dateColorPreview = rootView.findViewById(R.id.selectDateColorPreview);
        // The preview's background must be a GradientDrawable in the layout for this cast to
        // succeed; the colour is applied to that shape rather than to the text.
        GradientDrawable dateColorDrawable = (GradientDrawable) dateColorPreview.getBackground();
        dateColorDrawable.setColor(dateColor);
        // Draws a 2-pixel grey border; a dash width of 0 gives a solid line around the colour
        // swatch.
        dateColorDrawable.setStroke(2, 0xffaaaaaa, 0, 0);
    }

    void updateDateFontPreview() {
        if (getActivity()!=null) {
            String dateFontName = prefs.getString("SelectedDateFont", "");
            // An empty stored name means no font was chosen, so the preview keeps the layout's
            // default typeface.
            if (!dateFontName.equalsIgnoreCase("")) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), dateFontName);
                TextView dateFontPreview = rootView.findViewById(R.id.selectDateFontPreview);
                dateFontPreview.setTypeface(typeface);
            }
        }
    }

    void updateDateFormatPreview() {
        if (getActivity()!=null) {
            // The stored value is a position in the dateFormat string array, defaulting to the
            // first entry, and the preview formats the current time with that pattern.
            int formatIndex = prefs.getInt("SelectedDateFormatIndex", 0);
            String[] allDateFormats = getActivity().getResources().getStringArray(R.array.dateFormat);
            String sampleDate = (String) DateFormat.format(allDateFormats[formatIndex], new Date(System.currentTimeMillis()));
            TextView dateFormatPreview = rootView.findViewById(R.id.selectedDateFormatPreview);
            dateFormatPreview.setText(sampleDate);
        }
    }

    /**
     * Uses the same threshold as changeRelativeSize: any stored ratio below 1.0 shows "Small",
     * while 1.0 or more (including the 1.0 default) shows "Large".
     */
    void updateDateSizePreview() {
        String selectedSizeText = "Large";
        if (prefs.getFloat("SelectedDateToTimeWidth", 1.0f) < 1.0) {
            selectedSizeText = "Small";
        }
        TextView dateSizePreview = rootView.findViewById(R.id.selectDateRelativeSizePreview);
        dateSizePreview.setText(selectedSizeText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectDateFont:
            case R.id.selectDateFontLayout:
            case R.id.selectDateFontPreview:
                // While the date is disabled these rows ignore taps, matching the grey labels set
                // by updateToggleDateContainer.
                if (!isDateEnabled) {
                    return;
                }
                // The font and colour pickers are opened by static helpers in
                // TimeSettingsSectionFragment with this fragment as argument. The shared flag
                // stops a second dialog from opening while one is up.
                if (!TimeSettingsSectionFragment.oneDialogActive) {
                    TimeSettingsSectionFragment.activateFontPickerDialog(this);
                }
                break;
            case R.id.selectDateColor:
            case R.id.selectDateColorLayout:
            case R.id.selectDateColorPreview:
                if (!isDateEnabled) {
                    return;
                }
                if (!TimeSettingsSectionFragment.oneDialogActive) {
                    TimeSettingsSectionFragment.activateColorPickerDialog(this);
                }
                break;
            case R.id.selectDateRelativeSize:
            case R.id.selectDateRelativeSizeLayout:
            case R.id.selectDateRelativeSizePreview:
                if (!isDateEnabled) {
                    return;
                }
                changeRelativeSize();
                break;
            case R.id.selectedDateFormatPreview:
            case R.id.selectDateFormat:
            case R.id.selectDateFormatContainer:
                if (!isDateEnabled) {
                    return;
                }
                if (!TimeSettingsSectionFragment.oneDialogActive) {
                    activateDateFormatSelectionDialog();
                }
                break;
            // The enable toggle is handled even when the date is off, since it is the way to turn
            // the date back on.
            case R.id.toggleDateContainer:
                toggleDateContainer();
                break;
        }
    }

    /**
     * Flips the checkbox, saves the new state to both the static flag and "IsDateEnabled", whitens
     * or greys the labels, and tells the widget preview to redraw.
     */
    private void toggleDateContainer() {
        if (getActivity()!=null) {
            // The checkbox is looked up through the activity's view tree, not through rootView.
            CheckBox chk = getActivity().findViewById(R.id.toggleDate);
            chk.setChecked(!chk.isChecked());
            isDateEnabled = chk.isChecked();
            prefs.edit().putBoolean("IsDateEnabled", isDateEnabled).apply();
            updateToggleDateContainer();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    public void updateToggleDateContainer() {
        // Reads the preference directly; this local shadows the static field of the same name.
        boolean isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
        if (isDateEnabled) {
            ((TextView) rootView.findViewById(R.id.selectDateFont)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateColor)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateRelativeSize)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateFormat)).setTextColor(Color.WHITE);
        } else {
            ((TextView) rootView.findViewById(R.id.selectDateFont)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateColor)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateRelativeSize)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateFormat)).setTextColor(Color.DKGRAY);
        }
    }

    /**
     * Toggles the date-to-time width ratio between two values. A stored 1.0 (or the default) is
     * not below 1.0, so it becomes 0.6666667, labelled "Small"; a stored 0.6666667 becomes 1.0,
     * labelled "Large". The ratio is saved before any broadcast is sent.
     */
    private void changeRelativeSize() {

        String newSizeString;
        float currentRelativeSize = prefs.getFloat("SelectedDateToTimeWidth", 1.0f);
        float newRelativeSize;
        if (currentRelativeSize < 1.0f) {
            newSizeString = "Large";
            newRelativeSize = 1.0f;
        } else {
            newSizeString = "Small";
            newRelativeSize = 0.6666667f;
        }

        prefs.edit().putFloat("SelectedDateToTimeWidth", newRelativeSize).apply();

        if (getActivity()!=null) {

            // The size label is not changed directly here; the new text travels in this
            // broadcast's extra to whatever receiver is registered for the action.
            Intent intent = new Intent("ACTION_UPDATE_DATE_SIZE_TEXT");
            intent.putExtra("EXTRA_UPDATE_DATE_SIZE_TEXT_KEY", newSizeString);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    /**
     * Runs for dialogs that have this fragment as their dismiss listener, and clearing the shared
     * flag re-enables every picker on both tabs. The dialog is recognised by the end of its class
     * name. A colour picker refreshes the swatch and the widget preview. An android AlertDialog,
     * which includes the date-format dialog built below, refreshes the font and format previews.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        TimeSettingsSectionFragment.oneDialogActive = false;
        String dialogName = dialog.getClass().getName();
        if (dialogName.endsWith("ColorPickerDialog")) {
            updateDateColorPreview();
            if (getActivity()!=null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        } else if (dialogName.endsWith("AlertDialog")) {
            updateDateFontPreview();
            updateDateFormatPreview();
        }
    }

    /**
     * Shows the date-format picker as a single-choice list of every pattern in the dateFormat
     * array applied to the current moment, with the stored index checked. Each tap saves the
     * position at once and broadcasts a preview update, so the OK button only closes the dialog.
     * After show(), the window is pinned below the pager's tab strip and stretched to the bottom
     * of the screen.
     */
    public void activateDateFormatSelectionDialog() {
        if (getActivity()!=null) {
            // The flag is set before the dialog is built, and onDismiss clears it again.
            TimeSettingsSectionFragment.oneDialogActive = true;

            LinearLayout listLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_date_format_selection, null);

            String[] allPossibleDateFormats = getActivity().getResources().getStringArray(R.array.dateFormat);
            Date now = new Date(System.currentTimeMillis());

            List<String> sampleDate = new ArrayList<>();

            // Rows are built from the same array, in the same order, that updateDateFormatPreview
            // indexes, so a list position equals the stored format index.
            for (String dateFormat : allPossibleDateFormats) {
                sampleDate.add((String) DateFormat.format(dateFormat, now));
            }

            ArrayAdapter<String> dateFormatsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, sampleDate);
            ListView list = listLayout.findViewById(R.id.all_date_formats);
            list.setAdapter(dateFormatsAdapter);
            list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(prefs.getInt("SelectedDateFormatIndex", 0), true);
            list.setOnItemClickListener((parent, view, position, id) -> {
                prefs.edit().putInt("SelectedDateFormatIndex", position).apply();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(listLayout);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(this);
            dialog.setTitle(R.string.date_format);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    (dialogInterface, i) -> {
                    });
            dialog.show();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window w = dialog.getWindow();
            if (w != null) {
                params.copyFrom(dialog.getWindow().getAttributes());
            }
            params.gravity = Gravity.TOP;

            int[] location = new int[2];
            PagerTabStrip tabStrip = getActivity().findViewById(R.id.pager_title_strip);
            int tabHeight = tabStrip.getHeight();
            tabStrip.getLocationOnScreen(location);

            // For example, a tab strip at screen y 200 that is 100 pixels high gives y = 300; on a
            // 1920-pixel screen the height becomes 1620, filling the area under the tabs.
            params.y = location[1] + tabHeight;
            params.height = GfxCreator.getScreenHeight() - params.y;

            dialog.getWindow().setAttributes(params);
        }
    }
}
