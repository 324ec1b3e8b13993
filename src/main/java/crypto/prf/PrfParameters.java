/*
 * Empty abstract Tink Parameters base that AesCmacPrfParameters extends.
 */
package crypto.prf;

import com.google.crypto.tink.Parameters;

public abstract class PrfParameters extends Parameters {
}
