/*
 * Relays AsyncTask's lifecycle to a listener: onStart runs on the main thread before the work,
 * inProgress on the worker thread, and onFinish back on the main thread afterwards.
 */
package com.evreno.async

import android.os.AsyncTask

class AsyncHelper(private val listener: AsyncHelperListener) :
    AsyncTask<Void, Int, Int>() {

    override fun onPreExecute() {
        super.onPreExecute()

        listener.onStart()
    }

    override fun doInBackground(vararg voids: Void): Int? {
        // This runs off the main thread, so an inProgress implementation must not touch views
        // directly.
        listener.inProgress()
        return 0
    }

    override fun onPostExecute(integer: Int?) {
        super.onPostExecute(integer)

        listener.onFinish()
    }

    interface AsyncHelperListener {
        fun onStart()
        fun onFinish()
        fun inProgress()
    }
}
