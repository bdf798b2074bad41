package com.evreno.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evreno.R
import com.evreno.custom.effects.HeaderCustomEffectItem
import com.evreno.models.Effect

/**
 * The same list is passed to the base adapter, which uses it for view types. The subclass also
 * keeps it for bind and getItemCount.
 */
class EffectAdapter(var activity: Activity, private var list: ArrayList<Any>,private val listener:EffectListener, nativeAdSettings:AdapterWithNative.NativeAdSettings,bigNative:Boolean):AdapterWithNative(activity,list,nativeAdSettings,bigNative)
{
    override fun getItemCount() = list.size
    interface EffectListener{
        fun onCustomEffectSeekBarChanged(position:Int)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.view_custom_effect, parent, false)
        return EffectViewHolder(view)
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        super.bind(viewHolder, position)
        if(list[position] is Effect){
            val effectHolder = viewHolder as EffectViewHolder
            // A recycled holder gets a new layout manager and nested adapter on each bind,
            // replacing the previous ones.
            effectHolder.recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,false)
            val listEffect = (list[position] as Effect).listEffect
            effectHolder.recyclerView.adapter = EffectItemsAdapter(listEffect,
                object :EffectItemsAdapter.EffectItemsListener{
                    override fun onEffectSeekBarChanged(itemPosition: Int) {
                        listener.onCustomEffectSeekBarChanged(itemPosition)
                        // Moving any seek bar in this group sets the group's header as checked if
                        // the first item is a header. The flag only goes from false to true here;
                        // it is never cleared. itemPosition is the index inside the nested list,
                        // and position is the group's row index captured at bind time.
                        if(((list[position] as Effect).listEffect[0] is HeaderCustomEffectItem)&&((list[position] as Effect).listEffect[0] as HeaderCustomEffectItem).isChecked==false) {
                            ((list[position] as Effect).listEffect[0] as HeaderCustomEffectItem).isChecked=true
                        }
                    }
                }
            )
        }
    }
    class EffectViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var recyclerView = v.findViewById(R.id.recyclerF) as RecyclerView
    }
}
