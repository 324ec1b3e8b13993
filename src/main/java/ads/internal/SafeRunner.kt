package ads.internal

import ads_mobile_sdk.ErrorLoggingRunner
import kotlin.coroutines.cancellation.CancellationException

internal interface SafeRunner {
    /**
     * Runs a block of code [block] and returns its result. If an exception is thrown by the
     * block, it is caught, logged with [label], and `null` is returned.
     *
     * @param T The return type of the operation.
     * @param label A string label for logging purposes.
     * @param block The code block to be executed.
     * @return The result of the block, or `null` if an exception occurs.
     */
    fun <T> invokeSafelyOrNull(
        label: String,
        block: () -> T
    ): T? =
        try {
            // Only Exception is caught, so Errors still propagate. A block that returns null
            // cannot be told apart from a failure.
            block()
        } catch (e: Exception) {
            (this as ErrorLoggingRunner).logError(label, e)
            null
        }

    /**
     * Suspend variant of [invokeSafelyOrNull].
     *
     * Every exception thrown by [block], except cancellation, is
     * caught and logged.
     */
    suspend fun <T> invokeSafelyOrNull(
        label: String,
        block: suspend () -> T
    ): T? = try {
        // As in the blocking variant, Errors are not caught, and a null result looks the same as a
        // failure.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        (this as ErrorLoggingRunner).logError(label, e)
        null
    }
}
