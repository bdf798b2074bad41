// Stand-in for the com.facebook.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {}
}
