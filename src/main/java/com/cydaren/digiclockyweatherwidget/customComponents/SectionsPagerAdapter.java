/*
 * Supplies a view pager with six settings pages and their tab titles. The constructor builds one
 * instance of each fragment up front and keeps it in a public field, which instantiateItem points
 * at a page restored after recreation. As a result, getItem hands back the same object for a
 * position every time, and other code can reach a page directly through its field. Positions 0 to
 * 5 map, in the same order, to a fragment in getItem and to a title string in getPageTitle, and
 * getCount reports six so the pager asks for no other position.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.fragments.AlarmSectionFragment;
import com.cydaren.digiclockyweatherwidget.fragments.BgSettingsSectionFragment;
import com.cydaren.digiclockyweatherwidget.fragments.DateSettingsSectionFragment;
import com.cydaren.digiclockyweatherwidget.fragments.LayoutsSectionFragment;
import com.cydaren.digiclockyweatherwidget.fragments.TimeSettingsSectionFragment;
import com.cydaren.digiclockyweatherwidget.fragments.WeatherSettingsSectionFragment;

import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must match the number of cases in getItem and getPageTitle; a larger value would make the
     * pager ask for positions that return null.
     */
    private static final int NUM_OF_TABS = 6;
    public AlarmSectionFragment alarmSectionFragment;
    public LayoutsSectionFragment layoutsSectionFragment;
    public BgSettingsSectionFragment bgSettingsSectionFragment;
    public TimeSettingsSectionFragment timeSettingsSectionFragment;
    public DateSettingsSectionFragment dateSettingsSectionFragment;
    public WeatherSettingsSectionFragment weatherSettingsSectionFragment;

    /**
     * Used only to load the tab title strings.
     */
    private Context mContext;

    /**
     * All six fragments are created here, before any page is shown, so their state lives as long
     * as this adapter.
     */
    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        alarmSectionFragment = new AlarmSectionFragment();
        layoutsSectionFragment = new LayoutsSectionFragment();
        bgSettingsSectionFragment = new BgSettingsSectionFragment();
        timeSettingsSectionFragment = new TimeSettingsSectionFragment();
        dateSettingsSectionFragment = new DateSettingsSectionFragment();
        weatherSettingsSectionFragment = new WeatherSettingsSectionFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 5 falls through to the null return.
        switch (position){
            case 0: return alarmSectionFragment;
            case 1: return layoutsSectionFragment;
            case 2: return bgSettingsSectionFragment;
            case 3: return timeSettingsSectionFragment;
            case 4: return dateSettingsSectionFragment;
            case 5: return weatherSettingsSectionFragment;
        }

        return null;
    }

    /**
     * After the activity is recreated the fragment manager hands back the pages that it restored,
     * without calling getItem, so each field is pointed at the page that is actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position){
            case 0: alarmSectionFragment = (AlarmSectionFragment) fragment; break;
            case 1: layoutsSectionFragment = (LayoutsSectionFragment) fragment; break;
            case 2: bgSettingsSectionFragment = (BgSettingsSectionFragment) fragment; break;
            case 3: timeSettingsSectionFragment = (TimeSettingsSectionFragment) fragment; break;
            case 4: dateSettingsSectionFragment = (DateSettingsSectionFragment) fragment; break;
            case 5: weatherSettingsSectionFragment = (WeatherSettingsSectionFragment) fragment; break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the device's default locale, so casing follows the user's
        // language rules.
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return mContext.getString(R.string.title_section1).toUpperCase(l);
            case 1:
                return mContext.getString(R.string.title_section2).toUpperCase(l);
            case 2:
                return mContext.getString(R.string.title_section3).toUpperCase(l);
            case 3:
                return mContext.getString(R.string.title_section4).toUpperCase(l);
            case 4:
                return mContext.getString(R.string.title_section5).toUpperCase(l);
            case 5:
                return mContext.getString(R.string.title_section6).toUpperCase(l);
        }
        return null;
    }

    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }
}
