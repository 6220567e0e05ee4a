/*
 * Settings screen for the clock and weather widget, shown only when at least one widget instance
 * is placed; otherwise it opens ExplanationActivity and finishes. It hosts the tab pager, whose
 * fragments talk back through local broadcasts handled by mMessageReceiver while the activity is
 * resumed. The preview redraw runs on a background task and collapses overlapping requests through
 * two boolean flags. onPause pushes settings to the widget through UpdateService and saves the
 * current tab for updateTabs to restore. The remaining overrides react to CMSMain callbacks by
 * showing or hiding the banner, exit and consent views and by updating the fragments the adapter
 * holds.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;
import com.cydaren.digiclockyweatherwidget.customComponents.SectionsPagerAdapter;
import com.cydaren.digiclockyweatherwidget.helpers.LoadingManagerNEW;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherAsyncTaskHelper;
import com.cydaren.digiclockyweatherwidget.noblesse.LordOfTheSkins;

import java.lang.ref.WeakReference;

public class MainActivity extends CMSFragmentActivity implements
        WeatherAsyncTaskHelper.RefreshInterface {

    /**
     * These action names serve both as local broadcast actions and as filter entries, and the
     * receiver compares them ignoring case.
     */
    public static final String ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND =
            "ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND";

    public static final String ACTION_UPDATE_DATE_SIZE_TEXT = "ACTION_UPDATE_DATE_SIZE_TEXT";
    public static final String EXTRA_UPDATE_DATE_SIZE_TEXT_KEY = "EXTRA_UPDATE_DATE_SIZE_TEXT_KEY";

    public static final String ACTION_REFRESH_UNLOCKED_ITEM = "ACTION_REFRESH_UNLOCKED_ITEM";
    public static final String EXTRA_UNLOCKED_ITEM_NUM_KEY = "EXTRA_UNLOCKED_ITEM_NUM_KEY";

    public static final String ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG =
            "ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG";

    /**
     * Built once per process in the static block and registered in onResume, so the receiver hears
     * only these four actions and only while the activity is in the foreground.
     */
    private static IntentFilter sMessageReceiverIntentFilter;
    static {
        sMessageReceiverIntentFilter= new IntentFilter();

        sMessageReceiverIntentFilter.addAction(ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND);
        sMessageReceiverIntentFilter.addAction(ACTION_UPDATE_DATE_SIZE_TEXT);
        sMessageReceiverIntentFilter.addAction(ACTION_REFRESH_UNLOCKED_ITEM);
        sMessageReceiverIntentFilter.addAction(ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG);
    }
    private SectionsPagerAdapter mSectionsPagerAdapter;
    // The {@link ViewPager} that will host the section contents.
    private ViewPager mViewPager;
    private ImageView widgetPreviewBackground;
    /**
     * True while a preview redraw task runs. A request arriving meanwhile only sets
     * shouldStartAgainWidgetPreviewUpdate, so any burst of requests gives at most one extra redraw
     * after the current one.
     */
    private boolean alreadyRunningWidgetPreviewUpdate = false;
    private boolean shouldStartAgainWidgetPreviewUpdate = false;

    /**
     * Static and assigned in onCreate after the widget check; updateTabs, onPause and
     * OnRefreshFinish read it, so they rely on that assignment having run.
     */
    private static SharedPreferences prefs;
    /**
     * True from onResume to onPause; other classes read it through isThereActiveInstance.
     */
    private static boolean isActiveInstance;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action becomes an empty string, so the equalsIgnoreCase calls below
            // cannot throw and no branch matches.
            String action = intent != null ? intent.getAction() : null;

            if (action == null){
                action = "";
            }

            if(action.equalsIgnoreCase(ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND)) {
                updateWidgetPreviewBackground();
            }
            else if(action.equalsIgnoreCase(ACTION_UPDATE_DATE_SIZE_TEXT)) {
                String dateSizeText = intent.getStringExtra(EXTRA_UPDATE_DATE_SIZE_TEXT_KEY);
                TextView relativeSizeTextview = findViewById(R.id.selectDateRelativeSizePreview);
                relativeSizeTextview.setText(dateSizeText);
            }
            else if(action.equalsIgnoreCase(ACTION_REFRESH_UNLOCKED_ITEM)) {
                // The background fragment may not be created yet; in that case the refresh is
                // skipped.
                if(mSectionsPagerAdapter != null && mSectionsPagerAdapter.bgSettingsSectionFragment != null) {
                    mSectionsPagerAdapter.bgSettingsSectionFragment.refreshLayout();
                }
            }
            else if(action.equalsIgnoreCase(ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG)) {
                showNewDailySkinAvailableDialog();
            }
        }
    };

    public static boolean isThereActiveInstance() {
        return isActiveInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean widgetCreated = true;

        //show ExplanationActivity and close MainActivity when no widget is present
        ComponentName thisWidget = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // With no placed widget the explanation screen opens, but super.onCreate and
        // setContentView still run before finish(), because an Activity must call super.onCreate
        // before onCreate returns.
        if (appWidgetIds.length < 1) {
            startActivity(new Intent(this, ExplanationActivity.class));
            widgetCreated =false;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragments);

        if (!widgetCreated) {
            finish();
            return;
        }

        LoadingManagerNEW.getInstance().onCreate(this);

        LordOfTheSkins.getInstance(this).updateOldUsersData();

        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // The -1 default means no location is stored. The helper receives this activity as its
        // RefreshInterface, so it can call OnRefreshFinish when the weather fetch ends.
        if(prefs.getInt("LocationID", -1) > 0 && DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateNeeded(this)) {
            //this CTOR is for async update weather data on Main Activity load
            new WeatherAsyncTaskHelper(this, this);
        }

        //activate notifications on first run
        activateNotifications();
        // Must run after prefs is assigned, since updateTabs reads the saved tab from it.
        updateTabs();

        //update widget preview
        updateWidgetPreviewBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause ties the receiver to the foreground
        // period; broadcasts sent while paused are not delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                sMessageReceiverIntentFilter);
        isActiveInstance = true;

        // Re-applies the immersive flags each time the activity returns to the foreground.
        hideSystemUI();
    }

    @Override
    public void onPause() {
        // Unregister since we no longer need to receive the message
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        isActiveInstance = false;

        // Every pause starts UpdateService, so the widget picks up whatever was changed on this
        // screen.
        updateAppWidget();

        // The saved tab is read once by updateTabs on the next creation.
        int currentTabPosition = mViewPager.getCurrentItem();
        prefs.edit().putInt("CurrentTab", currentTabPosition).apply();

        LoadingManagerNEW.getInstance().onPause(this);
    }

    private void updateAppWidget() {
        //update appWidget with new settings
        Intent updateWidgetIntent = new Intent(MainActivity.this, DigiClockWeatherWidgetProvider.UpdateService.class);

        // From Android 8.0 the service is started as a foreground service, which obliges
        // UpdateService to call startForeground shortly after it starts.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainActivity.this.startForegroundService(updateWidgetIntent);
        }
        else {
            startService(updateWidgetIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Native views are removed only when the activity stops without finishing and CMSMain asks
        // for it.
        if (!this.isFinishing()) {
            if (CMSMain.shouldRemoveNativeAd()) {
                removeNativeAds();
            }
        }
    }

    private void updateTabs() {
        // A new adapter is built on each creation; the receiver and the CMS callbacks reach the
        // fragments through its public fields.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Find the strip defined in the layout XML
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        pagerTabStrip.setNonPrimaryAlpha(0.5f);

        //retrieve last tab position and set it to view pager
        int currentTabPosition = prefs.getInt("CurrentTab", 2);
        mViewPager.setCurrentItem(currentTabPosition);

        // Resets the stored tab to 2 right after reading it, so only the value written by the
        // latest onPause is restored. For example, a saved 0 opens tab 0 with the exit label; a
        // later start with no onPause in between opens tab 2.
        prefs.edit().putInt("CurrentTab", 2).apply();

        // The label is chosen once here, from the starting tab.
        if(currentTabPosition == 0) {
            ((Button) findViewById(R.id.setAllBtn)).setText(R.string.exit_string);
        }
        else {
            ((Button) findViewById(R.id.setAllBtn)).setText(R.string.set_all_string);
        }

        // Both labels lead to onBackPressed, so the exit interstitial check applies to this button
        // as well.
        findViewById(R.id.setAllBtn).setOnClickListener(view -> {
            onBackPressed();
        });

        //adjust policy privacy text view
        adjustPrivacyPolicyText();
    }

    private void adjustPrivacyPolicyText() {
        TextView policyTextView = findViewById(R.id.privacyPolicyTextView);
        // ORs the underline flag into the existing paint flags so that the other flags are kept.
        int flags = policyTextView.getPaintFlags();
        flags |= Paint.UNDERLINE_TEXT_FLAG;
        policyTextView.setPaintFlags(flags);

        String policyText = getString(R.string.privacyPolicyText);
        // An empty string resource leaves the text set in the layout.
        if (policyText.length() > 0) {
            policyTextView.setText(policyText);
        }

        policyTextView.setOnClickListener(view -> {
            String policyUrl = getString(R.string.privacyPolicyUrl);

            // An empty URL resource makes the click do nothing, and the catch drops the failure
            // when no app can open the link.
            if (policyUrl.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)));
                } catch (Exception e) {
                    //Nessun applicazione disponibile per aprire il link
                }
            }
        });
    }

    /**
     * Called only from optionsReady, and only when the withdraw view is made visible.
     */
    private void adjustWithdrawConsentText() {
        TextView withdrawTextView = findViewById(R.id.withdrawT);
        int flags = withdrawTextView.getPaintFlags();
        flags |= Paint.UNDERLINE_TEXT_FLAG;
        withdrawTextView.setPaintFlags(flags);

        String withdrawText = getString(R.string.withdrawConsentText);
        if (withdrawText.length() > 0) {
            withdrawTextView.setText(withdrawText);
        }
    }

    private void activateNotifications() {
        // FirstTimeRun defaults to true, so the alarm is started on the first launch that passes
        // the widget check, and the flag is then stored as false.
        if(prefs.getBoolean("FirstTimeRun", true)) {
            AlarmService alarmService = new AlarmService(this);
            alarmService.startAlarm();
            prefs.edit().putBoolean("FirstTimeRun", false).apply();
        }
    }

    /**
     * Shows the stored skin drawable at once as a placeholder together with the progress bar, then
     * builds the composed bitmap off the main thread.
     */
    public void updateWidgetPreviewBackground() {
        if (alreadyRunningWidgetPreviewUpdate) {
            shouldStartAgainWidgetPreviewUpdate = true;
            return;
        }

        alreadyRunningWidgetPreviewUpdate = true;

        widgetPreviewBackground = findViewById(R.id.widget_preview_background);

        if(widgetPreviewBackground != null) {
            Resources resources = getResources();
            // Builds the resource name from the stored index, e.g. the default 1 gives "skin1";
            // getIdentifier returns 0 when no drawable has that name.
            final int bgId = resources.getIdentifier("skin" + prefs.getInt("CurrentBackground", 1), "drawable", getPackageName());
            widgetPreviewBackground.setImageResource(bgId);
        }

        findViewById(R.id.widget_preview_progressbar).setVisibility(View.VISIBLE);
        new WidgetPreviewUpdateAsyncTask(this).execute();
    }

    /**
     * Runs inside doInBackground. recreateFinalBG is called before getFinalBG so that the bitmap
     * returned is freshly rebuilt.
     */
    public static Bitmap updateWidgetPreviewBackgroundWork(MainActivity activity) {
        activity.widgetPreviewBackground = activity.findViewById(R.id.widget_preview_background);

        GfxCreator.recreateFinalBG(activity);
        return GfxCreator.getFinalBG(activity);
    }

    /**
     * Static nested class holding only a weak reference, so a pending task does not keep a
     * destroyed activity in memory.
     */
    private static class WidgetPreviewUpdateAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        WidgetPreviewUpdateAsyncTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected Bitmap doInBackground(Void... voids) {
            // An activity already collected gets no redraw; onPostExecute then returns at once.
            MainActivity activity = activityReference.get();
            return activity == null ? null : updateWidgetPreviewBackgroundWork(activity);
        }

        protected void onPostExecute(Bitmap finalBitmap) {
            // get a reference to the activity
            MainActivity activity = activityReference.get();
            // A collected or finishing activity gets no update; the bitmap is discarded.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Null when the layout has no preview view, in which case only the progress bar is
            // hidden.
            if(activity.widgetPreviewBackground != null) {
                activity.widgetPreviewBackground.setImageBitmap(finalBitmap);
            }
            activity.findViewById(R.id.widget_preview_progressbar).setVisibility(View.INVISIBLE);

            // Cleared before the re-run check so that the call below starts a new task instead of
            // only setting the flag again.
            activity.alreadyRunningWidgetPreviewUpdate = false;

            if (activity.shouldStartAgainWidgetPreviewUpdate) {
                activity.shouldStartAgainWidgetPreviewUpdate = false;
                activity.updateWidgetPreviewBackground();
            }
        }
    }

    //this is from WeatherAsyncTaskHelper.RefreshInterface
    @Override
    public void OnRefreshFinish(Context context) {
        // WeatherOperation 2 refreshes the weather fragment's location list; any other value,
        // including the default 1, redraws the preview.
        if (prefs.getInt("WeatherOperation", 1) == 2) {
            mSectionsPagerAdapter.weatherSettingsSectionFragment.updateLocationList();
        }
        else {
            updateWidgetPreviewBackground();
        }
    }

    public void showNewDailySkinAvailableDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_notice)
                .setMessage(R.string.alert_text_new_skin_unlocked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Re-applies the immersive flags once the dialog is dismissed with OK.
                    hideSystemUI();
                })
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // When CMSMain shows the exit interstitial, the back press is consumed, and
        // takeoverADhiddenForActionID finishes the activity once that interstitial for the exit
        // action ID is hidden.
        boolean interstitialShown = CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit));

        if (!interstitialShown){
            super.onBackPressed();
        }
    }

    @Override
    public void optionsReady() {
        TextView withdrawTextView = findViewById(R.id.withdrawT);

        // Shows the underlined withdraw link when CMSMain allows it; tapping it hands this
        // activity to LoadingManagerNEW.withdrawConcent.
        if (CMSMain.shouldShowWithdraw()) {
            withdrawTextView.setVisibility(View.VISIBLE);
            adjustWithdrawConsentText();

            withdrawTextView.setOnClickListener(view -> {
                LoadingManagerNEW.getInstance().withdrawConcent(this, this);
            });
        } else {
            withdrawTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNeedConsent() {
        // Passes the privacy policy URL resource along with the consent request.
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.bannerId));
        if (banner != null) {
            RelativeLayout bannerR = findViewById(R.id.bannerR);
            // Old children are removed first, so repeated callbacks leave a single banner view in
            // the container.
            bannerR.removeAllViews();
            bannerR.addView(banner);
            bannerR.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);

        // Only the exit action ID closes the activity; other takeover IDs just run the superclass
        // handling.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            finish();
        }
    }


    private void removeNativeAds() {
        // Each fragment field is checked for null because the adapter may not have created every
        // fragment.
        if (mSectionsPagerAdapter.layoutsSectionFragment != null) {
            mSectionsPagerAdapter.layoutsSectionFragment.removeNativeAds();
        }

        if (mSectionsPagerAdapter.bgSettingsSectionFragment != null) {
            mSectionsPagerAdapter.bgSettingsSectionFragment.removeNativeAds();
        }

        if (mSectionsPagerAdapter.timeSettingsSectionFragment != null) {
            mSectionsPagerAdapter.timeSettingsSectionFragment.removeNativeAds();
        }

        if (mSectionsPagerAdapter.dateSettingsSectionFragment != null) {
            mSectionsPagerAdapter.dateSettingsSectionFragment.removeNativeAds();
        }

        if (mSectionsPagerAdapter.weatherSettingsSectionFragment != null) {
            mSectionsPagerAdapter.weatherSettingsSectionFragment.removeNativeAds();
        }
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);
        // After any click, the native views are removed from every fragment that exists.
        removeNativeAds();
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        super.nativeAvaiableForActionID(actionID);

        //only update fragments whose views exist and that show no native ad yet
        if (mSectionsPagerAdapter.layoutsSectionFragment.getView() != null
                &&
                !mSectionsPagerAdapter.layoutsSectionFragment.isShownNativeAd()){
            mSectionsPagerAdapter.layoutsSectionFragment.updateNativeAdLayout();
        }

        if (mSectionsPagerAdapter.timeSettingsSectionFragment.getView() != null
                &&
                !mSectionsPagerAdapter.timeSettingsSectionFragment.isShownNativeAd()){
            mSectionsPagerAdapter.timeSettingsSectionFragment.updateNativeAdLayout();
        }

        if (mSectionsPagerAdapter.dateSettingsSectionFragment.getView() != null
                &&
                !mSectionsPagerAdapter.dateSettingsSectionFragment.isShownNativeAd()){
            mSectionsPagerAdapter.dateSettingsSectionFragment.updateNativeAdLayout();
        }

        if (mSectionsPagerAdapter.weatherSettingsSectionFragment.getView() != null
                &&
                !mSectionsPagerAdapter.weatherSettingsSectionFragment.isShownNativeAd()){
            mSectionsPagerAdapter.weatherSettingsSectionFragment.updateNativeAdLayout();
        }

        //for BgSettingsSectionFragment the update is posted with a short delay
        if (mSectionsPagerAdapter.bgSettingsSectionFragment.getView() != null
                &&
                !mSectionsPagerAdapter.bgSettingsSectionFragment.isShownNativeAd()
                &&
                !mSectionsPagerAdapter.bgSettingsSectionFragment.nativeAdAdded()) {

            // new Handler() binds to the calling thread's Looper. The lambda reads the adapter
            // field when it runs, 250 ms later, rather than when it is posted.
            new Handler().postDelayed(() -> mSectionsPagerAdapter.bgSettingsSectionFragment.updateNativeAds(), 250);
        }
    }

    @Override
    public void videoRewardedForActionID(String actionID) {
        super.videoRewardedForActionID(actionID);

        // Unlocks one skin; once no locked skin remains, the AlarmService alarm started by
        // activateNotifications is stopped.
        LordOfTheSkins.getInstance(this).unlockSkin();
        if(!LordOfTheSkins.getInstance(this).isThereAnyLockedSkin()) {
            AlarmService alarmService = new AlarmService(this);
            alarmService.stopAlarm();
        }

        // Redraws the background fragment so the newly unlocked skin shows up.
        mSectionsPagerAdapter.bgSettingsSectionFragment.refreshLayout();
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();

        // The resource value "YES", in any letter case, turns on the loading screen after a CMS
        // restart.
        boolean shouldShowLoading =  getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES");

        LoadingManagerNEW.getInstance().cmsStarted(this, shouldShowLoading, getString(R.string.cms_app_start));
    }

    public void hideSystemUI() {
        // Set the IMMERSIVE_STICKY flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager or no active network gives false; a network that is still
        // connecting counts as online.
        NetworkInfo netInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
