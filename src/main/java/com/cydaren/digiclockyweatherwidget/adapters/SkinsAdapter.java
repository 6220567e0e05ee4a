/*
 * Drives a RecyclerView grid of background skins on top of AdapterWithNativeAndShare, whose mData
 * mixes Integer skin order numbers with EmptyItem and NativeAdItem markers. createViewHolder reads
 * the saved "CurrentBackground" choice, fetches the LordOfTheSkins instance and builds the two
 * click listeners that bind later attaches. bind picks the skin drawable by name, shows or hides
 * the lock and selection marks, and stores the order number as the view's tag. Tapping an unlocked
 * skin saves it, redraws the old and new cells and broadcasts a preview update; tapping a locked
 * one offers a rewarded video.
 */
package com.cydaren.digiclockyweatherwidget.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.ShareManager;
import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

import java.util.ArrayList;

public class SkinsAdapter extends AdapterWithNativeAndShare {
    private LordOfTheSkins skinsLord;
    private View.OnClickListener unlockedOnClickListener;
    private View.OnClickListener lockedOnClickListener;
    /**
     * Order number of the selected skin, 1-based; the default of 1 matches the default used when
     * reading preferences.
     */
    private int currentItem = 1;


    private class ViewItemHolder extends RecyclerView.ViewHolder {
        FrameLayout item;
        ImageView itemBgImage;
        ImageView itemSelectionImage;
        ImageView itemLockImage;

        ViewItemHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.bg_item);
            itemSelectionImage = itemView.findViewById(R.id.bg_selection_image);
            itemBgImage = itemView.findViewById(R.id.bg_item_bg_image);
            itemLockImage = itemView.findViewById(R.id.bg_item_lock_image);
        }
    }


    public SkinsAdapter(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean reserveFirstItem) {
        super(activity, data, nativeAdSettings, reserveFirstItem);
    }

    /**
     * The order number comes from the tag set in bind. Preferences are written with apply, which
     * does not block. Both the previous and the new cell are refreshed so only one selection mark
     * stays visible.
     */
    private void selectItem(View view) {
        int prevItemIdx = currentItem;
        currentItem = (Integer) view.getTag();

        SharedPreferences sharedpreferences = mActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("CurrentBackground", currentItem).apply();

        // Order numbers are 1-based, but getRealItemPosition counts from 0, hence the minus one; a
        // null payload asks for a full rebind of the cell.
        notifyItemChanged(getRealItemPosition(prevItemIdx - 1), null);
        notifyItemChanged(getRealItemPosition(currentItem - 1), null);

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
    }

    /**
     * Maps the n-th skin entry (0-based, skipping EmptyItem and NativeAdItem) to its adapter
     * index, or -1 when there are fewer skins. For mData = [EmptyItem, 1, 2, NativeAdItem, 3],
     * position 2 skips index 0, counts index 1 as 0 and index 2 as 1, skips index 3 and returns 4.
     * This assumes skins sit in mData in ascending order-number order.
     */
    private int getRealItemPosition(int position) {
        int realItemCount = -1;
        int realPos = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof EmptyItem) {
                continue;
            }
            if (mData.get(i) instanceof NativeAdItem) {
                continue;
            }
            realItemCount++;
            if (position == realItemCount) {
                realPos = i;
                break;
            }
        }
        return realPos;
    }

    /**
     * Asks the user to watch a video to unlock. The positive button requests a rewarded video for
     * the action id stored in resources. The negative button casts mActivity to MainActivity to
     * restore immersive mode, so the adapter must be hosted by MainActivity.
     */
    private void showAlertWatchVideo(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.alert_title_notice))
                .setMessage(context.getString(R.string.alert_text_watch_video_to_unlock))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    boolean isVideoShowing = CMSMain.showVideoRewardlForActionID(mActivity, context.getString(R.string.rewardId));
                    if (!isVideoShowing) {
                        showAlertUnlocked(context); // video could not be shown
                    }

                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    ((MainActivity) mActivity).hideSystemUI();
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .show();
    }

    /**
     * Fallback notice with a single button that restores immersive mode. It cannot be cancelled,
     * so that button is the only way out.
     */
    private void showAlertUnlocked(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.alert_title_notice))
                .setMessage(context.getString(R.string.alert_message_background_locked))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    ((MainActivity) mActivity).hideSystemUI();
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .show();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Reread on each holder creation so bind compares against the stored selection rather than
        // a stale value.
        SharedPreferences sharedpreferences = mActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        currentItem = sharedpreferences.getInt("CurrentBackground", 1);
        skinsLord = LordOfTheSkins.getInstance(mActivity);

        unlockedOnClickListener = view -> selectItem(view);

        // show() returns at once, so the skin to unlock is recorded before the user answers the
        // dialog.
        lockedOnClickListener = v -> {
            showAlertWatchVideo(v.getContext());
            skinsLord.setOrderNumOfSkinToUnlock((Integer) v.getTag());
        };

        View view = inflater.inflate(R.layout.layout_bg_item, parent, false);
        return new ViewItemHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder createEmptyViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Extra cell holding the rate, share and more-apps buttons.
        View view = inflater.inflate(R.layout.layout_bg_extra_item, parent, false);
        return new ExtraHolder(view);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        // The parent bind runs first; entries reaching this point must be Integer order numbers or
        // the cast below fails.
        super.bind(holder, position);

        ViewItemHolder vh = (ViewItemHolder) holder;
        int item = (Integer) mData.get(position);

        String resName = "skin" + item;

        //If it is a transparent item use its icon drawable
        if (item == Integer.parseInt(mActivity.getResources().getString(R.string.transparent_background_order_num))) {
            resName += "icon";
        }
        int drawableId = mActivity.getResources().getIdentifier(resName, "drawable", mActivity.getPackageName());

        vh.itemBgImage.setImageResource(drawableId);

        vh.item.setTag(item);
        // Holders are recycled, so each branch resets both the lock visibility and the listener;
        // leaving either unset would carry over another skin's state.
        if (skinsLord.isUnlocked(item)) {
            vh.itemLockImage.setVisibility(View.INVISIBLE);
            vh.item.setOnClickListener(unlockedOnClickListener);
        } else {
            vh.itemLockImage.setVisibility(View.VISIBLE);
            vh.item.setOnClickListener(lockedOnClickListener);
        }

        if (item == currentItem) {
            vh.itemSelectionImage.setVisibility(View.VISIBLE);
        } else {
            vh.itemSelectionImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tries the store app scheme first and falls back to the web page when no activity handles it;
     * if that also fails, a toast reports the error.
     */
    private static void rateApp(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(activity, activity.getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The same intent is reused, with only its data swapped to the web search URL for the
     * fallback.
     */
    private static void moreApps(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:" + activity.getString(R.string.more_apps)));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + activity.getString(R.string.more_apps)));
                activity.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(activity, activity.getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Styles the extra cell from resource colors and flags. One GradientDrawable is built and set
     * as the background of all three buttons.
     */
    private class ExtraHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtRate;
        private TextView txtShare;
        private TextView txtMoreApps;

        ExtraHolder(View itemView) {
            super(itemView);
            txtMoreApps = itemView.findViewById(R.id.txtMoreApps);
            txtRate = itemView.findViewById(R.id.txtRate);
            txtShare = itemView.findViewById(R.id.txtShare);

            itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.nativeBgdColor));
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            if (mActivity.getResources().getBoolean(R.bool.nativeCtaRadius)) {
                float rad = GfxCreator.convertDpToPixel(5, mActivity);
                // Eight values give the x and y radius for each of the four corners, all 5dp.
                gd.setCornerRadii(new float[]{rad, rad, rad, rad, rad, rad, rad, rad});
            }
            gd.setColor(mActivity.getResources().getColor(R.color.nativeCtaBgdColor));
            if (mActivity.getResources().getBoolean(R.bool.nativeCtaStroke)) {
                gd.setStroke((int) GfxCreator.convertDpToPixel(3, mActivity),
                        mActivity.getResources().getColor(R.color.nativeCtaStrokeColor));
            }


            txtMoreApps.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));
            txtRate.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));
            txtShare.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));

            txtMoreApps.setBackground(gd);
            txtRate.setBackground(gd);
            txtShare.setBackground(gd);

            txtMoreApps.setOnClickListener(this);
            txtRate.setOnClickListener(this);
            txtShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Routes by view id; the share case sends a store web link as text, and the
            // ShareManager must be initialized before shareViaSocialNetworks is called.
            switch (view.getId()) {
                case R.id.txtMoreApps:
                    moreApps(mActivity);
                    break;
                case R.id.txtRate:
                    rateApp(mActivity);
                    break;
                case R.id.txtShare:
                    String text = "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
                    ShareManager.getInstance().initShareManagerForSharingText(mActivity, text, "", "");
                    ShareManager.getInstance().shareViaSocialNetworks();
                    break;
                default:
                    break;
            }
        }
    }

}
