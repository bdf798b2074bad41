/*
 * Shows a list of drawable resource ids, each in a view_image row, and hands the tapped entry's
 * value to ImageListener.open.
 */
package com.evreno.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evreno.R

class ImageAdapter(private val mList: ArrayList<Int>, private val listener: ImageListener) : RecyclerView.Adapter<ImageAdapter.ImageHolder>() {

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // A value of -1 marks an empty slot and shows the no_sticker_ic drawable instead. The
        // selector overlay stays hidden in both branches.
        if (mList[position] != -1) {
            holder.imageView.setImageResource(mList[position])
            holder.selector.visibility = View.INVISIBLE
        } else {
            holder.imageView.setImageResource(R.drawable.no_sticker_ic)
            holder.selector.visibility = View.INVISIBLE
        }

        // The listener gets the raw list value, so tapping an empty slot reports -1.
        holder.view.setOnClickListener { listener.open(mList[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        return ImageHolder(LayoutInflater.from(parent.context), parent)
    }

    class ImageHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_image, parent, false)) {
        val view: View = itemView
        val imageView: ImageView = itemView.findViewById(R.id.viewImage)
        val selector: ImageView = itemView.findViewById(R.id.selector)
    }

    interface ImageListener {
        fun open(id: Int)
    }
}
