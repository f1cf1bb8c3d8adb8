/*
 * Adapts an OkHttp response to the HttpResponse interface, along with sizes, a body download time
 * and a body-stream supplier given by the caller. Status, headers, cookies and response time are
 * read live from the wrapped response. The sizes and download time are returned as given, and
 * close releases the wrapped response at most once.
 */
package io.toro.coder.httpclient.execution;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.Response;

public class HttpResponseImpl implements HttpResponse {
    private Response response;
    /**
     * May be null, in which case getContent returns an empty stream.
     */
    private Supplier<InputStream> content;
    private long totalSize;
    /**
     * Held in milliseconds, the unit getBodyDownloadTime converts from.
     */
    private long bodyDownloadTime;
    private long bodySize;

    private boolean closed;

    public HttpResponseImpl(Response response, Supplier<InputStream> content, long totalSize, long bodyDownloadTime, long bodySize) {
        this.response = response;
        this.content = content;
        this.totalSize = totalSize;
        this.bodyDownloadTime = bodyDownloadTime;
        this.bodySize = bodySize;
    }

    @Override
    public void close() throws IOException {
        // The flag is set in finally, so even if the underlying close throws, later calls do
        // nothing.
        if (!closed) {
            try {
                response.close();
            } finally {
                closed = true;
            }
        }
    }

    @Override
    public int getStatus() {
        return response.code();
    }

    @Override
    public String getStatusMessage() {
        return response.message();
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public long getBodySize() {
        return bodySize;
    }

    @Override
    public long getResponseTime(TimeUnit timeUnit) {
        // Uses OkHttp's send and receive timestamps; e.g. sent at 1000 and received at 1250 gives
        // 250 ms, which becomes 0 when asked for in seconds because TimeUnit.convert truncates.
        return timeUnit.convert(response.receivedResponseAtMillis() - response.sentRequestAtMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public long getBodyDownloadTime(TimeUnit timeUnit) {
        return timeUnit.convert(bodyDownloadTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public List<NameValuePair> getHeaders() {
        // Yields one pair per distinct header name, holding the last value for that name, so
        // repeated headers collapse into one entry.
        return response.headers().names().stream()
                .map(name -> new NameValuePair(name, response.header(name, ""), NameValuePair.PairType.HEADER))
                .collect(Collectors.toList());
    }

    @Override
    public List<Cookie> getCookies() {
        // Set-Cookie headers are parsed against the request URL, which OkHttp uses to fill default
        // domain and path and to drop cookies that do not match it.
        return okhttp3.Cookie.parseAll(response.request().url(), response.headers()).stream()
                .map(httpCookie -> {
                    Cookie cookie = new Cookie(httpCookie.name());
                    cookie.withoutEvents(() -> {
                        cookie.setValue(httpCookie.value());
                        cookie.setDomain(httpCookie.domain());
                        cookie.setPath(httpCookie.path());
                        cookie.setExpiresAt(httpCookie.expiresAt());
                        cookie.setHttpOnly(httpCookie.httpOnly());
                        cookie.setSecure(httpCookie.secure());
                    });
                    return cookie;
                })
                .collect(Collectors.toList());
    }

    @Override
    public InputStream getContent() {
        if (content != null) {
            // The supplier is invoked on every call, so each caller gets whatever stream it
            // produces.
            return content.get();
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public String getContentType() {
        // OkHttp matches the name case-insensitively and returns null when the header is absent.
        return response.header("content-type");
    }
}
