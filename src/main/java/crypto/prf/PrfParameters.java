package crypto.prf;

import f5.r_2;

/**
 * Common supertype for PRF parameters such as AesCmacPrfParameters.
 */
public abstract class PrfParameters extends r_2 {
}
