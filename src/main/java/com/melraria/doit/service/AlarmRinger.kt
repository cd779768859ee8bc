package com.melraria.doit.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.melraria.doit.R
import com.melraria.doit.alarm.AlarmAudio
import com.melraria.doit.alarm.VolumePolicy
import com.melraria.doit.data.AlarmStoreProvider
import kotlinx.coroutines.delay

/**
 * The sound and vibration of a real ring: `R.raw.alarm` looping on the alarm stream, the stream
 * held at its maximum, and [AlarmAudio]'s vibration waveform.
 */
class AlarmRinger(private val context: Context) {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    private val alarmAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Starts the sound and the vibration; a second call while ringing does nothing. */
    fun start() {
        if (player != null) return
        // No audio focus is requested, so another app's focus request cannot pause the alarm
        // (AlarmAudio.keepPlayingAfterFocusLoss).
        player = MediaPlayer().apply {
            setAudioAttributes(alarmAttributes)
            setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.alarm}"))
            isLooping = AlarmAudio.LOOP
            prepare()
            start()
        }
        vibrator = vibrator().also {
            // Repeats from index 0, so the waveform runs until stop().
            val effect = VibrationEffect.createWaveform(AlarmAudio.VIBRATION_TIMINGS, AlarmAudio.VIBRATION_AMPLITUDES, 0)
            @Suppress("DEPRECATION")
            it.vibrate(effect, alarmAttributes)
        }
    }

    /**
     * Holds the alarm stream at its maximum until cancelled, checking every
     * [AlarmAudio.VOLUME_REFORCE_MS]. The user's volume is saved once, before the first raise;
     * the store keeps an earlier saved value if one is still pending.
     */
    suspend fun holdVolume() {
        var saved = false
        while (true) {
            val current = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            if (VolumePolicy.needsRaise(current, max, sessionActive = player != null)) {
                if (!saved) {
                    AlarmStoreProvider.get(context).rememberVolume(current)
                    saved = true
                }
                setAlarmVolume(VolumePolicy.targetIndex(max))
            }
            delay(AlarmAudio.VOLUME_REFORCE_MS)
        }
    }

    /** Stops the sound and the vibration. */
    fun stop() {
        player?.run {
            stop()
            release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    /** Gives the alarm stream back the [volume] saved before the ring raised it. */
    fun restoreAlarmVolume(volume: Int) {
        setAlarmVolume(volume.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)))
    }

    private fun setAlarmVolume(index: Int) {
        try {
            audio.setStreamVolume(AudioManager.STREAM_ALARM, index, 0)
        } catch (e: SecurityException) {
            // Do Not Disturb can refuse volume changes; the ring goes on at the current volume.
            Log.w(TAG, "alarm volume not changed", e)
        }
    }

    private fun vibrator(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    companion object {
        private const val TAG = "DoIt"
    }
}
