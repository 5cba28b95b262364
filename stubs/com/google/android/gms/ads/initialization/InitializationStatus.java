/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; no ad network is reached.
 */
package com.google.android.gms.ads.initialization;

/** The stand-in starts no mediation adapters, so there is nothing to report. */
public class InitializationStatus {
}
