/*
 * Parameters for an AES-CMAC PRF that carry only a key size in bytes, restricted to 16 or 32.
 * equals and hashCode both depend on that size alone, so two instances with the same size compare
 * equal.
 */
package crypto.prf;

import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

public final class AesCmacPrfParameters extends PrfParameters {
    private final int keySize;

    private AesCmacPrfParameters(int keySize) {
        this.keySize = keySize;
    }

    public static AesCmacPrfParameters create(int keySize) throws InvalidAlgorithmParameterException {
        if (keySize != 16 && keySize != 32) {
            // The message reports bits, not bytes: keySize 24 is rejected as 192.
            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 128-bit and 256-bit are supported", Integer.valueOf(keySize * 8)));
        }
        return new AesCmacPrfParameters(keySize);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AesCmacPrfParameters)) {
            return false;
        }
        return ((AesCmacPrfParameters) obj).getKeySize() == getKeySize();
    }

    public int getKeySize() {
        return this.keySize;
    }

    // These parameters never require an ID.
    @Override
    public boolean hasIdRequirement() {
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the size, consistent with equals comparing sizes only.
        return Objects.hash(AesCmacPrfParameters.class, Integer.valueOf(this.keySize));
    }

    @Override
    public String toString() {
        return "AesCmac PRF Parameters (" + this.keySize + "-byte key)";
    }
}
