package com.we.tv.ui.player

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host-side audio output for tests: takes writes only up to the track's buffer and plays them at
 * the sample rate on the fake clock, so the player's position follows the clock.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var playingSince = -1L

    /** Moves the play head on to now, never past what was written. */
    private fun settle() {
        val now = SystemClock.uptimeMillis()
        if (playingSince >= 0) {
            playedFrames = minOf(writtenFrames, playedFrames + (now - playingSince) * track.sampleRate / 1000)
            playingSince = now
        }
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        settle()
        val frameSize = track.format.frameSizeInBytes
        val free = (track.bufferSizeInFrames - (writtenFrames - playedFrames)).coerceAtLeast(0)
        val frames = minOf(sizeInBytes / frameSize.toLong(), free)
        writtenFrames += frames
        return (frames * frameSize).toInt()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        settle()
        return playedFrames.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        settle()
        playingSince = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        writtenFrames = 0
        playedFrames = 0
    }
}
