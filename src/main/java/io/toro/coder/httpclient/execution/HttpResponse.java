package io.toro.coder.httpclient.execution;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The response to an executed request. Closing it releases the connection.
 */
public interface HttpResponse extends Closeable {

    int getStatus();

    String getStatusMessage();

    /**
     * The size of the whole response in bytes.
     */
    long getTotalSize();

    /**
     * The size of the body in bytes.
     */
    long getBodySize();

    /**
     * The time from sending the request to receiving the response headers.
     */
    long getResponseTime(TimeUnit timeUnit);

    long getBodyDownloadTime(TimeUnit timeUnit);

    List<NameValuePair> getHeaders();

    /**
     * The cookies that the response sets.
     */
    List<Cookie> getCookies();

    InputStream getContent();

    String getContentType();
}
