/*
 * Holds one client-side cookie as a mutable bean. Each setter records the old value, assigns the
 * new one, then calls changed, which reports through PropertyChangeSupport only while eventsHeld
 * is false. The eventsHeld flag is the state that withoutEvents and changed share. equals and
 * hashCode compare every field, so two cookies with the same name, domain and path but different
 * values are unequal.
 */
package io.toro.coder.httpclient.cookie;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

/**
 * A cookie as the client keeps it. It is enabled until set otherwise. Each setter notifies the
 * property change listeners, except inside withoutEvents.
 */
public class Cookie {
    /**
     * Uses this cookie as the event source; firePropertyChange sends nothing when old and new
     * values are equal and non-null, so setSecure(true) on an already secure cookie notifies no
     * one.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private boolean eventsHeld;

    private final String name;
    private String value;
    private String domain;
    private String path;
    private long expiresAt;
    private boolean secure;
    private boolean httpOnly;
    private boolean enabled = true;

    public Cookie(String name) {
        this.name = name;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    /**
     * Runs the block without notifying the listeners of the changes it makes.
     */
    public void withoutEvents(Runnable block) {
        // Restores the earlier flag in finally instead of resetting it to false. This way, a
        // nested block that ends does not turn events back on for the outer one, and a block that
        // throws still leaves the flag as it was.
        boolean held = eventsHeld;
        eventsHeld = true;
        try {
            // Changes made in the block are dropped, not queued, so listeners never hear of them
            // afterwards.
            block.run();
        } finally {
            eventsHeld = held;
        }
    }

    private void changed(String property, Object oldValue, Object newValue) {
        if (!eventsHeld) {
            changes.firePropertyChange(property, oldValue, newValue);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String old = this.value;
        this.value = value;
        changed("value", old, value);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        String old = this.domain;
        this.domain = domain;
        changed("domain", old, domain);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        String old = this.path;
        this.path = path;
        changed("path", old, path);
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        long old = this.expiresAt;
        this.expiresAt = expiresAt;
        changed("expiresAt", old, expiresAt);
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        boolean old = this.secure;
        this.secure = secure;
        changed("secure", old, secure);
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        boolean old = this.httpOnly;
        this.httpOnly = httpOnly;
        changed("httpOnly", old, httpOnly);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        changed("enabled", old, enabled);
    }

    /**
     * Copies the values; the copy has no listeners.
     */
    @Override
    public Cookie clone() {
        // Going through the constructor gives the copy its own empty PropertyChangeSupport and
        // eventsHeld false, so it shares no listeners and never starts out with events held.
        Cookie copy = new Cookie(name);
        copy.value = value;
        copy.domain = domain;
        copy.path = path;
        copy.expiresAt = expiresAt;
        copy.secure = secure;
        copy.httpOnly = httpOnly;
        copy.enabled = enabled;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Cookie)) {
            return false;
        }
        Cookie cookie = (Cookie) other;
        return Objects.equals(name, cookie.name) && Objects.equals(value, cookie.value)
                && Objects.equals(domain, cookie.domain) && Objects.equals(path, cookie.path)
                && expiresAt == cookie.expiresAt && secure == cookie.secure
                && httpOnly == cookie.httpOnly && enabled == cookie.enabled;
    }

    @Override
    public int hashCode() {
        // Covers mutable fields, so a Cookie kept in a hash set or used as a map key must not be
        // changed while it is there; CacheKey covers only name, domain and path.
        return Objects.hash(name, value, domain, path, expiresAt, secure, httpOnly, enabled);
    }
}
