/*
 * Stand-in for the ad service's native ad (the real service is not part of this project). The
 * stand-in service never hands one out.
 */
package com.cms.models.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public abstract class CMSAd {
    public abstract void prepareNativeAdView(Activity activity, ViewGroup adView, ImageView icon,
                                             RelativeLayout mediaContainer, TextView title, TextView callToAction,
                                             RelativeLayout adLabelContainer, RelativeLayout mustIncludeContainer,
                                             List<View> clickableViews);

    public abstract String getAdID();
}
