/*
 * Shows a list whose Integer entries become rows built and bound by the subclass, while every
 * other entry becomes a slot as wide as the list. getItemViewType sorts each position into one of
 * three types, and onCreateViewHolder builds the matching holder. onBindViewHolder passes item
 * rows to bind and refills ad slots through showNativeAd on every bind. The span lookup set in
 * onAttachedToRecyclerView calls getItemViewType again, so its result and the grid spans always
 * agree. mData is read by position, and the subclass reads it the same way.
 */
package com.cydaren.digiclockyweatherwidget.adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.cydaren.digiclockyweatherwidget.R;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of items (Integer entries, drawn by the subclass) with places for the ad service's native
 * ads (NativeAdItem) and for the rate / share / more-apps item (EmptyItem). A native place with no
 * ad shows the rate / share / more-apps item, and so does the first place when reserveFirstItem is
 * set. In a grid, the places span the whole row.
 */
public abstract class AdapterWithNativeAndShare extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the values getItemViewType returns. onCreateViewHolder sends TYPE_ITEM to
     * createViewHolder and TYPE_NATIVE to a bare FrameLayout holder. Every other value, TYPE_EMPTY
     * included, goes to createEmptyViewHolder.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_NATIVE = 2;

    protected Activity mActivity;
    /**
     * Entries are sorted by runtime type. Integer is an item, NativeAdItem an ad slot, and
     * anything else an empty slot.
     */
    protected ArrayList<Object> mData;
    /**
     * showNativeAd reads its fields without a null check, so a list in which an ad slot receives
     * an ad needs non-null settings.
     */
    private NativeAdSettings mNativeAdSettings;
    /**
     * When this is true, a NativeAdItem that has only Integer entries before it becomes an empty
     * slot, not an ad.
     */
    private boolean mReserveFirstItem;

    /**
     * This marks an empty slot. getItemViewType never tests for this class; the entry reaches
     * TYPE_EMPTY the way any entry that is neither Integer nor NativeAdItem does.
     */
    public static class EmptyItem {
    }

    /**
     * This marks an ad slot. Whether an ad actually appears is decided each time the slot is
     * bound, in showNativeAd.
     */
    public static class NativeAdItem {
    }

    /**
     * Colours are packed ARGB ints. A field that is never set stays 0, which is fully transparent.
     */
    public static class NativeAdSettings {
        private int bgdColor;
        private int titleColor;
        private int ctaTextColor;
        private int ctaBgdColor;
        private int ctaStrokeColor;
        /**
         * When true, the call-to-action background gets corners rounded by 5 dp.
         */
        private boolean radius;
        /**
         * When true, the call-to-action background gets a 3 dp border in ctaStrokeColor.
         */
        private boolean stroke;

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }

    /**
     * onBindViewHolder recognises ad slots by this class. Its itemView is the FrameLayout that
     * showNativeAd empties and fills again.
     */
    private class NativeAdHolder extends RecyclerView.ViewHolder {
        NativeAdHolder(FrameLayout container) {
            super(container);
        }
    }

    /**
     * The list is kept by reference, so the caller's later changes to it show once the adapter is
     * notified.
     */
    public AdapterWithNativeAndShare(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean reserveFirstItem) {
        mActivity = activity;
        mData = data;
        mNativeAdSettings = nativeAdSettings;
        mReserveFirstItem = reserveFirstItem;
    }

    /**
     * This is called only for TYPE_ITEM. bind fills the holder afterwards.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    /**
     * showNativeAd also calls this with the ad FrameLayout as parent and adds the returned
     * itemView to it. That view must therefore have no parent yet.
     */
    public abstract RecyclerView.ViewHolder createEmptyViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    /**
     * This is called only for positions of type TYPE_ITEM. Empty and ad slots never reach it.
     */
    public void bind(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Example, with mReserveFirstItem set and entries [1, 2, NativeAdItem, 3, NativeAdItem].
     * Position 2 has only Integers before it, so it is TYPE_EMPTY. Position 4 has a NativeAdItem
     * before it, so it is TYPE_NATIVE.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        if (item instanceof Integer) {
            return TYPE_ITEM;
        }
        if (item instanceof NativeAdItem && !(mReserveFirstItem && isFirstPlace(position))) {
            return TYPE_NATIVE;
        }
        return TYPE_EMPTY;
    }

    /**
     * The loop stops at the first entry before position that is not an Integer. Position 0 has
     * nothing before it, so it returns true. The scan takes time in proportion to position and
     * runs again on every lookup, the span lookup included.
     */
    private boolean isFirstPlace(int position) {
        for (int i = 0; i < position; i++) {
            if (!(mData.get(i) instanceof Integer)) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_ITEM:
                return createViewHolder(inflater, parent, viewType);
            case TYPE_NATIVE:
                // The container fills the width and wraps its height. Its content is left empty
                // here because showNativeAd rebuilds it on each bind.
                FrameLayout container = new FrameLayout(parent.getContext());
                container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new NativeAdHolder(container);
            default:
                return createEmptyViewHolder(inflater, parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every bind of an ad slot asks CMSMain for a native ad again, for example when the slot
        // scrolls back into view. Empty slots receive no bind call.
        if (holder instanceof NativeAdHolder) {
            showNativeAd((FrameLayout) holder.itemView);
        } else if (holder.getItemViewType() == TYPE_ITEM) {
            bind(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager gets the lookup. Items take one span and all other types take
        // the whole row, for example 3 of 3 in a three-column grid.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_ITEM ? 1 : gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    /**
     * Fills a native place with the ad service's native ad, styled by the settings, or with the
     * rate / share / more-apps item when there is no ad.
     */
    private void showNativeAd(FrameLayout container) {
        // The container is reused across positions, so the previous ad or empty row is removed
        // first.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // The ad is requested for the action ID stored in the nativeId string resource. A null
        // result sends the slot to the empty row.
        CMSAd adNative = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.nativeId));
        if (adNative == null) {
            // The type passed here is TYPE_EMPTY, the same value onCreateViewHolder passes for an
            // empty slot.
            container.addView(createEmptyViewHolder(inflater, container, TYPE_EMPTY).itemView);
            return;
        }

        ViewGroup template;
        // The class of the wrapper view follows the class of the ad. A CMSAdFacebook gets a
        // NativeAdLayout, a CMSAdAdmob gets a UnifiedNativeAdView, and any other CMSAd gets a
        // RelativeLayout.
        if (adNative instanceof CMSAdFacebook) {
            template = new NativeAdLayout(mActivity);
        } else if (adNative instanceof CMSAdAdmob) {
            template = new UnifiedNativeAdView(mActivity);
        } else {
            template = new RelativeLayout(mActivity);
        }
        // native_ad_item_small must contain mediaContainer, nativeTitle, nativeCTA,
        // nativeAdLabelContainer and nativeMustIncludeContainer, because all five are used without
        // null checks.
        template.addView(inflater.inflate(R.layout.native_ad_item_small, template, false));

        RelativeLayout adMedia = template.findViewById(R.id.mediaContainer);
        TextView adTitle = template.findViewById(R.id.nativeTitle);
        TextView adCTA = template.findViewById(R.id.nativeCTA);

        // A new drawable is built on each bind, so changed settings appear on the next bind.
        // Corner radius and border width are given in dp and converted to pixels for the screen
        // density.
        GradientDrawable ctaDrawable = new GradientDrawable();
        ctaDrawable.setShape(GradientDrawable.RECTANGLE);
        if (mNativeAdSettings.radius) {
            ctaDrawable.setCornerRadius(CMSHelperFunctions.convertDpToPixel(5.0f, mActivity));
        }
        ctaDrawable.setColor(mNativeAdSettings.ctaBgdColor);
        if (mNativeAdSettings.stroke) {
            ctaDrawable.setStroke((int) CMSHelperFunctions.convertDpToPixel(3.0f, mActivity), mNativeAdSettings.ctaStrokeColor);
        }
        adCTA.setBackground(ctaDrawable);
        adCTA.setTextColor(mNativeAdSettings.ctaTextColor);
        adTitle.setTextColor(mNativeAdSettings.titleColor);
        template.setBackgroundColor(mNativeAdSettings.bgdColor);

        // The ad object receives the wrapper, the found views, the two container views and a list
        // of title, call-to-action and media. The wrapper is added to the container only after
        // this call.
        adNative.prepareNativeAdView(mActivity, template, null, adMedia, adTitle, adCTA,
                template.findViewById(R.id.nativeAdLabelContainer), template.findViewById(R.id.nativeMustIncludeContainer),
                new ArrayList<View>(Arrays.asList(adTitle, adCTA, adMedia)));
        container.addView(template);
        // The ad is reported as used, by its own ad ID, only once it has been attached.
        CMSMain.nativeAdUsed(mActivity, adNative.getAdID());
    }
}
