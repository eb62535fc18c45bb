// Stand-in for Google Mobile Ads, whose ad network this project cannot reach: only what Fancade calls.
package com.google.ads.mediation.admob;

/** Names the AdMob network, whose extras bundle an AdRequest carries. */
public final class AdMobAdapter {
}
