package io.evvitra.support.feature.chat

/**
 * Координатор взаимного исключения плееров голосовых сообщений.
 */
object VoicePlaybackBus {
    private val lock = Any()
    private var currentId: String? = null
    private var pauseFn: (() -> Unit)? = null

    /** Помечает [id] как активный, ставя на паузу предыдущий. */
    fun claim(id: String, pause: () -> Unit) {
        // The previous pause runs after the lock is left, so its callback never holds up other
        // callers. Claiming the id that is already current never pauses itself.
        val toPause: (() -> Unit)?
        synchronized(lock) {
            val previousId = currentId
            toPause = if (previousId != null && previousId != id) pauseFn else null
            currentId = id
            pauseFn = pause
        }
        toPause?.invoke()
    }

    /** Ставит текущий активный плеер на паузу и снимает его регистрацию. */
    fun pauseActive() {
        val pause: (() -> Unit)?
        synchronized(lock) {
            pause = pauseFn
            currentId = null
            pauseFn = null
        }
        pause?.invoke()
    }

    /** Снимает регистрацию, когда [id] больше не активен. */
    fun release(id: String) {
        synchronized(lock) {
            // A late release from a player that was replaced leaves the newer registration in
            // place.
            if (currentId == id) {
                currentId = null
                pauseFn = null
            }
        }
    }
}
