/*
 * Gives feedback after a scan by playing a short synthesized tone and then vibrating, each only
 * when ScanFeedbackSettings allows it. play switches to the IO dispatcher because playTone blocks
 * its thread until the tone ends. Sound runs before vibration, so the vibration starts only after
 * the tone finishes. Each step sits in its own runCatching, so a failure in one is dropped and
 * does not stop the other.
 */
package com.kk.pda.scan

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sin

// 扫码后的「提示音 + 震动」反馈。
class ScanFeedback(private val ctx: Context) {

    /**
     * Uses VibratorManager from API 31 and the older service below that. It yields null when no
     * vibrator is available, and play then skips vibration.
     */
    private fun vibrator(): Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    else @Suppress("DEPRECATION") (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)

    // 扫码后的提示：成功/失败合成一小段提示音，并按设置震动。任何环节失败都静默忽略。
    suspend fun play(success: Boolean, s: ScanFeedbackSettings) = withContext(Dispatchers.IO) {
        if (s.sound != SoundLevel.OFF) runCatching {
            val freq = if (success) 1200.0 else 400.0
            val ms = if (success) 80 else 120
            // HIGH uses half of full scale, and every other non-OFF level uses 0.28.
            val vol = if (s.sound == SoundLevel.HIGH) 0.5f else 0.28f
            playTone(freq, ms, vol)
        }
        if (s.vibrate) runCatching {
            vibrator()?.let { v ->
                val pattern = if (success) longArrayOf(0, 35) else longArrayOf(0, 60, 40, 60)
                // Each amplitude pairs with the pattern entry at the same index. The leading 0 ms
                // delay gets amplitude 0, and the failure pattern gives two 60 ms pulses with a 40
                // ms gap between them.
                val amps = if (success) intArrayOf(0, 180) else intArrayOf(0, 200, 0, 200)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createWaveform(pattern, amps, -1))
                else @Suppress("DEPRECATION") v.vibrate(pattern, -1)
            }
        }
    }

    // 用 AudioTrack 合成一段正弦音（含淡入淡出），阻塞至播完。
    private fun playTone(freq: Double, ms: Int, vol: Float) {
        val sr = 22050
        // For example, 80 ms gives 22050*80/1000 = 1764 samples, and 120 ms gives 2646.
        val n = sr * ms / 1000
        val buf = ShortArray(n)
        val amp = (32767 * vol).toInt()
        val fade = 80
        for (i in 0 until n) {
            // A linear ramp over 80 samples at each end keeps the tone from starting or stopping
            // with an audible click.
            val env = when {
                i < fade -> i / fade.toDouble()
                i > n - fade -> (n - i) / fade.toDouble()
                else -> 1.0
            }
            buf[i] = (amp * env * sin(2.0 * Math.PI * freq * (i / sr.toDouble()))).toInt().toShort()
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val fmt = AudioFormat.Builder()
            .setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        // The buffer size is n*2 bytes because each mono 16-bit sample takes two bytes. In static
        // mode all the data is written before play.
        val track = AudioTrack(attrs, fmt, n * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        // play returns at once, so the sleep holds the thread for the tone plus 30 ms. The finally
        // block frees the track even if write fails.
        try { track.write(buf, 0, n); track.play(); Thread.sleep(ms.toLong() + 30) }
        finally { track.stop(); track.release() }
    }
}
