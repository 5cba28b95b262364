/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; no ad network is reached.
 */
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

/** The stand-in starts no mediation adapters, so the map is empty. */
public class InitializationStatus {

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
