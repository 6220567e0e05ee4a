/*
 * A single instance for the whole process holds at most one ProgressDialog. showLoading always
 * dismisses the previous dialog before opening another. onPause and both interstitial callbacks
 * hide it, so the indicator from onCreate or cmsStarted lasts until the first of those. The
 * consent dialog cannot be cancelled, and only its yes and no buttons record an answer with
 * CMSMain.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.cydaren.digiclockyweatherwidget.R;

/**
 * Drives the start of a screen while the ad service starts: a loading indicator that stays until
 * the start interstitial is reported available or unavailable (or the screen pauses), and the
 * consent question with its privacy-policy link.
 */
public class LoadingManagerNEW {
    /**
     * It is created on the first getInstance call and kept for the process, so the dialog field
     * outlives any single activity.
     */
    private static LoadingManagerNEW instance;

    /**
     * This is null whenever no indicator is up. It keeps the activity it was built with until
     * hideLoading clears it.
     */
    private ProgressDialog loading;

    private LoadingManagerNEW() {
    }

    public static LoadingManagerNEW getInstance() {
        if (instance == null) {
            instance = new LoadingManagerNEW();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
        showLoading(activity);
    }

    public void onPause(Activity activity) {
        hideLoading();
    }

    /**
     * When showLoading is false, no dialog opens here, but one opened by onCreate stays until an
     * interstitial callback or onPause.
     */
    public void cmsStarted(CMSFragmentActivity activity, boolean showLoading, String startActionID) {
        if (showLoading) {
            showLoading(activity);
        }
        CMSMain.loadStartInterstitialForActionID(activity, startActionID);
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
        hideLoading();
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
        hideLoading();
    }

    /**
     * The neutral button is rebound only after show, because AlertDialog creates its buttons
     * during show. Its new listener does not dismiss the dialog.
     */
    public void showConsent(CMSFragmentActivity activity, String privacyPolicyUrl) {
        AlertDialog consentDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_title_notice)
                .setMessage(R.string.consent_question)
                .setPositiveButton(R.string.consent_yes, (dialog, which) -> CMSMain.setConsent(activity, true))
                .setNegativeButton(R.string.consent_no, (dialog, which) -> CMSMain.setConsent(activity, false))
                .setNeutralButton(R.string.privacyPolicyText, null)
                .setCancelable(false)
                .show();
        // The policy link opens the address and leaves the question open.
        consentDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view ->
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl))));
    }

    /**
     * The stored consent is withdrawn through host first, then optionsReady runs on activity, and
     * only then is the question asked again with the policy address from resources.
     */
    public void withdrawConcent(CMSFragmentActivity activity, Activity host) {
        CMSMain.withdrawConsent(host);
        activity.optionsReady();
        showConsent(activity, host.getString(R.string.privacyPolicyUrl));
    }

    private void showLoading(Activity activity) {
        // Dismissing first keeps one dialog even when onCreate and cmsStarted both show one.
        hideLoading();
        // A finishing activity gets no dialog. loading then stays null, and later hides do
        // nothing.
        if (!activity.isFinishing()) {
            loading = new ProgressDialog(activity);
            loading.setMessage(activity.getString(R.string.loading));
            loading.setCancelable(false);
            loading.show();
        }
    }

    private void hideLoading() {
        // The field is cleared in every case, including a dialog already dismissed elsewhere, so
        // the next show starts fresh.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }
}
