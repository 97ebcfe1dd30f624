/*
 * Reads one release object from the verified manifest into immutable fields and rejects malformed
 * artifact metadata while it is built.
 */
package com.ellevik.updates;

import org.json.JSONArray;
import org.json.JSONObject;

/** Metadata accepted only after the decoded manifest has a valid signature. */
public final class UpdateRelease {
    public final String id, versionName, packageName, downloadUrl, sha256, certificateSha256, notes;
    public final long versionCode, sizeBytes; public final int minimumSdk; public final boolean required;
    /**
     * These package-private fields keep the signed payload, signature and key id next to the
     * parsed values.
     */
    final String signedPayload, signature, keyId;

    UpdateRelease(JSONObject release, String signedPayload, String signature, String keyId) throws Exception {
        id = release.getString("id"); versionName = release.getString("versionName"); versionCode = release.getLong("versionCode");
        packageName = release.getString("packageName"); minimumSdk = release.getInt("minimumSdkVersion"); required = release.getBoolean("required");
        JSONObject artifact = release.getJSONObject("artifact"); downloadUrl = artifact.getString("downloadUrl"); sha256 = artifact.getString("sha256");
        certificateSha256 = artifact.getString("signingCertificateSha256");
        sizeBytes = artifact.getLong("sizeBytes");
        // The notes are the plain string items joined with newlines.
        JSONArray lines = release.getJSONArray("releaseNotes"); StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) text.append(i == 0 ? "" : "\n").append(lines.getString(i));
        notes = text.toString();
        this.signedPayload = signedPayload; this.signature = signature; this.keyId = keyId;
        // Both digests must be 64 lowercase hex characters to match hex() output. The size must be
        // between 1 byte and 512 MiB (536,870,912 bytes).
        if (!sha256.matches("[a-f0-9]{64}") || !certificateSha256.matches("[a-f0-9]{64}") || sizeBytes < 1 || sizeBytes > 512 * 1024L * 1024)
            throw new SecurityException("Invalid artifact metadata");
    }
}
