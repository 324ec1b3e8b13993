/*
 * Loads an ad inside a signal tracing span. Implementers supply loadAd, while requestAd stores
 * signal info on the trace context, runs loadAd, passes successful results to AdResultHandler and
 * returns the result. Failures are recorded on the span and rethrown as ad-load exceptions.
 */
package ads.internal

import ads_mobile_sdk.AdConfig
import ads_mobile_sdk.AdLoadCancelledException
import ads_mobile_sdk.AdLoadException
import ads_mobile_sdk.AdLoadFailure
import ads_mobile_sdk.AdLoadSuccess
import ads_mobile_sdk.AdLoadTimeoutException
import ads_mobile_sdk.AdResultHandler
import ads_mobile_sdk.CuiName
import ads_mobile_sdk.SignalInfo
import ads_mobile_sdk.Tracing

import android.content.pm.PackageManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

internal interface AdRequester {
    val adConfig: AdConfig

    @Throws(AdLoadException::class, PackageManager.NameNotFoundException::class)
    suspend fun loadAd(): AdLoadResult

    suspend fun requestAd(): AdLoadResult =
        Tracing.startSpan(CuiName.CUI_NAME_SIGNAL, emptyList(), true).use { trace ->
            try {
                Tracing.get().context().signalInfo = SignalInfo(adConfig, null, 6)

                val result = loadAd()
                // Only successes reach the handler; any other result is returned untouched.
                if (result is AdLoadSuccess) {
                    AdResultHandler.handle(result, false)
                }
                result
            } catch (e: Throwable) {
                trace.recordThrowable(e)

                // A ThrowableSource is rethrown unchanged, after being recorded but without the
                // span being marked failed.
                when (e) {
                    is ThrowableSource -> throw e
                }

                trace.markFailed(e)

                // Timeout must be tested before cancellation because TimeoutCancellationException
                // is a CancellationException subclass; otherwise timeouts would surface as
                // AdLoadCancelledException.
                when (e) {
                    is TimeoutCancellationException -> throw AdLoadTimeoutException(e)
                    is CancellationException -> throw AdLoadCancelledException(e)
                    is AdLoadFailure -> throw e
                    else -> throw AdLoadException(e)
                }
            }
        }
}
