/*
 * Stand-in for the ad service's native ad from one network (the real service is not part of this
 * project).
 */
package com.cms.models.ads;

public abstract class CMSAdAdmob extends CMSAd {
}
