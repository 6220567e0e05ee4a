/*
 * Builds the layout picker tab, with four preview images (one per widget layout), the stored
 * choice outlined, and one native ad slot. onCreateView sizes each image and gives it a click
 * handler. A tap on an unselected image saves its number under "SelectedLayout", moves the outline
 * and broadcasts ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND. The ad slot is filled the same way as on
 * the date settings tab.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class LayoutsSectionFragment extends Fragment {
    /**
     * The layout number that is currently outlined; updateLayoutSelection sets it from the stored
     * "SelectedLayout".
     */
    private int selectedLayout;
    private View rootView;
    /**
     * Indexed by layout number, so the four images fill positions 1 to 4 and position 0 stays
     * null.
     */
    private final ImageView[] exampleLayout = new ImageView[5];
    /**
     * Static, and assigned only when an activity is attached in onCreateView;
     * updateLayoutSelection reads it during that same call.
     */
    private static SharedPreferences prefs;
    private boolean mShownNativeAd = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity()!=null) {
            prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        }
        rootView = inflater.inflate(R.layout.fragment_layout_settings, container, false);

        exampleLayout[1] = adjustImageView(R.id.exampleLayout1);
        exampleLayout[2] = adjustImageView(R.id.exampleLayout2);
        exampleLayout[3] = adjustImageView(R.id.exampleLayout3);
        exampleLayout[4] = adjustImageView(R.id.exampleLayout4);

        updateLayoutSelection();

        mShownNativeAd = false;

        if (getActivity()!=null) {
            updateNativeAdLayout();
        }

        return rootView;
    }

    /**
     * Each image spans the screen width, with a height of half the width left after the root's
     * horizontal padding. For example, a 1080-pixel screen with 24 pixels of padding on each side
     * gives (1080 - 48) / 2 = 516 pixels. The click handler reads the layout number from the
     * image's tag, which must be a numeric string.
     */
    private ImageView adjustImageView(int id) {
        ImageView layoutImageView = rootView.findViewById(id);
        layoutImageView.setLayoutParams(new TableRow.LayoutParams(
                GfxCreator.getScreenWidth(),
                (GfxCreator.getScreenWidth()-rootView.getPaddingLeft()-rootView.getPaddingRight())/2
        ));
        layoutImageView.setOnClickListener(view -> {
            int viewLayoutId = Integer.parseInt((String) view.getTag());
            // Tapping the layout that is already selected does nothing, so there is no save or
            // broadcast.
            if (viewLayoutId != selectedLayout) {
                setLayout(viewLayoutId);
            }
        });
        return layoutImageView;
    }

    /**
     * Clears every outline first, so only the chosen image keeps one after each change.
     */
    private void updateLayoutSelection() {
        removeSelectionOutlines();
        selectedLayout = prefs.getInt("SelectedLayout", 1);
        exampleLayout[selectedLayout].setBackgroundResource(R.drawable.example_layout_outline);
    }

    private void removeSelectionOutlines() {
        // The null check skips the unused slot at index 0.
        for (ImageView item : exampleLayout) {
            if (item != null) {
                item.setBackgroundResource(0);
            }
        }
    }

    /**
     * Saves before redrawing, since updateLayoutSelection reads the choice back from preferences.
     */
    private void setLayout(int layoutID) {
        prefs.edit().putInt("SelectedLayout", layoutID).apply();
        updateLayoutSelection();
        if (getActivity()!=null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * Only hides the slot, so updateNativeAdLayout can show it again.
     */
    public void removeNativeAds() {
        if (rootView != null && rootView.findViewById(R.id.nativeAd1)!=null)
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    /**
     * Follows the same ad flow as the date tab. It clears the slot, fetches an ad for this
     * screen's action ID, and hides the slot when none comes back. Otherwise it wraps the small ad
     * item in a container matching the ad class, styles its call-to-action and title from
     * resources, passes its parts to prepareNativeAdView and shows it.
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
                    // The item must be inside the container before the lookups below, which search
                    // the container.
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
                        // The eight values are x and y radii for the four corners, rounding each
                        // corner by 5dp.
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

                    List<View> lstButtons = new ArrayList<>();
                    lstButtons.add(adTitle);
                    lstButtons.add(adCTA);
                    lstButtons.add(adMedia);

                    adNative.prepareNativeAdView(getActivity(), template, null, adMedia, adTitle, adCTA, adLabel, adImportantLabel, lstButtons);

                    rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                    ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(template);
                }
                // Runs whenever an ad was returned, even when no inflater was found and nothing
                // was displayed.
                CMSMain.nativeAdUsed(getActivity(), adNative.getAdID());
            }
        }
    }
}
