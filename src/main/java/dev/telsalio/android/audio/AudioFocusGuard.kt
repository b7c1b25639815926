package dev.telsalio.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import dev.telsalio.session.AudioFocus

/**
 * Android's audio focus: asks for transient focus that lets other audio duck,
 * and reports a loss of focus through the callback given to [acquire].
 *
 * When focus is refused, [acquire] returns false and nothing is held.
 */
class AudioFocusGuard(context: Context) : AudioFocus {

    // The application context, because focus outlives any one activity and
    // the guard is handed to screens that come and go by design.
    private val audioManager: AudioManager? = context.applicationContext
        .getSystemService(AudioManager::class.java)

    private val lock = Any()
    private var request: AudioFocusRequest? = null

    override fun acquire(onLost: () -> Unit): Boolean {
        // Without an AudioManager, focus is reported as refused and nothing is held.
        val manager = audioManager ?: return false
        // Re-acquiring without dropping the previous request first is how two
        // requests end up alive and one of them never released.
        release()

        // A loss that only asks to duck falls to the else branch and is ignored.
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            when (change) {
                // A permanent or transient loss stops the caller; a loss that
                // only asks to duck does not.
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                -> onLost()
                else -> {}
            }
        }
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener(listener)
            .build()
        val granted =
            manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // Only a granted request is stored, so release never abandons one the system refused.
        if (granted) synchronized(lock) { request = focusRequest }
        return granted
    }

    override fun release() {
        val manager = audioManager ?: return
        // The request is taken and cleared under the lock, so overlapping release calls abandon it
        // at most once.
        val held = synchronized(lock) {
            request.also { request = null }
        } ?: return
        manager.abandonAudioFocusRequest(held)
    }
}
