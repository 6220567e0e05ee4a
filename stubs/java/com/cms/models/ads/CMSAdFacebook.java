/*
 * Stand-in for the ad service's native ad from another network (the real service is not part of
 * this project).
 */
package com.cms.models.ads;

public abstract class CMSAdFacebook extends CMSAd {
}
