/*
 * Stand-in for the ad and consent service (the real service is not part of this project). It has
 * no ads: no banner, no native ad, no exit interstitial and no rewarded video, and a request for
 * the start interstitial is answered as unavailable. It records the user's consent answer, kept
 * across restarts, and after the answer goes on with optionsReady() and cmsStarted().
 */
package com.cms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.cms.models.ads.CMSAd;

public final class CMSMain {
    private static final String PREFS_NAME = "CMSStandIn";
    private static final String KEY_CONSENT = "ConsentGiven";

    private static boolean started;
    private static boolean consentGiven;

    private CMSMain() {
    }

    public static void startCMS(boolean optionsFromServer, boolean crossPromotion) {
        started = true;
    }

    static boolean isStarted() {
        return started;
    }

    static void askConsentOrStart(CMSFragmentActivity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.contains(KEY_CONSENT)) {
            activity.onNeedConsent();
        } else {
            consentGiven = prefs.getBoolean(KEY_CONSENT, false);
            activity.optionsReady();
            activity.cmsStarted();
        }
    }

    public static void setConsent(CMSFragmentActivity activity, boolean given) {
        prefs(activity).edit().putBoolean(KEY_CONSENT, given).apply();
        consentGiven = given;
        activity.optionsReady();
        activity.cmsStarted();
    }

    public static void withdrawConsent(Context context) {
        prefs(context).edit().remove(KEY_CONSENT).apply();
        consentGiven = false;
    }

    public static boolean shouldShowWithdraw() {
        return consentGiven;
    }

    public static void loadStartInterstitialForActionID(final CMSFragmentActivity activity, final String actionID) {
        new Handler(Looper.getMainLooper()).post(() -> activity.startInterstitialUnavaiableForActionID(actionID));
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return null;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showVideoRewardlForActionID(Activity activity, String actionID) {
        return false;
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionID) {
        return null;
    }

    public static void nativeAdUsed(Activity activity, String adID) {
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
