/*
 * Plays the video whose path is saved in preferences on a wallpaper SurfaceHolder, looping it
 * without end. It uses either a MediaPlayer or an ExoPlayer, picked by the fixed PLAYER field, and
 * every public method branches on that field. Callers go through create, then pausePlayer or
 * resumePlayer, then releasePlayer. Release saves the playback position so that the next create
 * starts from the same spot. Sound and scaling come from preferences, read when create runs.
 */
package com.galnonia.vidiwallpaper.util

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.galnonia.vidiwallpaper.R
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool

class PlayerHelper(context: Context) {

    /**
     * Fixed to EXO_PLAYER, so the MediaPlayer branches below run only if this value is changed.
     */
    private val PLAYER: PlayerType = PlayerType.EXO_PLAYER

    private val mContext : Context = context

    private var mediaPlayer : MediaPlayer? = null
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Position in milliseconds, saved by releasePlayer for the MediaPlayer path; it outlives the
     * player so createMediaPlayer can seek back to it.
     */
    private var currentPosition : Int = 0
    /**
     * The ExoPlayer counterpart of currentPosition, read by createExoPlayer before it prepares the
     * source.
     */
    private var playerPosition: Long = 0

    fun create(holder: SurfaceHolder?, isPaused: Boolean) {
        when(PLAYER) {
            PlayerType.MEDIA_PLAYER -> createMediaPlayer(holder, isPaused)
            PlayerType.EXO_PLAYER -> createExoPlayer(holder, isPaused)
        }
    }

    private fun createMediaPlayer(holder : SurfaceHolder?, isPaused: Boolean) {
        // Does nothing if a player already exists, no video is chosen, or there is no surface, so
        // a repeated create does not build a second player.
        if(mediaPlayer == null && getVideoPath() != "" && holder != null) {
            mediaPlayer = MediaPlayer.create(mContext, Uri.parse(getVideoPath()), holder)
            mediaPlayer?.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            // Settings are applied only once the player is prepared; mediaPlayer is already
            // assigned by then, so setAudioEnabled reaches this player.
            mediaPlayer?.setOnPreparedListener { player ->
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                player.seekTo(currentPosition)
                player.isLooping = true
                setAudioEnabled(isSoundOn())

                if(isPaused) player.pause() else player.start()
            }
        }
    }

    private fun createExoPlayer(holder: SurfaceHolder?, isPaused: Boolean) {
        // The player is built and given the surface only once; while it lives, a new holder passed
        // to create is never attached.
        if(exoPlayer == null) {
            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

            exoPlayer = SimpleExoPlayer.Builder(mContext).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()

            holder?.let { exoPlayer?.setVideoSurfaceHolder(holder) }
        }

        // Runs on every create with a saved path, so an existing player gets its source prepared
        // again.
        if(getVideoPath() != "") {
            val defaultBandwidthMeter = DefaultBandwidthMeter()
            val dataSourceFactory = DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, mContext.getString(R.string.app_name)), defaultBandwidthMeter)

            val extractorsFactory = DefaultExtractorsFactory()

            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(getVideoPath()))
            val loopingSource = LoopingMediaSource(videoSource)

            // Seeks to the position saved at the last release, 0 on first use; prepare below is
            // told not to reset the position, so it keeps this seek.
            exoPlayer?.seekTo(playerPosition)
            exoPlayer?.videoScalingMode = getSelectedScaleMode()
            exoPlayer?.prepare(loopingSource, false, false)
            setAudioEnabled(isSoundOn())
            // Playback starts by itself once enough is buffered, unless the caller asked for a
            // paused start.
            exoPlayer?.playWhenReady = !isPaused
        }
    }

    /**
     * An empty or unknown preference value falls back to scale-to-fit, just like the default
     * value; only the stretched value gives cropping.
     */
    private fun getSelectedScaleMode(): Int {
        val scaleMode = PreferencesTool.instance.get(PreferencesKey.SCALE_MODE, "")

        return if(scaleMode == mContext.getString(R.string.scale_mode_default_value)) {
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        } else if(scaleMode == mContext.getString(R.string.scale_mode_stretched_value)) {
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        } else {
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }
    }

    fun pausePlayer() {
        when(PLAYER) {
            PlayerType.MEDIA_PLAYER -> mediaPlayer?.pause()
            PlayerType.EXO_PLAYER -> exoPlayer?.playWhenReady = false
        }
    }

    fun resumePlayer() {
        when(PLAYER) {
            PlayerType.MEDIA_PLAYER -> mediaPlayer?.start()
            PlayerType.EXO_PLAYER -> exoPlayer?.playWhenReady = true
        }
    }

    /**
     * Saves the position before release and then nulls the field, so the next create builds a new
     * player that resumes there; a second call does nothing.
     */
    fun releasePlayer() {
        when(PLAYER) {
            PlayerType.MEDIA_PLAYER -> {
                if (mediaPlayer != null) {
                    currentPosition = mediaPlayer!!.currentPosition

                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            }

            PlayerType.EXO_PLAYER -> {
                if(exoPlayer != null) {
                    playerPosition = exoPlayer!!.currentPosition

                    exoPlayer!!.release()
                    exoPlayer = null
                }
            }
        }
    }

    /**
     * Volume is only full or zero, and it is set only on a player that exists, so a call before
     * create has no lasting effect.
     */
    fun setAudioEnabled(enable: Boolean) {
        if(enable) {
            setVolume(1.0f)
        } else {
            setVolume(0.0f)
        }
    }

    private fun setVolume(volume: Float) {
        when(PLAYER) {
            PlayerType.MEDIA_PLAYER -> mediaPlayer?.setVolume(volume, volume)
            PlayerType.EXO_PLAYER ->  exoPlayer?.volume = volume
        }
    }

    fun isTouchPauseEnabled(): Boolean {
        // Falls back to false when the preference has never been set.
        return PreferencesTool.instance.get(PreferencesKey.TOUCH_PAUSE, false)
    }

    fun isSoundOn(): Boolean {
        return PreferencesTool.instance.get(PreferencesKey.VIDEO_SOUND, false)
    }

    private fun getVideoPath() : String {
        // An empty string means no video has been chosen, which both create paths check for.
        return PreferencesTool.instance.get(PreferencesKey.VIDEO_NAME, "")
    }

    enum class PlayerType {
        MEDIA_PLAYER, EXO_PLAYER
    }
}
