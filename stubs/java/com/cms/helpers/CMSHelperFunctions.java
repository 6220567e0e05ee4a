/*
 * Stand-in for the ad service's helper functions (the real service is not part of this project):
 * only the dp to pixel conversion that the ad places use.
 */
package com.cms.helpers;

import android.content.Context;

public final class CMSHelperFunctions {
    private CMSHelperFunctions() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
