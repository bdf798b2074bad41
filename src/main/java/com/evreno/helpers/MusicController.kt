/*
 * Plays ringtones through one MediaPlayer field that is released and replaced for each new source,
 * so every getter and seek acts on whichever player was made last. Tracks come either from a file
 * path or from a raw resource, chosen by fromPath. playRecycler and playEditWithStart start
 * playback and install completion handlers that notify the listener, restore the play icon and
 * clear isPlayed. getAudioSessionFirst, and getDuration for raw resources, create an unstarted
 * player that becomes the current one. stop ends and releases whatever is current.
 */
package com.evreno.helpers

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.evreno.R
import com.evreno.models.Ringtone

class MusicController(
    private val context: Context,
    private val listener: MusicListener
) {
    /**
     * Ringtone started by playRecycler; it is compared with !=, so a repeat call for the same
     * ringtone while it is set does nothing.
     */
    private var lastPlayed: Ringtone? = null

    private var player = MediaPlayer()

    /**
     * Callback told when a track has played to its end.
     */
    interface MusicListener {
        fun onStop()
    }

    fun playRecycler(ringtone: Ringtone, imageView: ImageView) {
        if (lastPlayed != ringtone) {
            stop()
            if (ringtone.fromPath) {
                Log.e("exceptionnew", "Uri.pares: ${Uri.parse(ringtone.pathSong)}")
                // MediaPlayer.create returns an already prepared player, so start can follow
                // without a prepare call.
                player = MediaPlayer.create(context, Uri.parse(ringtone.pathSong))
                lastPlayed = ringtone
                player.setVolume(1.0f, 1.0f)
                player.isLooping = false
                player.start()
                // The player is released here and an idle one takes its place, so later calls
                // such as isPlaying or getAudioSession still answer.
                player.setOnCompletionListener {
                    listener.onStop()
                    imageView.setImageResource(R.drawable.play_btn)
                    player.reset()
                    player.release()
                    player = MediaPlayer()
                    ringtone.isPlayed = false
                    lastPlayed = null
                }
            } else {
                // Unlike the path branch, volume and looping are left at the player's defaults.
                player = MediaPlayer.create(context, ringtone.rawSong)
                lastPlayed = ringtone
                player.start()
                player.setOnCompletionListener {
                    listener.onStop()
                    imageView.setImageResource(R.drawable.play_btn)
                    player.reset()
                    player.release()
                    player = MediaPlayer()
                    ringtone.isPlayed = false
                    lastPlayed = null
                }
            }
        }
    }

    fun playEditWithStart(imageView: ImageView, ringtone: Ringtone, start: Int) {
        try {
            if (player.isPlaying) {
                player.stop()
                player.reset()
                player.release()
            }
            // A paused or unstarted player is released too before it is replaced.
            player.release()
        } catch (e: Exception) {
            Log.e("exceptionnew", e.toString())
        }
        if (ringtone.fromPath) {
            player = MediaPlayer.create(context, Uri.parse(ringtone.pathSong))
            // start is an offset in milliseconds, applied before playback begins.
            player.seekTo(start)
            player.setVolume(1.0f, 1.0f)
            player.isLooping = false
            player.start()
            // Unlike playRecycler, this handler leaves lastPlayed as it is and restores the
            // edit-screen play icon.
            player.setOnCompletionListener {
                listener.onStop()
                imageView.setImageResource(R.drawable.play_edit_btn)
                player.reset()
                player.release()
                player = MediaPlayer()
                ringtone.isPlayed = false
            }
        } else {
            player = MediaPlayer.create(context, ringtone.rawSong)
            player.seekTo(start)
            player.start()
            player.setOnCompletionListener {
                listener.onStop()
                imageView.setImageResource(R.drawable.play_edit_btn)
                player.reset()
                player.release()
                player = MediaPlayer()
                ringtone.isPlayed = false
            }
        }
    }

    fun getAudioSessionFirst(ringtone: Ringtone): Int {

        // The new player is prepared but not started; its session id is returned here and can also
        // be read later through getAudioSession.
        player.release()
        player = if (ringtone.fromPath) {
            MediaPlayer.create(context, Uri.parse(ringtone.pathSong))
        } else {
            MediaPlayer.create(context, ringtone.rawSong)
        }
        return player.audioSessionId
    }

    fun getAudioSession(): Int {
        return player.audioSessionId
    }

    fun stop() {
        // Cleared even when nothing is playing, so the next playRecycler call always starts a new
        // player. A player that is not playing is released as well.
        lastPlayed = null
        try {
            if (player.isPlaying) {
                player.stop()
                player.reset()
                player.release()
            }
            player.release()
        } catch (e: Exception) {
            Log.e("exceptionnew", e.toString())
        }
    }

    fun forward() {

        try {
            // From 4500 ms this seeks to 5500; any exception, such as one from a released player,
            // is logged and swallowed.
            player.seekTo(player.currentPosition + 1000)
        } catch (e: Exception) {
            Log.e("exceptionnew", e.toString())
        }
    }

    fun backward() {

        try {
            // Moves back 1000 ms; as in forward, errors are only logged.
            player.seekTo(player.currentPosition - 1000)
        } catch (e: Exception) {
            Log.e("exceptionnew", e.toString())
        }
    }

    /**
     * Not wrapped in a try, so errors from the current player reach the caller.
     */
    fun seekTo(value: Int) {
        player.seekTo(value)
    }

    fun getDuration(ringtone: Ringtone): Int {

        return if (ringtone.fromPath)
            // Path files are read through metadata; raw resources create a player that becomes the
            // current one, in place of the released previous one.
            getDurationMMR(ringtone)
        else {
            player.release()
            player = MediaPlayer.create(context, ringtone.rawSong)
            player.duration
        }
    }

    fun isPlaying(): Boolean {
        return player.isPlaying
    }

    fun getCurrent(): Int {
        return player.currentPosition
    }

    /**
     * The duration metadata is a count of milliseconds held as a string and parsed with toInt; the
     * retriever is released before returning.
     */
    private fun getDurationMMR(ringtone: Ringtone): Int {

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(ringtone.pathSong)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        return duration.toInt()
    }
}
