/*
 * Live wallpaper service whose engine plays video onto the wallpaper surface through PlayerHelper.
 * The engine keeps the surface holder once the surface is created. It builds the player each time
 * the wallpaper becomes visible and releases it when the wallpaper is hidden. Outside preview, a
 * tap toggles pause when touch pause is enabled. The engine's isPaused flag is passed to create on
 * every show.
 */
package com.galnonia.vidiwallpaper

import android.app.WallpaperManager
import android.os.Bundle
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

import com.galnonia.vidiwallpaper.util.PlayerHelper

class VidiWallpaperService : WallpaperService() {

    inner class WallpaperEngine : WallpaperService.Engine() {

        private var mHolder: SurfaceHolder? = null
        private var isPaused = false
        /**
         * Each engine has its own PlayerHelper, and onCreateEngine builds a new engine on every
         * call.
         */
        private var playerHelper: PlayerHelper = PlayerHelper(applicationContext)

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible)
                // mHolder is still null if visibility changes before onSurfaceCreated, so create
                // receives a nullable holder.
                playerHelper.create(mHolder, isPaused)
            else
                playerHelper.releasePlayer()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            mHolder = holder
        }

        override fun onCommand(action: String?, x: Int, y: Int, z: Int, extras: Bundle?, resultRequested: Boolean): Bundle? {
            // Taps are ignored in preview mode. Every path returns null, so no result bundle is
            // ever sent back.
            if (!isPreview && action != null) {
                when (action) {
                    WallpaperManager.COMMAND_TAP -> {
                        if (playerHelper.isTouchPauseEnabled()) {
                            if (isPaused)
                                playerHelper.resumePlayer()
                            else
                                playerHelper.pausePlayer()
                            // The flag flips only when touch pause is enabled, so it always
                            // matches the last pause or resume call.
                            isPaused = !isPaused
                        }
                    }
                }
            }
            return null
        }
    }

    override fun onCreateEngine(): WallpaperService.Engine {
        return WallpaperEngine()
    }
}
