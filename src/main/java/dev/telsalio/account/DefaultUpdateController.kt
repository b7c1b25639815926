package dev.telsalio.account

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The state machine behind update checks. Coroutines and the clock are injected and results
 * come as [ApiResult]. [checkIfDue] respects the 6 h throttle; [checkNow] bypasses it.
 * Each check loads the memory lazily from the store, asks the API, and publishes a new [state].
 */
class DefaultUpdateController(
    private val api: UpdateApi,
    private val store: UpdateStore,
    private val installedVersionCode: Int,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: () -> Long,
    private val log: (String) -> Unit = {},
) : UpdateController {

    // Volatile because a check coroutine writes it while checkIfDue reads it from the caller's
    // thread.
    @Volatile
    private var lastAnsweredAtMillis: Long? = null

    private var memory: UpdateMemory? = null

    private val mutableState = MutableStateFlow(UpdateUiState())
    override val state: StateFlow<UpdateUiState> = mutableState

    private val isChecking = AtomicBoolean(false)

    // Guards [memory]: loading the memory, checks and changes of the marks all go through it.
    private val lock = Any()

    // Saving is serialized separately, so that quick changes in a row are written in order and
    // the later one is not lost. This lock is always taken outside [lock] (consistent order, no deadlock).
    private val saveLock = Any()

    override fun checkIfDue() {
        val last = lastAnsweredAtMillis
        // 21_600_000 ms is the 6 h throttle (6 × 60 × 60 × 1000). With no answer yet, every call
        // starts a check.
        if (last != null && clock() - last < UPDATE_CHECK_INTERVAL_MILLIS) return // answered recently
        startCheck()
    }

    override fun checkNow() {
        startCheck()
    }

    override fun dismissBanner() {
        val banner = mutableState.value.status as? UpdateStatus.Available ?: return
        // max keeps the dismissed mark from going back: with 12 dismissed and a banner for 10, it
        // stays 12.
        change { it.copy(dismissedVersionCode = max(it.dismissedVersionCode, banner.info.versionCode)) }
    }

    override fun onNotificationPosted(versionCode: Int) {
        change { it.copy(notifiedVersionCode = max(it.notifiedVersionCode, versionCode)) }
    }

    override fun onNotificationPermissionAsked() {
        change { it.copy(wasNotificationPermissionAsked = true) }
    }

    override fun requestDetails() {
        mutableState.update { it.copy(isDetailsRequested = true) }
    }

    // Clearing the flag consumes the one-shot request made by requestDetails.
    override fun onDetailsOpened() {
        mutableState.update { it.copy(isDetailsRequested = false) }
    }

    private fun startCheck() {
        // Only one check runs at a time.
        if (!isChecking.compareAndSet(false, true)) return
        scope.launch {
            try {
                runCheck()
            } finally {
                // Reset in finally so a failed or cancelled check does not block every later
                // check.
                isChecking.set(false)
            }
        }
    }

    private suspend fun runCheck() {
        // The memory is loaded from the store once; a memory already set is not overwritten.
        val haveMemory = synchronized(lock) { memory != null }
        if (!haveMemory) {
            // The store is read outside the lock, so blocking I/O never holds it.
            val loaded = withContext(ioDispatcher) { store.load() }
            synchronized(lock) {
                if (memory == null) memory = loaded
            }
        }
        when (val result = api.latestRelease()) {
            is ApiResult.Success -> {
                // Only an answer from the API refreshes the throttle.
                lastAnsweredAtMillis = clock()
                val info = result.value
                publish(
                    if (info != null && info.versionCode > installedVersionCode) UpdateStatus.Available(info) else UpdateStatus.UpToDate,
                )
            }
            // The backend answered but gave no usable version: the status is unknown. It still
            // counts as an answer for the throttle.
            is ApiResult.Rejected -> {
                lastAnsweredAtMillis = clock()
                publish(UpdateStatus.Unknown)
            }
            // No answer at all: the status does not change and the throttle timestamp is not refreshed.
            ApiResult.Unreachable -> publish(null)
        }
    }

    private fun change(transform: (UpdateMemory) -> UpdateMemory) {
        val snapshot = synchronized(lock) {
            val updated = transform(memory ?: run {
                log("The update notice change was ignored: memory is not loaded yet")
                // This returns from change itself, so nothing is published or saved before the
                // memory is loaded.
                return
            })
            // Written under the same lock as the read, so a concurrent change is not lost.
            memory = updated
            updated
        }
        // The status is republished unchanged so the banner fields are recomputed from the new
        // marks.
        publish(null)
        scope.launch(ioDispatcher) {
            // Saves are serialized; the latest memory is taken inside [saveLock], so a later save
            // never writes an older snapshot.
            val persisted = synchronized(saveLock) {
                store.save(synchronized(lock) { memory ?: snapshot })
            }
            if (!persisted) log("The update notice memory could not be saved")
        }
    }

    private fun publish(status: UpdateStatus?) {
        // Before the memory is loaded, the banner fields are computed against a default
        // UpdateMemory.
        val memory = synchronized(lock) { memory } ?: UpdateMemory()
        mutableState.update {
            // A null status keeps the one read inside the update, so a check's fresh result is
            // never overwritten with an older one.
            val current = status ?: it.status
            val version = (current as? UpdateStatus.Available)?.info?.versionCode
            it.copy(
                status = current,
                isBannerVisible = version != null && version > memory.dismissedVersionCode,
                notificationVersionCode = version?.takeIf { v -> v > memory.notifiedVersionCode },
                wasNotificationPermissionAsked = memory.wasNotificationPermissionAsked,
            )
        }
    }
}
