/*
 * Builds and launches `ACTION_SEND` intents aimed at one chat or social app's package, sharing one
 * of three things: an audio file given by path, an audio file obtained from a raw resource, or a
 * text link to the app's store page. Each public method first writes the target package, read from
 * a string resource, into the shared `network` field. It then calls the matching private `share`
 * overload, which reads `network`, builds the intent and stores it in the shared `intent` field,
 * and finally starts that stored intent. Any exception along this chain is caught and turned into
 * a short toast naming the target app.
 */
package com.evreno.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.evreno.R
import java.io.File

/**
 * Holds all state and behaviour in the companion object, so callers use `ShareManager.shareX(...)`
 * without an instance, and every call reads and writes the same two fields.
 */
class ShareManager {
    companion object {
        /**
         * Package name the next intent is restricted to; every public method overwrites it before
         * calling a builder, so a builder never sees the value left by an earlier share.
         */
        private var network: String = ""
        /**
         * Most recent intent built by a `share` overload; the public method that triggered the
         * build starts it immediately afterwards, so this field only carries the intent from
         * builder to caller.
         */
        private var intent: Intent = Intent()

        /**
         * Builds the audio-sharing intent for a file at `path` and stores it in `intent` without
         * starting it; the result depends on `network` having been set first.
         */
        private fun share(activity: Activity, path: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val file = File(path)
                // The authority is the app's package plus ".provider" and must equal a
                // `FileProvider` authority registered for this app; `getUriForFile` throws
                // `IllegalArgumentException` when the file lies outside the provider's configured
                // paths, which the calling method reports as the toast.
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".provider",
                    file
                )
                val tempIntent = Intent()
                tempIntent.action = Intent.ACTION_SEND
                tempIntent.setPackage(network)
                // Grants the receiving app temporary read access to the content URI; without it
                // the target could not open the stream.
                tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                tempIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                tempIntent.type = "audio/*"
                intent = tempIntent
            } else {
                // Below API 24 a plain file URI is accepted across apps, so no provider or grant
                // flag is used here.
                val tempIntent = Intent()
                tempIntent.action = Intent.ACTION_SEND
                tempIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
                tempIntent.setPackage(network)
                tempIntent.type = "audio/*"
                intent = tempIntent
            }
        }

        /**
         * Sets Instagram as the target, builds the audio intent for `path` and starts it. Every
         * exception gives the same "not installed" toast, whether the package is absent, lacks a
         * matching filter, or the URI could not be built.
         */
        fun shareInstagram(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.instagram_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Logs the exception's `toString` under this tag before the user sees the generic
                // toast.
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Instagram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Same sequence as `shareInstagram(activity, path)`; only the string resource for the
         * package and the app name in the toast differ, and the same holds for every path-based
         * method below.
         */
        fun shareFacebook(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.facebook_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Facebook have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareTelegram(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.telegram_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Telegram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSnapchat(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.snapchat_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Snapchat have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareMessenger(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.messenger_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Messenger have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSkype(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.skype_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Skype have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Because `network` is written here and read inside `share`, the three steps must stay in
         * this order.
         */
        fun shareWhatsApp(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.whatsapp_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "WhatsApp have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareLine(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.line_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Line have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareViber(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.viber_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Viber have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareTwitter(activity: Activity, path: String) {
            try {
                network = activity.getString(R.string.twitter_url)
                share(activity, path)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Twitter have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Resolves the raw resource's entry name, for example a resource declared as `raw/bell`
         * gives "bell", then passes it to `FileManager.copyFileFromRaw` and shares the returned
         * `File` the same way as the path overload.
         */
        private fun share(activity: Activity, rawId: Int) {
            // `getResourceEntryName` throws `Resources.NotFoundException` for an unknown id; the
            // exception propagates to the calling public method and ends as its toast.
            val name = activity.resources.getResourceEntryName(rawId)

            // On API 24 and later, the returned file must sit under a path the `FileProvider`
            // exposes, or `getUriForFile` below throws.
            val file = FileManager.copyFileFromRaw(activity.applicationContext, name)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".provider",
                    file
                )
                val tempIntent = Intent()
                tempIntent.action = Intent.ACTION_SEND
                tempIntent.setPackage(network)
                // Same read grant as in the path overload, needed for the receiver to open the
                // content URI.
                tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                tempIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                tempIntent.type = "audio/*"
                intent = tempIntent
            } else {
                val tempIntent = Intent()
                tempIntent.action = Intent.ACTION_SEND
                tempIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                tempIntent.setPackage(network)
                tempIntent.type = "audio/*"
                intent = tempIntent
            }
        }

        /**
         * Raw-resource counterpart of `shareInstagram(activity, path)`: Kotlin picks this overload
         * when the second argument is an `Int`, and the flow is set target, build, start, toast on
         * failure.
         */
        fun shareInstagram(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.instagram_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Instagram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * The same raw-resource flow applies here, and in each method below up to
         * `shareTwitter(activity, rawId)`, differing only in package resource and toast text.
         */
        fun shareFacebook(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.facebook_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Facebook have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareTelegram(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.telegram_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Telegram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSnapchat(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.snapchat_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Snapchat have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareMessenger(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.messenger_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Messenger have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSkype(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.skype_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Skype have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Any failure inside `copyFileFromRaw` also lands in this catch, so the user still sees
         * the "not installed" message.
         */
        fun shareWhatsApp(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.whatsapp_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "WhatsApp have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareLine(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.line_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Line have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareViber(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.viber_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Viber have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Last raw-resource variant; the overload without a second argument, which follows, shares
         * a text link rather than a file.
         */
        fun shareTwitter(activity: Activity, rawId: Int) {
            try {
                network = activity.getString(R.string.twitter_url)
                share(activity, rawId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
                Toast.makeText(
                    activity,
                    "Twitter have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Builds a text share whose body is the store-listing address with the app's own package
         * name appended after "id=". It is selected only when no path or raw id is passed, and a
         * `FragmentActivity` is required, so a plain `Activity` cannot reach this family.
         */
        private fun share(activity: FragmentActivity) {
            val tempIntent = Intent()
            tempIntent.action = Intent.ACTION_SEND
            tempIntent.setPackage(network)
            // Only `EXTRA_TEXT` is set, with no stream and no URI grant, since nothing but a
            // string leaves the app.
            tempIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.packageName
            )
            tempIntent.type = "*/*"
            intent = tempIntent
        }

        /**
         * Starts the link intent through `ContextCompat.startActivity` with null options, which
         * here does the same as `activity.startActivity(intent)`. Unlike the file variants, the
         * link-sharing methods show the toast without logging the exception.
         */
        fun shareInstagram(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.instagram_url)
                share(activity)
                ContextCompat.startActivity(activity, intent, null)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Instagram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Link-sharing flow for Facebook; this and the remaining link methods call
         * `activity.startActivity` directly and differ only in package resource and toast text.
         */
        fun shareFacebook(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.facebook_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Facebook have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareTelegram(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.telegram_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Telegram have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSnapchat(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.snapchat_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Snapchat have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareMessenger(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.messenger_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Messenger have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareSkype(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.skype_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Skype have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * If the package is installed but no component in it accepts `ACTION_SEND` with this type,
         * the resulting `ActivityNotFoundException` also yields the "not installed" toast.
         */
        fun shareWhatsApp(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.whatsapp_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "WhatsApp have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareLine(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.line_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Line have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        fun shareViber(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.viber_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Viber have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Last link-sharing method; like the others it overwrites the shared `network` and
         * `intent` fields, so a later share never relies on values left from this one.
         */
        fun shareTwitter(activity: FragmentActivity) {
            try {
                network = activity.getString(R.string.twitter_url)
                share(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Twitter have not been installed!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
