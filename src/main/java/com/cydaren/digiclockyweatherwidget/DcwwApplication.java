/*
 * At process start, initialises GfxCreator with the application, then starts CMSMain with two
 * flags that are true when the CMSfromServer and crossPromotion strings equal "YES", ignoring
 * case.
 */
package com.cydaren.digiclockyweatherwidget;

import androidx.multidex.MultiDexApplication;

import com.cms.CMSMain;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;

public class DcwwApplication extends MultiDexApplication {
    public DcwwApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GfxCreator.init(this);
        CMSMain.startCMS (getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
    }
}
