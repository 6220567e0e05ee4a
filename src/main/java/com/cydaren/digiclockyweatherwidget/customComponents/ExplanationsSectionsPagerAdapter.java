/*
 * Supplies a view pager with five fixed explanation pages. The constructor reads each page title
 * from string resources into an array indexed by tab position, and creates one Explanation
 * fragment per layout up front. getItem hands back the prebuilt fragment for a position,
 * getPageTitle returns the title stored at the same index, and getCount reports the constant tab
 * count.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.fragments.Explanation;

public class ExplanationsSectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * These public positions are the shared indices for both the titles array and the getItem
     * switch, so they must stay distinct and lie between 0 and NUM_OF_TABS - 1.
     */
    public static final int TAB_POSITION_SAMSUNG = 0;
    public static final int TAB_POSITION_HTC = 1;
    public static final int TAB_POSITION_SONY = 2;
    public static final int TAB_POSITION_HUAWEI = 3;
    public static final int TAB_POSITION_ANDROID_2_3 = 4;
    /**
     * Sizes the titles array and is returned by getCount; adding a tab without raising this makes
     * the constructor's title assignment throw ArrayIndexOutOfBoundsException.
     */
    private final static int NUM_OF_TABS = 5;
    private static final int LAYOUT_ID_SAMSUNG = R.layout.fragment_exp_samsung;
    private static final int LAYOUT_ID_HTC = R.layout.fragment_exp_htc;
    private static final int LAYOUT_ID_SONY = R.layout.fragment_exp_sony;
    private static final int LAYOUT_ID_HUAWEI = R.layout.fragment_exp_huawei;
    private static final int LAYOUT_ID_ANDROID_2_3 = R.layout.fragment_exp_android_2_3;
    private String[] titles = new String[NUM_OF_TABS];
    /**
     * Each fragment is created once per adapter, so every getItem call for a position returns the
     * same instance.
     */
    private Explanation samsungExplanation;
    private Explanation htcExplanation;
    private Explanation sonyExplanation;
    private Explanation huaweiExplanation;
    private Explanation android23Explanation;

    public ExplanationsSectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        // Each title is stored at its tab's position.
        titles[TAB_POSITION_SAMSUNG] = context.getString(R.string.title_expanation_1);
        titles[TAB_POSITION_HTC] = context.getString(R.string.title_expanation_2);
        titles[TAB_POSITION_SONY] = context.getString(R.string.title_expanation_3);
        titles[TAB_POSITION_HUAWEI] = context.getString(R.string.title_expanation_4);
        titles[TAB_POSITION_ANDROID_2_3] = context.getString(R.string.title_expanation_5);

        samsungExplanation = Explanation.newInstance(LAYOUT_ID_SAMSUNG);
        htcExplanation = Explanation.newInstance(LAYOUT_ID_HTC);
        sonyExplanation = Explanation.newInstance(LAYOUT_ID_SONY);
        huaweiExplanation = Explanation.newInstance(LAYOUT_ID_HUAWEI);
        android23Explanation = Explanation.newInstance(LAYOUT_ID_ANDROID_2_3);
    }

    @Override
    public Fragment getItem(int position) {

        // Any position outside 0 to 4 matches no case and falls through to return null.
        switch (position) {
            case TAB_POSITION_SAMSUNG:
                return samsungExplanation;
            case TAB_POSITION_HTC:
                return htcExplanation;
            case TAB_POSITION_SONY:
                return sonyExplanation;
            case TAB_POSITION_HUAWEI:
                return huaweiExplanation;
            case TAB_POSITION_ANDROID_2_3:
                return android23Explanation;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No bounds check here: a position of 5 or -1 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }


    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }
}
