/*
 * Binds ringtone rows into a RecyclerView whose list is shared with AdapterWithNative, which gets
 * each bind call first. For Ringtone entries, a row shows the name, a play or stop icon chosen
 * from isPlayed, and a filled or empty favourite icon. Each button forwards the row position to
 * RingtoneListener. The adapter itself never changes a Ringtone, so the listener does the work and
 * the row must be rebound to show the result.
 */
package com.evreno.adapters

import android.app.Activity
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.models.Ringtone

class RingtoneAdapter(activity: Activity,
                      private val fromFavourites: Boolean,
                      private val mList: ArrayList<Any>,
                      private val listener: RingtoneListener,
                      nativeAdSettings: AdapterWithNative.NativeAdSettings,
                      isBigNative: Boolean) : AdapterWithNative(activity, mList, nativeAdSettings, isBigNative) {
    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Every holder made here is a RingtoneViewHolder built from view_ringtone, whatever the view
     * type. The layout is inflated from the parent's context rather than through the passed
     * inflater.
     */
    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.view_ringtone, parent, false)
        return RingtoneViewHolder(view)
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        super.bind(viewHolder, position)

        // Entries of any other type get only what super.bind does.
        if (mList[position] is Ringtone) {
            val holder = viewHolder as RingtoneViewHolder

            // In the favourites list the favourite toggle is hidden.
            if (fromFavourites) {
                holder.favorite.visibility = View.GONE
            }

            holder.ringtoneName.text = (mList[position] as Ringtone).name.capitalize()

            if ((mList[position] as Ringtone).isPlayed) {
                holder.playStop.setImageResource(R.drawable.stop_btn)
            } else {
                holder.playStop.setImageResource(R.drawable.play_btn)
            }

            if ((mList[position] as Ringtone).favorite) {
                holder.favorite.setImageResource(R.drawable.favourites_option_on)
            } else {
                holder.favorite.setImageResource(R.drawable.favourites_option_off)
            }

            holder.playStop.setOnClickListener {
                listener.play(position, holder.playStop)
            }

            holder.favorite.setOnClickListener {
                // Calls unfavorite or favorite according to the flag as it stands now, leaving
                // both the flag and the icon for the listener to change.
                if ((mList[position] as Ringtone).favorite) {
                    listener.unfavorite(position)
                } else {
                    listener.favorite(position)
                }
            }

            // Ignore repeated taps within one second
            holder.moreSettings.setOnClickListener {
                // The last-click time is kept in MainActivity.mLastClick, so one window covers all
                // rows. elapsedRealtime counts from boot and ignores wall-clock changes. With the
                // last click at 5000 ms, a tap at 5800 gives 800 and is dropped, while a tap at
                // 6001 gives 1001 and opens settings.
                if (SystemClock.elapsedRealtime() - MainActivity.mLastClick > 1000) {
                    MainActivity.mLastClick = SystemClock.elapsedRealtime()
                    listener.setting(position)
                }
            }
        }
    }

    class RingtoneViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view: View = v
        val playStop: ImageView = v.findViewById(R.id.playStop)
        val ringtoneName: TextView = v.findViewById(R.id.ringtoneName)
        val favorite: ImageView = v.findViewById(R.id.favorite)
        val moreSettings: ImageView = v.findViewById(R.id.moreOptions)

        /**
         * The typeface is set once when the holder is created, so it carries over to every
         * ringtone bound to it later.
         */
        init {
            ringtoneName.typeface = MainActivity.mRobotoRegular
        }
    }

    interface RingtoneListener {
        fun play(position: Int, imageView: ImageView)
        fun favorite(position: Int)
        fun unfavorite(position: Int)
        fun setting(position: Int)
    }
}
