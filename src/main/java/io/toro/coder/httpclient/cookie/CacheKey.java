/*
 * Serves as the lookup key for stored cookies: two keys are equal exactly when name, domain and
 * path all match, and the hash uses the same three fields, so equal keys hash alike.
 */
package io.toro.coder.httpclient.cookie;

import java.util.Objects;

/**
 * Identifies a stored cookie by its name, domain and path.
 */
public final class CacheKey {
    private final String name;
    private final String domain;
    private final String path;

    public CacheKey(String name, String domain, String path) {
        this.name = name;
        this.domain = domain;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CacheKey)) {
            return false;
        }
        CacheKey key = (CacheKey) other;
        // Objects.equals treats two nulls as equal, so keys that both have a null domain or path
        // still match.
        return Objects.equals(name, key.name) && Objects.equals(domain, key.domain)
                && Objects.equals(path, key.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, domain, path);
    }
}
