/*
 * Empty abstract Tink Key base that AesCmacPrfKey extends.
 */
package crypto.prf;

import com.google.crypto.tink.Key;

public abstract class PrfKey extends Key {
}
