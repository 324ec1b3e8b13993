package crypto.prf;

import java.security.GeneralSecurityException;

/**
 * AES-CMAC PRF key that pairs its parameters with the key bytes.
 */
public final class AesCmacPrfKey extends PrfKey {
    private final u5.c_2 key;
    private final AesCmacPrfParameters parameters;

    /**
     * Private, so every instance has passed the size check in create.
     */
    private AesCmacPrfKey(AesCmacPrfParameters aesCmacPrfParameters, u5.c_2 bytes) {
        this.parameters = aesCmacPrfParameters;
        this.key = bytes;
    }

    /**
     * Throws when bytes.c() differs from getKeySize(). For example, 32-byte parameters with a c()
     * of 16 are rejected.
     */
    public static AesCmacPrfKey create(AesCmacPrfParameters aesCmacPrfParameters, u5.c_2 bytes) throws GeneralSecurityException {
        if (aesCmacPrfParameters.getKeySize() != bytes.c()) {
            throw new GeneralSecurityException("Key size mismatch");
        }
        return new AesCmacPrfKey(aesCmacPrfParameters, bytes);
    }

    public u5.c_2 getKey() {
        return this.key;
    }

    // This key has no ID requirement.
    @Override
    public Integer a() {
        return null;
    }

    // Returns the parameters of this key.
    @Override
    public AesCmacPrfParameters b() {
        return this.parameters;
    }
}
