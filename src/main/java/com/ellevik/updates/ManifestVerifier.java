/*
 * Checks an Ed25519 signature over a base64-encoded payload with a base64 public key, and returns
 * the decoded payload only when the signature holds.
 */
package com.ellevik.updates;

import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Verifies a signed release manifest with App Hub's Ed25519 public key. */
public final class ManifestVerifier {
    private ManifestVerifier() {}

    /**
     * Must equal the first 12 bytes of the decoded key; the required 44-byte length leaves exactly
     * 32 raw key bytes after it.
     */
    private static final byte[] PREFIX = new byte[]{0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /** Returns the verified canonical manifest bytes, or rejects the update. */
    public static byte[] verify(String canonicalPayload, String base64Signature, String base64PublicKey) throws Exception {
        byte[] publicKey = Base64.getDecoder().decode(base64PublicKey);
        // All three inputs are base64; malformed text makes the decoder throw
        // IllegalArgumentException.
        byte[] payload = Base64.getDecoder().decode(canonicalPayload), signature = Base64.getDecoder().decode(base64Signature);
        // Reject a changed SubjectPublicKeyInfo algorithm/prefix before extracting the raw key.
        if (publicKey.length != 44 || !Arrays.equals(Arrays.copyOf(publicKey, 12), PREFIX)
                || payload.length > 64 * 1024 || signature.length != 64) throw new SecurityException("Invalid signed manifest encoding");
        Ed25519Signer verifier = new Ed25519Signer();
        // The raw key is read starting at offset 12, right after the prefix.
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, PREFIX.length));
        verifier.update(payload, 0, payload.length);
        if (!verifier.verifySignature(signature)) throw new SecurityException("Manifest signature rejected");
        // Callers get back the decoded bytes that were checked, and parse those.
        return payload;
    }
}
