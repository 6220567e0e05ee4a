/*
 * Shows all skins in a two-column grid, with ad slots mixed into the list at fixed intervals.
 * setData builds mData from skin numbers starting at 1 and inserts placeholder items at the
 * indices it records in nativePositions. updateNativeAds and removeNativeAds later swap the items
 * at those same indices between ad and empty entries, then redraw the grid. The scroll position is
 * saved in onPause and restored the next time the view is created; without a saved position, the
 * grid scrolls to the entry for currentItem instead.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.adapters.AdapterWithNativeAndShare;
import com.cydaren.digiclockyweatherwidget.adapters.SkinsAdapter;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

import java.util.ArrayList;

public class BgSettingsSectionFragment extends Fragment {
    private SkinsAdapter mSkinsAdapter;
    private RecyclerView mItemsRecyclerView;
    private boolean mShownNativeAd = false;
    /**
     * A skin number, not a list index; scrollToSelectedItem translates it into a position in
     * mData, which differs once ad slots come before it.
     */
    private int currentItem = 1;
    private LordOfTheSkins skinsLord;
    /**
     * -1 means nothing saved yet, which makes onCreateView scroll to currentItem instead.
     */
    private int firstVisibleItemIndex = -1;
    /**
     * Mixed list of Integer skin numbers, with ad or empty items at the indices held in
     * nativePositions.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private ArrayList<Integer> nativePositions = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_background_settings, container, false);
        skinsLord = LordOfTheSkins.getInstance(getActivity());

        mItemsRecyclerView = view.findViewById(R.id.items_recycler_view);
        // GridLayoutManager extends LinearLayoutManager, which is what lets onPause and
        // scrollToSelectedItem cast to it.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);

        mItemsRecyclerView.setLayoutManager(layoutManager);

        // Must run before the adapter is built so it gets a filled list; it clears both lists
        // first, so recreating the view does not duplicate entries.
        setData();
        AdapterWithNativeAndShare.NativeAdSettings nativeAdSettings = new AdapterWithNativeAndShare.NativeAdSettings();
        nativeAdSettings.setBgdColor(getResources().getColor(R.color.nativeBgdColor));
        nativeAdSettings.setTitleColor(getResources().getColor(R.color.nativeTitleColor));
        nativeAdSettings.setCtaTextColor(getResources().getColor(R.color.nativeCtaTextColor));
        nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativeCtaRadius));
        nativeAdSettings.setCtaBgdColor(getResources().getColor(R.color.nativeCtaBgdColor));
        nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativeCtaStroke));
        nativeAdSettings.setCtaStrokeColor(getResources().getColor(R.color.nativeCtaStrokeColor));

        mSkinsAdapter = new SkinsAdapter(getActivity(), mData, nativeAdSettings, true);
        mItemsRecyclerView.setAdapter(mSkinsAdapter);

        currentItem = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("CurrentBackground", 1);
        // A saved position takes priority over the selected skin, so returning to this page keeps
        // the user's place.
        if (firstVisibleItemIndex >= 0)
            scrollToLastSavedPosition();
        else
            scrollToSelectedItem();
        mShownNativeAd = false;
        // Every slot gets an ad item right away, but only while the fragment is attached to an
        // activity.
        if (getActivity() != null)
            updateNativeAds();

        return view;
    }

    private void setData() {
        int numOfSkins = skinsLord.getTotalNumOfSkins();
        int firstNativeAd = 2;
        int diffBetweenAds = 5;
        nativePositions.clear();
        mData.clear();
        // Slots start at index 2 and repeat every 6 indices, leaving five skins between ads; the
        // bound adds room for one index per ad. With 10 skins the bound is 10 + 8/5 + 1 = 12,
        // giving slots 2 and 8.
        for (int i = firstNativeAd; i < numOfSkins + (numOfSkins - firstNativeAd) / diffBetweenAds + 1; i += diffBetweenAds + 1)
            nativePositions.add(i);

        for (int i = 0; i < numOfSkins; i++)
            mData.add(i + 1);

        // Inserting in ascending order shifts later skins by one each time, so every recorded
        // index ends on its placeholder: 10 skins become 1, 2, empty, 3 to 7, empty, 8, 9, 10.
        for (int index : nativePositions)
            mData.add(index, new AdapterWithNativeAndShare.EmptyItem());
    }

    @Override
    public void onPause() {
        if (mItemsRecyclerView != null)
            firstVisibleItemIndex = ((LinearLayoutManager) mItemsRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        super.onPause();
    }

    private void scrollToSelectedItem() {
        // The 50 ms delay lets the list finish layout, so getHeight returns its real height.
        mItemsRecyclerView.postDelayed(() -> {
            // If no Integer entry matches, currentItem itself is used as the index.
            int adjustedPosition = currentItem;
            for (int i = 0; i < mData.size(); i++) {
                Object item = mData.get(i);
                if (item instanceof Integer) {
                    int itemValue = (int) item;
                    if (itemValue == currentItem) {
                        adjustedPosition = i;
                        break;
                    }
                }
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) mItemsRecyclerView.getLayoutManager();
            // The offset is half the list height minus half of three-fifths of the screen width,
            // centering a row that tall; a 1600-pixel list on a 1080-pixel-wide screen gives 800 -
            // 324 = 476.
            layoutManager.scrollToPositionWithOffset(adjustedPosition, (mItemsRecyclerView.getHeight() / 2) - ((GfxCreator.getScreenWidth() * 3) / 5) / 2);
        }, 50);
    }

    private void scrollToLastSavedPosition() {
        if (firstVisibleItemIndex >= 0)
            mItemsRecyclerView.getLayoutManager().scrollToPosition(firstVisibleItemIndex);
    }

    public void removeNativeAds() {
        for (int i = 0; i < nativePositions.size(); i++) {
            // Skips any slot index that mData does not reach.
            if (mData.size() > nativePositions.get(i)) {
                mData.set(nativePositions.get(i), new AdapterWithNativeAndShare.EmptyItem());
            }
        }
        mShownNativeAd = false;
        refreshLayout();
    }

    public boolean nativeAdAdded() {
        int nativeAdsAdded = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof AdapterWithNativeAndShare.NativeAdItem)
                nativeAdsAdded++;
        }
        // With no slots at all this compares 0 with 0 and returns true.
        if (nativeAdsAdded == nativePositions.size())
            return true;
        return false;
    }

    public void updateNativeAds() {
        for (int i = 0; i < nativePositions.size(); i++) {
            if (mData.size() > nativePositions.get(i))
                mData.set(nativePositions.get(i), new AdapterWithNativeAndShare.NativeAdItem());
        }
        refreshLayout();
    }

    public void refreshLayout() {
        // Null until onCreateView builds the adapter, so earlier calls change mData without
        // redrawing.
        if (mSkinsAdapter != null)
            mSkinsAdapter.notifyDataSetChanged();
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }
}
