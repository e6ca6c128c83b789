/* Stand-in for the ads SDK's mediation adapter: only a key for the network extras. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
