/*
 * Ad event listener whose load, click, error and impression callbacks are all empty, so no ad
 * event changes the app.
 */
package com.solmerel.voice.nw

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

internal class BannerAdListener : AdListener {
    override fun onAdLoaded(ad: Ad?) {}
    override fun onAdClicked(ad: Ad?) {}
    override fun onError(ad: Ad?, adError: AdError?) {}
    override fun onLoggingImpression(ad: Ad?) {}
}
