/*
 * Validates and holds the origin, app id, channel, trusted manifest keys and optional reader
 * credential that every updater request uses.
 */
package com.ellevik.updates;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Per-application, per-channel update trust configuration. */
public final class UpdateConfig {
    public final String origin, appId, channel;
    public final Map<String, String> trustedManifestKeys;
    public final ReaderCredential credential;

    public interface ReaderCredential { String getToken() throws Exception; }

    public UpdateConfig(String origin, String appId, String channel,
                        Map<String, String> trustedManifestKeys, ReaderCredential credential) {
        URI uri = URI.create(origin);
        // The origin may only be an HTTPS scheme and host, with an optional port and at most a
        // single slash as its path.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().isEmpty()
                && !uri.getPath().equals("/")) throw new IllegalArgumentException("Use an HTTPS API origin");
        // appId must be 1–80 lowercase letters, digits or hyphens, and channel one of five fixed
        // names, so both can go into a URL unescaped. At least one trusted key is required.
        if (!appId.matches("[a-z0-9-]{1,80}") || !channel.matches("internal|alpha|beta|stable|enterprise") || trustedManifestKeys.isEmpty())
            throw new IllegalArgumentException("Invalid App Hub configuration");
        // Removing a trailing slash keeps the API paths appended later from starting with a double
        // slash.
        this.origin = origin.replaceAll("/$", ""); this.appId = appId; this.channel = channel;
        // Defensive copy keeps the configuration immutable.
        this.trustedManifestKeys = Collections.unmodifiableMap(new HashMap<>(trustedManifestKeys));
        this.credential = credential;
    }
}
