// Stand-in for the com.google.android.gms.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}
}
