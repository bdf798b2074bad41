// Stand-in for the com.facebook.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) { super(context); }

    public void setIconColor(int color) {}
}
