// Stand-in for the com.google.android.gms.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract void destroy();
}
