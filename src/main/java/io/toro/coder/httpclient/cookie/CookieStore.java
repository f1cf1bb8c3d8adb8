package io.toro.coder.httpclient.cookie;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the cookies received in responses and hands back the ones that apply to a URL.
 */
public interface CookieStore {

    /**
     * Keeps copies of the given cookies, replacing any stored cookie with the same name, domain and
     * path.
     */
    void store(Collection<Cookie> cookies);

    /**
     * Returns copies of the enabled, unexpired cookies whose domain, path and secure flag match the
     * URL.
     */
    List<Cookie> getCookies(String url);
}
