/*
 * Dialog of image buttons; each reports one choice to the listener and then closes, and a close
 * button only dismisses. All the buttons share mLastClick, so a tap within 200 ms of the last
 * accepted tap on any button is ignored (300 ms for close), which keeps a double tap from
 * reporting twice.
 */
package com.evreno.dialogs

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.evreno.R
import com.evreno.activities.MainActivity

// The default leaves a no-argument constructor, which the fragment manager uses to restore the
// dialog after rotation; a restored dialog has no listener and its buttons only dismiss it.
class ImagePickerDialog(private val listener: ImagePickerListener? = null) : DialogFragment() {

    /**
     * Elapsed-realtime stamp of the last accepted tap; it starts at 0, so the first tap passes,
     * because elapsedRealtime counts milliseconds since boot.
     */
    private var mLastClick: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the oneDialog theme with the normal frame; it has to run here, before the dialog
        // itself is built.
        setStyle(STYLE_NORMAL, R.style.oneDialog)
    }

    /**
     * Inflates without attaching, because the fragment adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.dialog_image_picker,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wiring waits until now because every helper calls requireView, which throws before
        // onCreateView has returned a view.
        init()
    }

    private fun init() {
        initFonts()
        initList()
        bestBtn()
        momBtn()
        dadBtn()
        broBtn()
        fitBtn()
        loveBtn()
        onlyBtn()
        close()
    }

    private fun initFonts() {
        val text: TextView = requireView().findViewById(R.id.onlyText)
        text.typeface = MainActivity.mRobotoRegular

        val headerName: TextView = requireView().findViewById(R.id.headerName)
        headerName.typeface = MainActivity.mRobotoBold
    }

    private fun bestBtn() {
        val btn: ImageView = requireView().findViewById(R.id.bffBtn)
        btn.setOnClickListener {
            // Example: taps at 1000 ms and 1150 ms since boot are 150 ms apart, under 200, so the
            // second is dropped and best fires once.
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.best()
                dismiss()
            }
        }
    }

    private fun momBtn() {
        val btn: ImageView = requireView().findViewById(R.id.momBtn)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                // Uses the same shared stamp as the other buttons, so a tap on any button within
                // the previous 200 ms blocks this one too.
                listener?.mom()
                dismiss()
            }
        }
    }

    private fun dadBtn() {
        val btn: ImageView = requireView().findViewById(R.id.dadBtn)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.dad()
                dismiss()
            }
        }
    }

    private fun broBtn() {
        val btn: ImageView = requireView().findViewById(R.id.broBtn)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.bro()
                dismiss()
            }
        }
    }

    private fun fitBtn() {
        val btn: ImageView = requireView().findViewById(R.id.fitnesBtn)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.fitnes()
                dismiss()
            }
        }
    }

    private fun loveBtn() {
        val btn: ImageView = requireView().findViewById(R.id.loveBtn)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.love()
                dismiss()
            }
        }
    }

    private fun onlyBtn() {
        val btn: ImageView = requireView().findViewById(R.id.only)
        btn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClick > 200) {
                mLastClick = SystemClock.elapsedRealtime()
                listener?.onlyRingtone()
                dismiss()
            }
        }
    }

    private fun close() {
        val btn: ImageView = requireView().findViewById(R.id.close)
        btn.setOnClickListener {
            // Close sends nothing to the listener and uses a wider 300 ms window against the same
            // shared stamp.
            if (SystemClock.elapsedRealtime() - mLastClick > 300) {
                mLastClick = SystemClock.elapsedRealtime()
                dismiss()
            }
        }
    }

    private fun initList() {

    }

    /**
     * Implemented by the host to receive the choice: each method belongs to one button and is
     * called once per accepted tap, just before the dialog dismisses.
     */
    interface ImagePickerListener {
        fun best()
        fun mom()
        fun dad()
        fun bro()
        fun fitnes()
        fun love()
        fun onlyRingtone()
    }
}
