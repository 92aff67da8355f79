package com.valmevan.app.haptics

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.valmevan.app.core.VibrationPattern

/**
 * Plays a [VibrationPattern] through the device motor: an amplitude-controlled waveform where
 * supported, a simple on/off waveform elsewhere, or nothing at all without a vibrator.
 * Vibrations are tagged with alarm/sonification audio attributes.
 */
class HapticPlayer(context: Context) {

    private val vibrator: Vibrator = resolve(context.applicationContext)
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    val hasVibrator: Boolean get() = vibrator.hasVibrator()
    val hasAmplitudeControl: Boolean get() = vibrator.hasAmplitudeControl()

    fun play(p: VibrationPattern) {
        // Without a vibrator, playing is a silent no-op.
        if (!hasVibrator) return
        val timings = p.timings.toLongArray()
        val effect = if (hasAmplitudeControl) {
            // Timings and amplitudes must be the same length, or createWaveform throws. -1 means
            // play once.
            VibrationEffect.createWaveform(timings, p.amplitudes.toIntArray(), -1)
        } else {
            // Amplitudes are ignored here, and segments alternate off/on starting with off. So
            // this matches the amplitude path only when zeros sit at even indices.
            VibrationEffect.createWaveform(timings, -1) // no repeat
        }
        vibrator.vibrate(effect, attrs)
    }

    fun cancel() = vibrator.cancel()

    /**
     * From API 31 (S), the vibrator comes through VibratorManager. Only the older branch uses the
     * deprecated service.
     */
    @Suppress("DEPRECATION")
    private fun resolve(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
}
