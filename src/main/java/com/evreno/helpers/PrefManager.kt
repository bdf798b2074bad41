/*
 * Wraps one private SharedPreferences file, named after the package, behind a singleton whose
 * constructor fills the shared companion field pref. Every accessor reads or writes that field, so
 * init must run once before any of them; the calls using pref!! throw otherwise. Lists are stored
 * flat: a count under the key itself and each element under the key followed by its index.
 */
package com.evreno.helpers

import android.content.Context
import android.content.SharedPreferences

class PrefManager private constructor(context: Context) {

    init {
        pref = context.getSharedPreferences(context.packageName + ".PREF_NAME", Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Holds the single instance; the synchronized init keeps two threads from both
         * constructing it.
         */
        private var instance: PrefManager? = null

        @Synchronized
        fun init(context: Context): PrefManager {
            if (instance == null) {
                instance = PrefManager(context)
            }
            return instance as PrefManager
        }

        /**
         * Set only by the constructor, so it stays null until init has been called.
         */
        var pref: SharedPreferences? = null


        fun isContain(key: String): Boolean {
            return pref!!.contains(key)
        }

        fun setBooleanValue(key: String, value: Boolean) {
            pref!!.edit().putBoolean(key, value).apply()
        }

        fun setIntValue(key: String, value: Int) {
            pref!!.edit().putInt(key, value).apply()
        }

        fun getIntValue(key: String, defaultValue: Int): Int {
            return pref!!.getInt(key, defaultValue)
        }


        /**
         * For key "a" and ["x","y"] this writes "a"=2, "a0"="x", "a1"="y". Entries up to the
         * previously stored count are removed first, so a shorter list leaves no stale elements
         * behind.
         */
        fun setStringList(key: String, lists: ArrayList<String>) {
            pref?.edit()?.let {
                val pos = pref!!.getInt(key, 0)
                for (i in 0 until pos) {
                    it.remove(key + i.toString())
                }
                if (pos == lists.size) it.putInt(key, 0)
                it.apply()
                it.putInt(key, lists.size)
                for (i in lists.indices) {
                    it.putString(key + i.toString(), lists[i])
                }
                it.apply()
            }
        }

        /** Array of bool data */
        fun setBooleanList(key: String, list: ArrayList<Boolean>) {
            pref?.edit()?.let {
                val pos = pref!!.getInt(key, 0)
                for (i in 0 until pos) {
                    it.remove(key + i.toString())
                }
                if (pos == list.size) it.putInt(key, 0)
                it.apply()
                it.putInt(key, list.size)
                for (i in list.indices) {
                    it.putBoolean(key + i.toString(), list[i])
                }
                it.apply()
            }
        }

        fun setIntArray(key: String, list: ArrayList<Int>) {
            pref?.edit()?.let {
                val pos = pref!!.getInt(key, 0)
                for (i in 0 until pos) {
                    it.remove(key + i.toString())
                }
                if (pos == list.size) it.putInt(key, 0)
                it.apply()
                it.putInt(key, list.size)
                for (i in list.indices) {
                    it.putInt(key + i.toString(), list[i])
                }
                it.apply()
            }
        }

        /**
         * Reads the count stored under key, then each indexed entry; with no count stored it
         * returns an empty list, and a missing element reads as 0.
         */
        fun getIntArray(key: String): ArrayList<Int> {
            val list = ArrayList<Int>()
            val pos = pref!!.getInt(key, 0)
            for (i in 0 until pos) {
                list.add(pref!!.getInt(key + i.toString(), 0))
            }
            return list
        }

        fun getStringList(key: String): ArrayList<String> {
            val list = ArrayList<String>()
            val pos = pref!!.getInt(key, 0)
            for (i in 0 until pos) {
                // A missing element comes back as the empty default rather than null, so the !!
                // does not throw for it.
                list.add(pref!!.getString(key + i.toString(), "")!!)
            }
            return list
        }

        fun getBooleanList(key: String): ArrayList<Boolean> {
            val list = ArrayList<Boolean>()
            val pos = pref!!.getInt(key, 0)
            for (i in 0 until pos) {
                list.add(pref!!.getBoolean(key + i.toString(), false))
            }
            return list
        }

        /**
         * Removes every indexed element and then the count itself, each through its own editor
         * apply.
         */
        fun removeList(key: String) {
            val pos = pref!!.getInt(key, 0)
            for (i in 0 until pos) {
                pref?.edit()?.remove(key + i.toString())?.apply()
            }
            pref?.edit()?.remove(key)?.apply()
        }

        fun removeFromPreference(key: String) {
            pref?.let {
                it.edit().remove(key).apply()
            }
        }
    }
}
