// Stand-in for the com.google.android.gms.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
