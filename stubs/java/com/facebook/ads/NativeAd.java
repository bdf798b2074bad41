// Stand-in for the com.facebook.ads SDK, which cannot be had here; every ad load fails (no fill).
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;
import java.util.List;

public abstract class NativeAd implements Ad {
    public abstract String getAdvertiserName();

    public abstract String getAdCallToAction();

    public abstract void registerViewForInteraction(View view, MediaView mediaView, ImageView icon, List<View> clickableViews);

    public abstract void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews);

    public abstract void destroy();
}
