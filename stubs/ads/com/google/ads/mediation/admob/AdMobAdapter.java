// Stand-in for the mobile ads SDK (an ad service, not rebuilt): the key of the extras bundle
// that asks for non-personalized ads.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
