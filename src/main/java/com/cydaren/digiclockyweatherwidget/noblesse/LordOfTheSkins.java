/*
 * Keeps one process-wide record of the unlocked skins: a set of 1-based order numbers, stored as
 * strings in the "AppPrefs" preferences. getInstance builds it once from string resources and the
 * stored set. Callers then query it, choose a skin with setOrderNumOfSkinToUnlock and commit it
 * with unlockSkin, which writes the whole set back. updateOldUsersData turns an older stored count
 * into this set.
 */
package com.cydaren.digiclockyweatherwidget.noblesse;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydaren.digiclockyweatherwidget.R;

import java.util.HashSet;

public class LordOfTheSkins {

    private static final String LOG_TAG = "LordOfTheSkins";

    private int totalNumOfSkins;
    private int startNumOfUnlockedSkins;
    private String keyUnlockedSkins;
    /**
     * Pending skin to unlock: it is 0 until set and -1 after a commit, and unlockSkin ignores both
     * values.
     */
    private int orderNumOfSkinToUnlock;

    private HashSet<String> unlockedItems;

    private SharedPreferences prefs;

    private LordOfTheSkins () {

    }

    private LordOfTheSkins(Context context) {
        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        totalNumOfSkins = Integer.parseInt(context.getString(R.string.total_num_of_backgrounds));
        startNumOfUnlockedSkins = Integer.parseInt(context.getString(R.string.num_of_unlocked_backgrounds));
        keyUnlockedSkins = context.getString(R.string.key_UnlockedSkins);

        //Build default unlocked backgrounds set
        HashSet<String> initValOfUnlockedBackgrounds = new HashSet<>();
        // The default set holds "1" up to the start count, so a start of 3 gives {"1","2","3"}; it
        // is used only when no set is stored yet.
        for (int i=0; i < startNumOfUnlockedSkins; i++) {
            initValOfUnlockedBackgrounds.add(String.valueOf(i+1));
        }

        //Read unlocked backgrounds set from storage and create new set with saved values
        unlockedItems = new HashSet<>(prefs.getStringSet(
                context.getString(R.string.key_UnlockedSkins), initValOfUnlockedBackgrounds));

    }

    private static LordOfTheSkins instance;

    /**
     * Only the first Context builds the instance; later calls return the same object whatever
     * Context they pass.
     */
    public static LordOfTheSkins getInstance(Context context) {
        if (instance == null) {
            instance = new LordOfTheSkins(context);
        }

        return instance;
    }

    public void updateOldUsersData() {
        if (prefs.contains("NumberOfUnlockedBackgrounds")) {
            int savedNumOfUnlockedSkins =
                    prefs.getInt("NumberOfUnlockedBackgrounds", startNumOfUnlockedSkins);

            // With start 3, a saved count of 5 and the set {1,2,3}, the ids "4" and "5" are added
            // and the set is saved. If the set already has 5 or more entries, nothing changes.
            if (unlockedItems.size() < savedNumOfUnlockedSkins) {
                for (int unlockedItemNum = startNumOfUnlockedSkins + 1;
                     unlockedItemNum <= savedNumOfUnlockedSkins ;
                     unlockedItemNum++) {
                    unlockedItems.add(String.valueOf(unlockedItemNum));
                }

                //Update unlocked items set in storage
                prefs.edit().putStringSet(keyUnlockedSkins, unlockedItems).apply();
            }
        }
    }

    public int getTotalNumOfSkins() {
        return totalNumOfSkins;
    }

    public boolean isUnlocked(int orderNumOfSkin) {
        return unlockedItems.contains(String.valueOf(orderNumOfSkin));
    }

    public boolean isThereAnyLockedSkin() {
        return unlockedItems.size() < totalNumOfSkins;
    }

    public void setOrderNumOfSkinToUnlock(int orderNumOfSkinToUnlock) {
        this.orderNumOfSkinToUnlock = orderNumOfSkinToUnlock;
    }

    public void unlockSkin() {
        if (orderNumOfSkinToUnlock > 0) {
            unlockedItems.add(String.valueOf(orderNumOfSkinToUnlock));
            prefs.edit().putStringSet(keyUnlockedSkins, unlockedItems).apply();
            // The reset means a repeated call with no new setOrderNumOfSkinToUnlock writes
            // nothing.
            orderNumOfSkinToUnlock = -1;
        }
    }

    public int findNextOrderNumOfSkinToUnlock() {
        // Scans from start to total inclusive and returns the first id not in the set. With start
        // 3, total 10 and the set {1,2,3,5} it returns 4, and it returns -1 when all are present.
        for (int nextUnlockedOrderNum = startNumOfUnlockedSkins;
             nextUnlockedOrderNum <= totalNumOfSkins ;
             nextUnlockedOrderNum++) {
            if (! unlockedItems.contains(String.valueOf(nextUnlockedOrderNum))) {
                return nextUnlockedOrderNum;
            }
        }
        return -1;
    }
}
