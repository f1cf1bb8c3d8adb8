/*
 * Exercises FileCookieStore against a cookies.json file in a JUnit temporary directory. Each test
 * builds stores through newStore and fills them with cookies or with a hand-written file. It then
 * checks which cookies come back for a URL, after removal and clearing, and after dispose has
 * written them out. Every store made in one test points at the same file, so a second store
 * created after dispose reads what the first one wrote; that is how persistence is checked.
 * Results are compared as sorted name lists, so no assertion depends on the order the store
 * returns cookies in.
 */
package io.toro.coder.httpclient.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCookieStoreTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), added to the current time so that
     * helper cookies stay valid while a test runs.
     */
    private static final long HOUR = 3_600_000;

    /**
     * JUnit makes a fresh directory for each test, so a cookies.json written by one test is never
     * seen by another.
     */
    @TempDir
    Path dir;

    /**
     * Creates the store, runs init with a null argument, then points it at cookies.json in the
     * temporary directory; every call within a test gives a new store on that same path.
     */
    private FileCookieStore newStore() {
        FileCookieStore store = new FileCookieStore(new ObjectMapper());
        store.init(null);
        store.setStorePath(dir.resolve("cookies.json"));
        return store;
    }

    /**
     * Builds a cookie whose value is "v-" plus its name (e.g. "session" gets "v-session") and
     * which expires one hour after now.
     */
    private static Cookie cookie(String name, String domain, String path) {
        Cookie cookie = new Cookie(name);
        cookie.setValue("v-" + name);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiresAt(System.currentTimeMillis() + HOUR);
        return cookie;
    }

    private static List<String> names(List<Cookie> cookies) {
        return cookies.stream().map(Cookie::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Builds one JSON object in the form the store reads back, with the domain fixed to
     * example.com and the path to /, so tests can seed cookies.json by hand.
     */
    private static String entry(String name, String value, long expiresAt) {
        return String.format("{\"name\":\"%s\",\"value\":\"%s\",\"domain\":\"example.com\",\"path\":\"/\","
                + "\"expiresAt\":%d,\"secure\":false,\"httpOnly\":false,\"enabled\":true}", name, value, expiresAt);
    }

    /**
     * Covers matching by URL, listing all cookies, removing one and clearing all on a single
     * store.
     */
    @Test
    void storesCookiesAndHandsBackThoseOfAUrl() {
        FileCookieStore store = newStore();
        Cookie session = cookie("session", "example.com", "/");
        store.store(List.of(session, cookie("other", "other.org", "/")));

        // Only the example.com cookie matches this URL, while getCookies without an argument
        // returns both, other.org included.
        assertEquals(List.of("session"), names(store.getCookies("http://example.com/home")));
        assertEquals(List.of("other", "session"), names(store.getCookies()));
        store.remove(List.of(session));
        assertEquals(List.of("other"), names(store.getCookies()));
        store.clearAll();
        assertTrue(store.getCookies().isEmpty());
    }

    @Test
    void matchesSubdomainsPathPrefixesAndSecureOnlyOverHttps() {
        FileCookieStore store = newStore();
        Cookie secure = cookie("secure", "example.com", "/");
        secure.setSecure(true);
        store.store(List.of(cookie("root", ".example.com", "/"), cookie("api", "www.example.com", "/api"), secure));

        assertEquals(List.of("api", "root"), names(store.getCookies("http://shop.example.com/api/items")));
        assertEquals(List.of("root"), names(store.getCookies("http://example.com/home")));
        assertEquals(List.of("api", "root", "secure"), names(store.getCookies("https://example.com/api")));
        // myexample.com only ends with the text example.com and gets no cookie at all.
        assertEquals(List.of(), names(store.getCookies("https://myexample.com/api")));
    }

    /**
     * Checks that expired and disabled cookies are filtered out when asking by URL.
     */
    @Test
    void leavesOutExpiredAndDisabledCookiesAndTextsThatAreNoUrl() {
        FileCookieStore store = newStore();
        Cookie expired = cookie("expired", "example.com", "/");
        // One second in the past is enough for the cookie to count as expired.
        expired.setExpiresAt(System.currentTimeMillis() - 1000);
        Cookie disabled = cookie("disabled", "example.com", "/");
        disabled.setEnabled(false);
        store.store(List.of(cookie("live", "example.com", "/"), expired, disabled));

        assertEquals(List.of("live"), names(store.getCookies("http://example.com/")));
        // A text with no scheme yields an empty list rather than an exception.
        assertEquals(List.of(), names(store.getCookies("example.com")));
    }

    /**
     * dispose is the step that writes the file; a new store reads it only when first asked for
     * cookies.
     */
    @Test
    void writesTheCookiesOnDisposeAndLoadsThemOnFirstUse() throws IOException {
        FileCookieStore store = newStore();
        Cookie plain = cookie("plain", "example.com", "/");
        Cookie flagged = cookie("flagged", "api.example.com", "/v1");
        flagged.setSecure(true);
        flagged.setHttpOnly(true);
        flagged.setEnabled(false);
        store.store(List.of(plain, flagged));
        store.dispose();

        // Only the opening characters are checked, showing that the file holds a JSON array of
        // objects.
        assertTrue(Files.readString(dir.resolve("cookies.json")).startsWith("[{\""));
        // containsAll matches the reloaded cookies against the stored ones through Cookie.equals.
        List<Cookie> loaded = newStore().getCookies();
        assertEquals(2, loaded.size());
        assertTrue(loaded.containsAll(List.of(plain, flagged)));
        // flagged is disabled, secure and set for another host and path, so only plain matches
        // this URL after the reload.
        assertEquals(List.of("plain"), names(newStore().getCookies("http://example.com/")));
    }

    @Test
    void dropsExpiredAndIncompleteEntriesOfTheFile() throws IOException {
        long now = System.currentTimeMillis();
        // The third entry has only a name and a value; the test expects it to be dropped, just
        // like the entry that expired an hour ago.
        Files.writeString(dir.resolve("cookies.json"), "[" + entry("good", "1", now + HOUR) + ","
                + entry("old", "2", now - HOUR) + ",{\"name\":\"partial\",\"value\":\"3\"}]");

        assertEquals(List.of("good"), names(newStore().getCookies()));
    }

    @Test
    void keepsTheFileUntilReadAndReplacesItsEntriesWithStoredCookies() throws IOException {
        String file = "[" + entry("a", "old", System.currentTimeMillis() + HOUR) + "]";
        Files.writeString(dir.resolve("cookies.json"), file);
        // A store that is disposed without ever being read leaves the file exactly as it was.
        newStore().dispose();
        assertEquals(file, Files.readString(dir.resolve("cookies.json")));

        FileCookieStore store = newStore();
        Cookie fresh = cookie("a", "example.com", "/");
        fresh.setValue("new");
        // Storing a cookie named "a" for example.com and / replaces the file's "a" entry with
        // value "old" instead of adding a second cookie.
        store.store(List.of(fresh));
        assertEquals(List.of(fresh), store.getCookies());
    }

    @Test
    void removesAndClearsTheCookiesOfTheFileBeforeFirstUse() throws IOException {
        long expiresAt = System.currentTimeMillis() + HOUR;
        Files.writeString(dir.resolve("cookies.json"), "[" + entry("a", "1", expiresAt) + "," + entry("b", "2", expiresAt) + "]");
        FileCookieStore store = newStore();
        // The cookie to remove repeats the file entry's name, domain, path, value and expiry, so
        // it equals the entry the store loads.
        Cookie a = cookie("a", "example.com", "/");
        a.setValue("1");
        a.setExpiresAt(expiresAt);
        store.remove(List.of(a));
        assertEquals(List.of("b"), names(store.getCookies()));

        store = newStore();
        // clearAll before the file is read still drops the file's cookies, and after dispose a new
        // store finds none.
        store.clearAll();
        assertEquals(List.of(), store.getCookies("http://example.com/"));
        store.dispose();
        assertEquals(List.of(), newStore().getCookies());
    }
}
