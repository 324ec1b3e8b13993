/*
 * Key operations that return a0_2 results: create a key, fetch the public key, sign bytes, and
 * check a signature against data.
 */
package ads.internal;

import ads_mobile_sdk.SigningKey;

import com.google.common.util.concurrent.a0_2;

public interface SignatureService {
  a0_2 generateKey();

  a0_2 getPublicKey();

  a0_2 sign(SigningKey signingKey, byte[] data);

  a0_2 verify(SigningKey signingKey, byte[] data, byte[] signature);
}
