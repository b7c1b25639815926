/*
 * Speaks a fixed status phrase for each Announcement through Android's TextToSpeech, in Russian
 * when the language is "ru" and in English otherwise. speak first stops any current Utterance,
 * then records the new one as active under the shared lock and starts it; stop clears active and
 * cancels what it held. Each Utterance creates its own engine, waits until both the engine object
 * and its init status are known, speaks once, and shuts that engine down when the phrase ends,
 * fails or is cancelled. onDone runs at most once per utterance.
 */
package dev.telsalio.android.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dev.telsalio.core.Announcement
import dev.telsalio.speech.SpokenFallback
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Speaks announcements with the phone's own text-to-speech voice. The caller names the language,
 * and a language the phone has no voice for is logged and skipped.
 */
class TextToSpeechFallback(
    private val context: Context,
    private val log: (String) -> Unit,
) : SpokenFallback {

    /**
     * The utterance this fallback currently owns; stop sets it back to null.
     */
    private var active: Utterance? = null

    /**
     * Everything the fallback touches is read and written under [lock]: [active] and the state of
     * the current [Utterance].
     */
    private val lock = Any()

    override fun speak(announcement: Announcement, language: String, onDone: () -> Unit) {
        // Cancelling first interrupts and shuts down the previous utterance's engine before a new
        // one is created.
        stop()
        val utterance = Utterance(phrase(announcement, language), language, onDone)
        synchronized(lock) {
            active = utterance
        }
        // Started only after it is stored as active, so a stop arriving during start finds and
        // cancels it.
        utterance.start()
    }

    override fun stop() {
        val previous: Utterance?
        synchronized(lock) {
            previous = active
            active = null
        }
        // Called outside the lock because cancel takes the lock itself and then calls into the
        // engine.
        previous?.cancel()
    }

    private fun phrase(announcement: Announcement, language: String): String {
        // Any other tag, for example "de", gets the English phrase, while setLanguage is still
        // asked for "de".
        val ru = language == RUSSIAN
        // Used as an expression without else, so every Announcement needs its own branch here.
        return when (announcement) {
            Announcement.RateLimited -> if (ru)
                "Озвучка не успевает, часть реплик пропущена."
            else "Dubbing cannot keep up, some lines are skipped."

            Announcement.DailyLimit -> if (ru)
                "Дневной лимит озвучки исчерпан. Озвучка вернётся завтра."
            else "The daily dubbing limit is used up. Dubbing returns tomorrow."

            Announcement.MonthlyLimit -> if (ru)
                "Месячный лимит тарифа исчерпан. Озвучка остановлена."
            else "Your plan's monthly limit is used up. Dubbing has stopped."

            Announcement.NoSubscription -> if (ru)
                "Подписка не активна. Озвучка остановлена."
            else "No active subscription. Dubbing has stopped."

            Announcement.TrialOver -> if (ru)
                "Пробный период закончился. Озвучка остановлена."
            else "The free trial is over. Dubbing has stopped."

            Announcement.ServerUnreachable -> if (ru)
                "Нет связи с сервером озвучки."
            else "No connection to the dubbing server."

            Announcement.ServiceUnavailable -> if (ru)
                "Сервис озвучки сейчас недоступен."
            else "The dubbing service is unavailable right now."

            Announcement.SignedOut -> if (ru)
                "Нужно войти в аккаунт. Озвучка остановлена."
            else "Please sign in. Dubbing has stopped."
        }
    }

    /**
     * One spoken phrase. The engine initialises asynchronously, so [advance] only speaks once the
     * engine has been stored and its init status has arrived; whichever arrives last does the
     * speaking. If [cancel] came first, [advance] finishes without speaking.
     */
    private inner class Utterance(
        private val text: String,
        private val language: String,
        private val onDone: () -> Unit,
    ) {
        /**
         * isDone keeps onDone to one call; isShutDown keeps engine.shutdown to one call.
         */
        private val isDone = AtomicBoolean(false)
        private val isShutDown = AtomicBoolean(false)

        // Every field below is read and written under [lock].
        private var voice: TextToSpeech? = null
        private var status: Int? = null
        /**
         * Set by the single advance call that gets past all checks; until then cancel and shutDown
         * leave the engine alone.
         */
        private var isBegun = false
        private var isCancelled = false

        fun start() {
            // The init callback can run before the constructor returns, so status and voice may
            // arrive in either order; each arrival calls advance, and only the second gets past
            // the null checks.
            val engine = TextToSpeech(context.applicationContext) { result ->
                synchronized(lock) { status = result }
                advance()
            }
            synchronized(lock) { voice = engine }
            advance()
        }

        fun cancel() {
            val engine = synchronized(lock) {
                isCancelled = true
                // Before speaking has begun, the engine is not touched here; advance later sees
                // isCancelled and its finish shuts the engine down.
                if (isBegun) voice else null
            }
            // The voice can still be mid-phrase; interrupt it.
            engine?.stop()
            shutDown()
        }

        private fun advance() {
            val ready: Triple<TextToSpeech, Int, Boolean>
            synchronized(lock) {
                // These returns leave advance itself, because synchronized is an inline function.
                val engine = voice ?: return
                val engineStatus = status ?: return
                if (isBegun) return
                isBegun = true
                // The state is copied out so that the engine calls below, and the callbacks they
                // trigger, run outside the lock.
                ready = Triple(engine, engineStatus, isCancelled)
            }
            val (engine, engineStatus, cancelled) = ready

            if (cancelled) {
                finish()
                return
            }

            // A failed init still ends through finish, so the caller's onDone runs.
            if (engineStatus != TextToSpeech.SUCCESS) {
                log("The phone voice could not start (status $engineStatus)")
                finish()
                return
            }

            // Only these two results skip the phrase; any other result goes on to speak.
            when (engine.setLanguage(Locale.forLanguageTag(language))) {
                TextToSpeech.LANG_MISSING_DATA,
                TextToSpeech.LANG_NOT_SUPPORTED,
                -> {
                    log("The phone voice has no language $language")
                    finish()
                    return
                }
            }

            // Set before speak, so that every way the phrase can end reaches finish.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) = finish()
                override fun onError(utteranceId: String?) = finish()
                override fun onError(utteranceId: String?, errorCode: Int) = finish()
                override fun onStop(utteranceId: String?, interrupted: Boolean) = finish()
            })

            // QUEUE_FLUSH drops anything else queued on this engine; a non-success result never
            // triggers the listener, so finish is called directly.
            val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
            if (result != TextToSpeech.SUCCESS) {
                finish()
            }
        }

        fun finish() {
            shutDown()
            // Several listener callbacks may end the same phrase, such as onStop followed by
            // onError; the compare-and-set lets only the first one call onDone.
            if (isDone.compareAndSet(false, true)) onDone()
        }

        private fun shutDown() {
            val engine = synchronized(lock) { if (isBegun) voice else null } ?: return
            // Shut the engine down exactly once, whichever of finish/cancel gets here first.
            if (isShutDown.compareAndSet(false, true)) engine.shutdown()
        }
    }

    private companion object {
        /**
         * One fixed id is enough because each engine speaks only one phrase.
         */
        const val UTTERANCE_ID = "announcement"
        const val RUSSIAN = "ru"
    }
}
