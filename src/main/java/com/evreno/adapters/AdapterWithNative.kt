/*
 * A RecyclerView adapter that mixes content rows with native ad rows. Rows whose data entry is a
 * NativeAdItem get a bare RelativeLayout holder, and on bind that layout is padded, cleared and
 * filled from the loaded ad list through AdHelperManager. All other rows go through the
 * overridable createViewHolder and bind hooks, which subclasses supply. Ads appear only after
 * setNativeAds has given a non-empty list, and setNativePositions supplies the ad row indices that
 * pick each row's ad.
 */
package com.evreno.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.evreno.helpers.AdHelperManager

open class AdapterWithNative(
    private val activity: Activity, private  val mData:List<Any>,private var nativeAdSettings:NativeAdSettings,
    private var bigNative:Boolean
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    private var mNativeAds: List<Any> = ArrayList()
    private var nativePositions:ArrayList<Int> = ArrayList()

    companion object {
        const val ITEM = 0
        const val AD = 1
    }

    /**
     * Style values handed on to AdHelperManager; nativeContainerPaddingPercent is a fraction of
     * the row width used as top and bottom padding.
     */
    data class NativeAdSettings(
        var radius: Boolean = false,
        var stroke: Boolean = false,
        var bgdColor: Int = 0,
        var titleColor: Int = 0,
        var ctaTextColor: Int = 0,
        var ctaBgdColor: Int = 0,
        var ctaStrokeColor: Int = 0,
        var nativeContainerPaddingPercent:Float = 0f
    )

    /**
     * Marker object placed in the data list to reserve a row for an ad.
     */
    class NativeAdItem
    inner class NativeHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
    class EmptyViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int): Int {
        return if (mData[position] is NativeAdItem) {
            AD
        } else ITEM
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        if (viewType == AD) {
            // The layout starts empty and gets its ad views only in onBindViewHolder.
            return NativeHolder(RelativeLayout(activity))
        }
        val inflater = LayoutInflater.from(parent.context)
        return  createViewHolder(inflater, parent, viewType)
    }

    private fun Context.isNetworkConnected(): Boolean{
        val connectivityManager =this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }


    /**
     * The default gives each content row an empty View; subclasses override this to inflate real
     * rows.
     */
    open fun createViewHolder(inflater: LayoutInflater,parent: ViewGroup?,viewType:Int):androidx.recyclerview.widget.RecyclerView.ViewHolder{
        return  EmptyViewHolder(View(activity))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == AD) {
            val adLayout = (holder.itemView as RelativeLayout)

            // For example, 0.05 on a 1000 px wide layout gives 50 px; before the view is laid out
            // its width is 0, so the padding is 0.
            val mPadding =(nativeAdSettings.nativeContainerPaddingPercent* adLayout.width.toFloat()).toInt()

            adLayout.setPadding(0,mPadding,0,mPadding)
            // Recycled holders still carry the previous ad's views, so they are cleared before
            // repopulating.
            adLayout.removeAllViews()

            if (mNativeAds.isNotEmpty()) {
                // A UnifiedNativeAd takes the Google path and any other Ad is cast to NativeAd for
                // the Facebook path; entries of other types leave the row empty.
                if(mNativeAds[getPositionForNative(position)] is UnifiedNativeAd){
                    AdHelperManager.populateNativeAd(activity,adLayout,nativeAdSettings,(mNativeAds[getPositionForNative(position)]) as UnifiedNativeAd,false)
                }else if(mNativeAds[getPositionForNative(position)] is Ad){
                    AdHelperManager.populateNativeFAd(activity,adLayout,nativeAdSettings,(mNativeAds[getPositionForNative(position)]) as NativeAd,false)
                }

            }
        } else {
            bind(holder, position)
        }
    }
    // Cycles through the loaded native ads by the index of the ad slot
    private fun getPositionForNative(position: Int): Int  = nativePositions.indexOf(position)%mNativeAds.size
    fun setNativeAds(mNativeAds: List<Any>) {
        this.mNativeAds = mNativeAds
    }
    /**
     * No-op by default; content rows show nothing unless a subclass binds them.
     */
    open fun bind(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder?, position: Int){}
    fun setNativePositions(nativePositions: ArrayList<Int>) {
        this.nativePositions = nativePositions
    }
    private fun Int.toDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

}
