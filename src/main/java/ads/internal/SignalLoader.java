/*
 * Declares token and signal requests, each taking a timeoutMs and a wa.e_2 callback.
 */
package ads.internal;

public interface SignalLoader {
    Object requestToken(long timeoutMs, wa.e_2 callback);

    Object requestSignals(long timeoutMs, wa.e_2 callback);
}
