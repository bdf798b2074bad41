/*
 * Shows a RecyclerView list that mixes header rows (icon, name and a check toggle) with component
 * rows (name and a seek bar). getItemViewType gives HeaderCustomEffectItem entries the header
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry and
 * fills the holder. A header toggle flips isChecked on the item in place. A seek bar move writes
 * the new percent back into the component item, then reports the row position through
 * EffectItemsListener. The list is shared with the caller and is read by position on every bind
 * and callback.
 */
package com.evreno.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evreno.R
import com.evreno.activities.MainActivity
import com.evreno.custom.effects.ComponentCustomEffectItem
import com.evreno.custom.effects.HeaderCustomEffectItem
import com.evreno.helpers.SeekHelper

class EffectItemsAdapter(private val list: ArrayList<Any>, val listener: EffectItemsListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for header rows. -1 differs from the 0 the base adapter returns for everything
     * else, so all component rows share one type.
     */
    private val header = -1

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Any entry that is not a HeaderCustomEffectItem gets the default type, and onBindViewHolder
     * then casts it to ComponentCustomEffectItem, so the list may hold only these two kinds or the
     * cast throws.
     */
    override fun getItemViewType(position: Int): Int {
        if (list[position] is HeaderCustomEffectItem) return header
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == header) {
            holder as EffectHeaderViewHolder

            holder.apply {
                iconT.setImageResource((list[position] as HeaderCustomEffectItem).icon)

                nameT.typeface = MainActivity.mRobotoBold
                nameT.text = (list[position] as HeaderCustomEffectItem).text

                if ((list[position] as HeaderCustomEffectItem).isChecked)
                    checkT.setImageResource(R.drawable.checked)
                else
                    checkT.setImageResource(R.drawable.check_holder)

                // Flips the flag on the stored item and swaps the icon directly, without a rebind,
                // so the row and the data stay matched.
                checkT.setOnClickListener {
                    if ((list[position] as HeaderCustomEffectItem).isChecked) {
                        (list[position] as HeaderCustomEffectItem).isChecked = false
                        checkT.setImageResource(R.drawable.check_holder)
                    } else {
                        (list[position] as HeaderCustomEffectItem).isChecked = true
                        checkT.setImageResource(R.drawable.checked)
                    }
                }
            }
        } else {
            holder as EffectViewHolder

            holder.nameF.text = (list[position] as ComponentCustomEffectItem).text

            // The item stores a percent of its range and the bar works in whole percent. toInt
            // truncates, so 35.9 becomes 35. A recycled row still holds its last item's listener,
            // which is dropped first so that setting the progress leaves that item alone.
            holder.seekF.setOnSeekBarChangeListener(null)
            holder.seekF.progress = (list[position] as ComponentCustomEffectItem).value.toInt()
            holder.seekFText.text = SeekHelper.getStringSeekInt(holder.seekF.progress)
            holder.seekF.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Runs for each progress change once the listener is attached, whether from a drag
                // or from code. The bar's int is stored back as a float percent, so 42 becomes
                // 42.0, and the listener is told only after the item holds it.
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    (list[position] as ComponentCustomEffectItem).setValuePercent(i.toFloat())
                    holder.seekFText.text = SeekHelper.getStringSeekInt(i)
                    listener.onEffectSeekBarChanged(position)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // When a drag starts, the row at position 0 is rebound.
                    notifyItemChanged(0)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == header) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_header_custom_item, parent, false)
            viewHolder = EffectHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_effect_item, parent, false)
            viewHolder = EffectViewHolder(view)
        }
        return viewHolder
    }

    class EffectViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var nameF: TextView = v.findViewById(R.id.nameF)
        var seekF: SeekBar = v.findViewById(R.id.seekF)
        var seekFText: TextView = v.findViewById(R.id.seekFText)
    }

    class EffectHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var iconT: ImageView = v.findViewById(R.id.iconT)
        var nameT: TextView = v.findViewById(R.id.nameT)
        var checkT: ImageView = v.findViewById(R.id.checkT)
    }

    /**
     * Receives the list position of a component row each time its bar value changes; by then the
     * item already holds the new value.
     */
    interface EffectItemsListener {
        fun onEffectSeekBarChanged(itemPosition: Int)
    }
}
