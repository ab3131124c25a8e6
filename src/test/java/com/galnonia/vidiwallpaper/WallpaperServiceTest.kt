/*
 * Robolectric tests of the VidiWallpaperService engine, which drives an ExoPlayer from stored
 * preferences. startEngine repeats the system's start order: create the engine, create the
 * surface, then show it. The tests then read the player held inside the engine through reflection
 * and check its media item, looping, scaling, volume and play state. Hiding the engine releases
 * the player and showing it creates a new one, so position and tap-pause state have to carry
 * across. ShadowWallpaperEngine supplies isPreview from a static flag, so a test can switch to
 * preview mode partway through.
 */
package com.galnonia.vidiwallpaper

import android.app.WallpaperManager
import android.net.Uri
import android.service.wallpaper.WallpaperService
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** The system's part of an engine that Robolectric lacks: whether it runs as a preview. */
@Implements(WallpaperService.Engine::class)
class ShadowWallpaperEngine {
    /**
     * Answers isPreview from the static flag for every engine instance.
     */
    @Implementation
    fun isPreview() = preview

    companion object {
        var preview = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWallpaperEngine::class])
class WallpaperServiceTest {
    private val prefs get() = PreferencesTool.instance
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: WallpaperService.Engine
    private lateinit var video: Uri

    @Before
    fun setUp() {
        // A 64-byte file under filesDir gives a file URI that really exists. The tests check the
        // media item and player settings, not decoded frames.
        video = Uri.fromFile(File(app.filesDir, "video.mp4").apply { writeBytes(ByteArray(64)) })
        // preview is static, so it is reset before each test.
        ShadowWallpaperEngine.preview = false
    }

    /**
     * Each test is expected to end with its player released by hiding the engine. engine is
     * lateinit, so every test must call startEngine or this throws.
     */
    @After
    fun tearDown() = engine.onVisibilityChanged(false)

    /** The system's start of the wallpaper: the service, its engine, a surface, then shown. */
    private fun startEngine() {
        engine = Robolectric.setupService(VidiWallpaperService::class.java).onCreateEngine()
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
    }

    private fun player(): SimpleExoPlayer? {
        // playerHelper and its exoPlayer field are private and read through reflection. A null
        // exoPlayer means no player is held.
        val helper = engine.javaClass.getDeclaredField("playerHelper").apply { isAccessible = true }.get(engine)
        return helper.javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(helper) as SimpleExoPlayer?
    }

    /**
     * A COMMAND_TAP at 0,0 with no extras, not coming from a resize.
     */
    private fun tap() = engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false)

    @Test
    fun visibleEnginePlaysTheStoredVideoLooping() {
        prefs.put(PreferencesKey.VIDEO_NAME, video.toString())
        prefs.put(PreferencesKey.VIDEO_SOUND, true)
        prefs.put(PreferencesKey.SCALE_MODE, app.getString(R.string.scale_mode_stretched_value))
        startEngine()
        val player = player()!!
        assertEquals(video, player.currentMediaItem!!.playbackProperties!!.uri)
        // Next window index equal to the current one, with a single item, means the player repeats
        // that item.
        assertEquals(player.currentWindowIndex, player.nextWindowIndex)
        // Stretched maps to scale-to-fit-with-cropping, and sound on maps to volume 1.
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.videoScalingMode)
        assertEquals(1f, player.volume)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun defaultScaleFitsAndSoundOffMutes() {
        prefs.put(PreferencesKey.VIDEO_NAME, video.toString())
        prefs.put(PreferencesKey.SCALE_MODE, app.getString(R.string.scale_mode_default_value))
        startEngine()
        // The default scale mode maps to SCALE_TO_FIT, and sound left unset maps to volume 0.
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player()!!.videoScalingMode)
        assertEquals(0f, player()!!.volume)
    }

    @Test
    fun noVideoLeavesThePlayerIdle() {
        startEngine()
        // A player is still created with no video stored, but it holds no item and stays idle.
        assertEquals(Player.STATE_IDLE, player()!!.playbackState)
        assertNull(player()!!.currentMediaItem)
    }

    @Test
    fun hiddenReleasesAndShownAgainStartsWhereItWas() {
        prefs.put(PreferencesKey.VIDEO_NAME, video.toString())
        startEngine()
        // The 5000 ms position must survive the release on hide and be restored in the new player
        // on show.
        player()!!.seekTo(5000)
        engine.onVisibilityChanged(false)
        assertNull(player())
        engine.onVisibilityChanged(true)
        assertEquals(5000, player()!!.currentPosition)
        assertTrue(player()!!.playWhenReady)
    }

    @Test
    fun tapPausesAndResumesAcrossHideAndShow() {
        prefs.put(PreferencesKey.VIDEO_NAME, video.toString())
        prefs.put(PreferencesKey.TOUCH_PAUSE, true)
        startEngine()
        tap()
        // A paused state is remembered across hide and show: the new player starts paused, and the
        // next tap resumes it.
        assertFalse(player()!!.playWhenReady)
        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)
        assertFalse(player()!!.playWhenReady)
        tap()
        assertTrue(player()!!.playWhenReady)
    }

    @Test
    fun tapsChangeNothingInPreviewOrWithoutTouchPause() {
        prefs.put(PreferencesKey.VIDEO_NAME, video.toString())
        startEngine()
        // With touch pause off, a tap leaves playback running. With touch pause on but the engine
        // in preview, taps are ignored as well.
        tap()
        assertTrue(player()!!.playWhenReady)

        prefs.put(PreferencesKey.TOUCH_PAUSE, true)
        ShadowWallpaperEngine.preview = true
        tap()
        assertTrue(player()!!.playWhenReady)
    }
}
