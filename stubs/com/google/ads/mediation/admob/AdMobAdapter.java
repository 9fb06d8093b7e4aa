/* Stand-in for AdMob's mediation adapter class (play-services-ads, not served): only its class names network extras. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
