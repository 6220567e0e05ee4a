/*
 * Stand-in for the ad and consent service's activity base class (the real service is not part of
 * this project). It shows no ads; it only declares the service's callbacks as no-ops and, like the
 * service, starts them: the first time an activity of this type is resumed after
 * CMSMain.startCMS, it asks onNeedConsent() while the consent question is unanswered, else it
 * calls optionsReady() and then cmsStarted().
 */
package com.cms;

import androidx.fragment.app.FragmentActivity;

public class CMSFragmentActivity extends FragmentActivity {
    private boolean startCallbacksSent;

    @Override
    protected void onResume() {
        super.onResume();
        if (!startCallbacksSent && CMSMain.isStarted()) {
            startCallbacksSent = true;
            CMSMain.askConsentOrStart(this);
        }
    }

    public void optionsReady() {
    }

    public void onNeedConsent() {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }

    public void nativeDidClick(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void videoRewardedForActionID(String actionID) {
    }

    public void cmsStarted() {
    }
}
