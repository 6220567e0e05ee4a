/*
 * Shows a tabbed ViewPager of per-manufacturer explanation pages, plus a banner and interstitial
 * ads driven by CMSMain callbacks. LoadingManagerNEW is told about onCreate, onPause, consent
 * requests, CMS start and start-interstitial availability. Back first offers an exit interstitial,
 * and when that ad is hidden the activity finishes. After the start interstitial closes, or when
 * it reports as unavailable, the activity checks whether any clock widget is placed and shows an
 * alert asking the user to add one if none is.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.cydaren.digiclockyweatherwidget.customComponents.ExplanationsSectionsPagerAdapter;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.helpers.LoadingManagerNEW;

public class ExplanationActivity extends CMSFragmentActivity
{
    /**
     * Kept in a field so onPause can dismiss it and showNoWidgetAlert can avoid stacking a second
     * copy.
     */
    AlertDialog noWidgetDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explanation);
        LoadingManagerNEW.getInstance().onCreate(this);
        // Runs after setContentView, because it reads the title view and measures its current
        // text.
        adjustTitleSize();
        updateTabs();
    }

    @Override
    public void onBackPressed()
    {
        // When the exit interstitial is shown, back does nothing yet; takeoverADhiddenForActionID
        // finishes the activity once that ad is hidden.
        if(!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit)))
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dissmiss dialog ...
        if(noWidgetDialog!=null && noWidgetDialog.isShowing())
            noWidgetDialog.dismiss();

        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onNeedConsent()
    {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    private void adjustTitleSize()
    {
        TextView titleText = findViewById(R.id.title_explanations);
        String title = titleText.getText().toString();
        TextPaint textPaint = titleText.getPaint();
        // The title's largest pixel size that still fits one screen width is found using the
        // view's own paint.
        int maxFontSize = GfxCreator.findMaxFontSizeToFitWidth(title, GfxCreator.getScreenWidth(),GfxCreator.getScreenWidth(), textPaint);
        // setTextSize(float) takes scaled pixels, so the pixel result is divided by
        // GfxCreator.getScale(); for example 96 px with a scale of 3.0 gives 32.
        maxFontSize = (int) (maxFontSize / GfxCreator.getScale());
        titleText.setTextSize(maxFontSize);
    }

    /***************************************************************************************************************************************************************/
    /*****************************************************************INFORMATION MANAGER SECTION*****************************************************************/
    /***************************************************************************************************************************************************************/
    private void updateTabs()
    {
        ExplanationsSectionsPagerAdapter sectionsPagerAdapter = new ExplanationsSectionsPagerAdapter(getSupportFragmentManager(), this);
        ViewPager viewPager = findViewById(R.id.pagerExp);
        viewPager.setAdapter(sectionsPagerAdapter);
        PagerTabStrip titleStrip = findViewById(R.id.pager_title_strip_exp);
        titleStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));

        // The title text size is fixed at 15 sp, and non-selected titles are drawn at half
        // opacity.
        titleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);  // set the text size of the title strip
        titleStrip.setNonPrimaryAlpha(0.5f);
        // The first tab shown depends on the device maker, so users land on the explanation page
        // for their brand; any other maker gets the Samsung page.
        if (Build.MANUFACTURER.equalsIgnoreCase("htc"))
            viewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_HTC);
        else if (Build.MANUFACTURER.equalsIgnoreCase("huawei"))
            viewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_HUAWEI);
        else if (Build.MANUFACTURER.equalsIgnoreCase("sony"))
            viewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_SONY);
        else
            viewPager.setCurrentItem(ExplanationsSectionsPagerAdapter.TAB_POSITION_SAMSUNG);
        // The exit button goes through onBackPressed, so it also gets the exit interstitial.
        findViewById(R.id.exit_explanations).setOnClickListener(view -> onBackPressed());
    }

    private void showNoWidgetAlert()
    {
        // This guard lets the two calling paths, the delayed post and the hidden start ad, run
        // without opening a second dialog.
        if(noWidgetDialog == null || !noWidgetDialog.isShowing()) {
            // No dialog is shown on a finishing activity, where it would have no valid window.
            if (!isFinishing())
            {
                ComponentName componentName = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                // The alert appears only when no instance of the widget is on the home screen.
                if (allWidgetIds.length < 1) {
                    noWidgetDialog = new AlertDialog.Builder(this).create();
                    noWidgetDialog.setTitle(getString(R.string.alert_title_notice));
                    noWidgetDialog.setMessage(getString(R.string.alert_message_add_widget));
                    noWidgetDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) ->
                    {
                    });
                    // Not cancelable, so only the positive button closes it; that button's
                    // listener has no body.
                    noWidgetDialog.setCancelable(false);
                    noWidgetDialog.setIcon(R.drawable.ic_launcher);
                    noWidgetDialog.show();
                }
            }
        }
    }


    /***************************************************************************************************************************************************************/
    /******************************************************************************CMS************************************************************************/
    /***************************************************************************************************************************************************************/
    @Override
    public void bannerAvaiableForActionID(String actionID)
    {
        ViewGroup vg = CMSMain.bannerViewForActionID(this, getString(R.string.bannerId));
        if(vg!=null)
        {
            RelativeLayout bannerR = findViewById(R.id.bannerR);
            // Old children are removed first, so repeated callbacks keep a single banner.
            bannerR.removeAllViews();
            bannerR.addView(vg);
            bannerR.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID)
    {
        // GONE frees the banner's layout space, unlike INVISIBLE.
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID)
    {
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID)
    {
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
        // With no start ad, the widget check runs 700 ms later, after LoadingManagerNEW has
        // handled the missing interstitial.
        new Handler().postDelayed(this::showNoWidgetAlert, 700);
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID)
    {
        super.takeoverADhiddenForActionID(actionID);
        // The two action IDs come from string resources and are compared without regard to case.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_app_exit)))
        {
            finish();
        }
        else if(actionID.equalsIgnoreCase(getString(R.string.cms_app_start)))
        {
            showNoWidgetAlert();
        }
    }

    @Override
    public void cmsStarted()
    {
        super.cmsStarted();
        // The loading flag is true only when the showLoadingAfterCMSRestart resource reads "YES",
        // in any letter case.
        LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }
}
