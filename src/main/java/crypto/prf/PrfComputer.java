/*
 * Turns input bytes and a requested output length into bytes; failures surface as
 * GeneralSecurityException.
 */
package crypto.prf;

import java.security.GeneralSecurityException;

public interface PrfComputer {
    byte[] compute(byte[] input, int outputLength) throws GeneralSecurityException;
}
