package crypto.prf;

import f5.g_2;

/**
 * Common supertype for PRF keys such as AesCmacPrfKey.
 */
public abstract class PrfKey extends g_2 {
}
