/*
 * Keeps HTTP cookies in a concurrent in-memory map and persists them to a JSON array file, so they
 * survive a restart of the component. The file is read lazily: store, remove, both getCookies
 * methods and clearAll first call retrieveCookies, which loads the file only on the first call.
 * dispose writes the map back through storeCookies, but only once a load has been attempted, so an
 * untouched store never overwrites the file. Returned and stored cookies are clone() results, and
 * expired cookies are dropped on load, on store, on lookup and on save.
 */
package io.toro.coder.httpclient.cookie;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;

import io.toro.coder.xtend.common.annotations.Logger;
import io.toro.coder.xtend.common.extensions.Try;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.HttpUrl;

import org.eclipse.core.runtime.Platform;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.LoggerFactory;

@Logger
@Component
public class FileCookieStore implements CookieStore {

    /**
     * Keyed by name, domain and path, so storing a cookie with the same three values replaces the
     * earlier one.
     */
    private final Map<CacheKey, Cookie> cachedCookies = new ConcurrentHashMap<>();

    @Reference
    private ObjectMapper mapper;

    /**
     * Stays null unless set by init or setStorePath; while null, nothing is read from or written
     * to disk.
     */
    private Path storePath;

    /**
     * Set after the first load attempt; it makes loading happen once and lets saving run only
     * after loading.
     */
    private AtomicBoolean init = new AtomicBoolean();

    public FileCookieStore() {
    }

    /**
     * For use outside the component container, where the mapper is not injected; a file location
     * then comes only from setStorePath.
     */
    public FileCookieStore(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * With a null context, storePath keeps whatever setStorePath gave it; otherwise it becomes
     * cookies.json in the bundle's state location.
     */
    @Activate
    public void init(BundleContext bundleContext) {
        if (bundleContext != null) {
            this.storePath = Platform.getStateLocation(bundleContext.getBundle())
                                     .append("cookies")
                                     .addFileExtension("json")
                                     .toFile()
                                     .toPath();
        }
    }

    @Deactivate
    public void dispose() {
        storeCookies();
    }

    @Override
    public void store(Collection<Cookie> cookies) {
        // The file is loaded before the new cookies are added; a later first load would otherwise
        // overwrite them with older entries under the same key.
        retrieveCookies();
        Consumer<Pair<CacheKey, Cookie>> putCookie = it -> cachedCookies.put(
            it.getKey(), it.getValue());
        // Only unexpired cookies are kept, stored as copies keyed by name, domain and path
        IterableExtensions.map(
            IterableExtensions.map(
                IterableExtensions.filter(cookies, it -> it.getExpiresAt() > System.currentTimeMillis()),
                it -> it.clone()),
            it -> Pair.of(new CacheKey(it.getName(), it.getDomain(), it.getPath()), it))
            .forEach(putCookie);
    }

    public void remove(Collection<Cookie> cookies) {
        // Removes every cached entry whose value equals one of the given cookies. It loads the file
        // first, so a removed cookie does not come back from it.
        retrieveCookies();
        // Removing through the values view deletes the matching entries from the map itself.
        cachedCookies.values().removeAll(cookies);
    }

    /**
     * Unlike getCookies(String), this ignores the enabled flag, domain, path and scheme and
     * returns every unexpired cookie.
     */
    public List<Cookie> getCookies() {
        retrieveCookies();
        return IterableExtensions.toList(
            IterableExtensions.map(
                IterableExtensions.filter(cachedCookies.values(),
                    it -> it.getExpiresAt() > System.currentTimeMillis()),
                it -> it.clone()));
    }

    @Override
    public List<Cookie> getCookies(String url) {
        retrieveCookies();
        // HttpUrl.parse returns null for text that is not a well-formed http or https URL, which
        // yields an empty list.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return Collections.emptyList();
        }
        String host = withoutWww(httpUrl.host());
        String urlPath = "/" + IterableExtensions.join(httpUrl.pathSegments(), "/");
        // A cookie is returned only if enabled, domain-matching, unexpired, with a path that
        // prefixes the URL path, and, when secure, only for https.
        return IterableExtensions.toList(
            IterableExtensions.map(
                IterableExtensions.filter(cachedCookies.values(),
                    it -> it.isEnabled() &&
                         domainMatches(host, withoutWww(it.getDomain())) &&
                         it.getExpiresAt() > System.currentTimeMillis() &&
                         urlPath.startsWith(it.getPath()) &&
                         (Objects.equal(httpUrl.scheme(), "https") || !it.isSecure())),
                it -> it.clone()));
    }

    public void clearAll() {
        // Loads the file first, so its cookies are cleared too and not restored by a later load.
        retrieveCookies();
        cachedCookies.clear();
    }

    /**
     * Has to be called before the first access, because the file is read only once; a later change
     * affects only where dispose saves.
     */
    public void setStorePath(Path storePath) {
        this.storePath = storePath;
    }

    // Loads the persisted cookies once; the store counts as loaded even if reading fails
    private void retrieveCookies() {
        if (this.init.get()) {
            return;
        }
        try {
            // A missing file or path leaves the map empty, yet the store still counts as loaded.
            if (this.storePath != null && Files.exists(this.storePath)) {
                Try.tryWith(Files.newInputStream(this.storePath), (InputStream it) -> {
                    try {
                        // An empty file is skipped instead of being handed to the parser.
                        if (it.available() > 0) {
                            JsonNode root = this.mapper.readTree(it);
                            // A root that is not an array is ignored, so nothing is loaded.
                            if (root instanceof ArrayNode) {
                                root.forEach(node -> {
                                    try {
                                        // Each node is parsed inside its own try: a missing field
                                        // makes get return null and asText throw, and only that
                                        // node is logged and skipped.
                                        Cookie cookie = new Cookie(node.get("name").asText(""));
                                        cookie.setValue(node.get("value").asText(""));
                                        cookie.setDomain(node.get("domain").asText(""));
                                        cookie.setPath(node.get("path").asText(""));
                                        cookie.setExpiresAt(node.get("expiresAt").asLong(0));
                                        cookie.setSecure(node.get("secure").asBoolean());
                                        cookie.setHttpOnly(node.get("httpOnly").asBoolean());
                                        cookie.setEnabled(node.get("enabled").asBoolean());
                                        if (cookie.getExpiresAt() > System.currentTimeMillis()) {
                                            this.cachedCookies.put(new CacheKey(cookie.getName(), cookie.getDomain(), cookie.getPath()), cookie);
                                        }
                                    } catch (Exception e) {
                                        // Errors are not caught per cookie. They abort the whole
                                        // load.
                                        logger.error("Failed to parse Cookie from cache '" + node + "', discarding it", e);
                                    }
                                });
                            }
                        }
                    } catch (Throwable _e) {
                        // Checked exceptions such as I/O errors are rethrown unwrapped; the
                        // finally block still marks the store loaded, so no retry follows.
                        throw Exceptions.sneakyThrow(_e);
                    }
                    return null;
                });
            }
        } catch (Throwable _e) {
            throw Exceptions.sneakyThrow(_e);
        } finally {
            this.init.compareAndSet(false, true);
        }
    }

    private void storeCookies() {
        try {
            // Skips writing when nothing was loaded, so a file never read is not replaced with an
            // empty array.
            if (this.init.get() && this.storePath != null) {
                // newOutputStream truncates an existing file, so the file holds exactly the
                // cookies written below.
                Try.tryWith(Files.newOutputStream(this.storePath), (OutputStream it) -> {
                    try {
                        ArrayNode root = this.mapper.createArrayNode();
                        IterableExtensions.filter(cachedCookies.values(),
                                cookie -> cookie.getExpiresAt() > System.currentTimeMillis())
                            .forEach(cookie -> {
                                // Writes the same eight fields that retrieveCookies reads back.
                                ObjectNode node = root.addObject();
                                node.put("name", cookie.getName());
                                node.put("value", cookie.getValue());
                                node.put("domain", cookie.getDomain());
                                node.put("path", cookie.getPath());
                                node.put("expiresAt", cookie.getExpiresAt());
                                node.put("secure", cookie.isSecure());
                                node.put("httpOnly", cookie.isHttpOnly());
                                node.put("enabled", cookie.isEnabled());
                            });
                        mapper.writeValue(it, root);
                    } catch (Throwable _e) {
                        throw Exceptions.sneakyThrow(_e);
                    }
                });
            }
        } catch (Throwable _e) {
            throw Exceptions.sneakyThrow(_e);
        }
    }

    // Matches the host against the domain itself or one of its subdomains
    private boolean domainMatches(String host, String domain) {
        // Host api.example.com matches domain example.com via the ".example.com" suffix, while
        // badexample.com does not, because of the dot.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // Strips a leading "www." or "." from the domain
    private String withoutWww(String domain) {
        if (domain.startsWith("www.")) {
            return domain.substring("www.".length());
        } else if (domain.startsWith(".")) {
            return domain.substring(1);
        }
        return domain;
    }

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(FileCookieStore.class);
}
