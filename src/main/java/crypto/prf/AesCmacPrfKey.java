package crypto.prf;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.util.SecretBytes;

import java.security.GeneralSecurityException;

/**
 * AES-CMAC PRF key that pairs its parameters with the key bytes.
 */
public final class AesCmacPrfKey extends PrfKey {
    private final SecretBytes key;
    private final AesCmacPrfParameters parameters;

    /**
     * Private, so every instance has passed the size check in create.
     */
    private AesCmacPrfKey(AesCmacPrfParameters aesCmacPrfParameters, SecretBytes bytes) {
        this.parameters = aesCmacPrfParameters;
        this.key = bytes;
    }

    /**
     * Throws when bytes.size() differs from getKeySize(). For example, 32-byte parameters with a size()
     * of 16 are rejected.
     */
    public static AesCmacPrfKey create(AesCmacPrfParameters aesCmacPrfParameters, SecretBytes bytes) throws GeneralSecurityException {
        if (aesCmacPrfParameters.getKeySize() != bytes.size()) {
            throw new GeneralSecurityException("Key size mismatch");
        }
        return new AesCmacPrfKey(aesCmacPrfParameters, bytes);
    }

    public SecretBytes getKey() {
        return this.key;
    }

    // This key has no ID requirement.
    @Override
    public Integer getIdRequirementOrNull() {
        return null;
    }

    // Returns the parameters of this key.
    @Override
    public AesCmacPrfParameters getParameters() {
        return this.parameters;
    }

    // Same parameters and same key bytes.
    @Override
    public boolean equalsKey(Key other) {
        if (!(other instanceof AesCmacPrfKey)) {
            return false;
        }
        AesCmacPrfKey that = (AesCmacPrfKey) other;
        return that.parameters.equals(parameters) && that.key.equalsSecretBytes(key);
    }
}
