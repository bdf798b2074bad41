/*
 * Ad listener whose four callbacks are empty, so load errors, loads, clicks and impressions are
 * all ignored.
 */
package com.evreno.activities

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

class BannerAdListener: AdListener {

    override fun onError(ad: Ad?, adError: AdError?) {}
    override fun onAdLoaded(ad: Ad?) {}
    override fun onAdClicked(ad: Ad?) {}
    override fun onLoggingImpression(ad: Ad?) {}

}
