/*
 * Stand-in for Google Maps' MapsInitializer (the real SDK needs Google Play services, absent
 * on the JVM host). Nothing has to be loaded here, so it checks the context and reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** The value returned on success (Google Play services' "success" result code). */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        return SUCCESS;
    }
}
