/*
 * Checks HttpResponseImpl on top of real OkHttp responses. One test fetches from a JDK HttpServer
 * on a free loopback port and reads the status, headers, cookies, content, sizes and timings. The
 * other builds a Response by hand around a body that counts how often it is closed. The wrapper
 * takes the Response, a supplier for the content stream and three numbers. The tests show content
 * is read from the supplier, since the OkHttp body has already been drained, and that a null
 * supplier still yields an empty stream.
 */
package io.toro.coder.httpclient.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

import org.junit.jupiter.api.Test;

class HttpResponseImplTest {

    @Test
    void readsStatusHeadersCookiesAndContentOfAResponse() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Two Vary values are sent; the wrapper's headers are expected to hold only the last,
            // "b".
            exchange.getResponseHeaders().add("Vary", "a");
            exchange.getResponseHeaders().add("Vary", "b");
            // The cookie has no Domain attribute, so the expected domain is the request host
            // 127.0.0.1.
            exchange.getResponseHeaders().add("Set-Cookie", "id=42; Path=/docs; HttpOnly");
            // The fixed length 5 matches the five bytes of "hello".
            exchange.sendResponseHeaders(404, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/1";
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            // Reading the body here drains it, so the wrapper's content has to come from the
            // supplier that replays these bytes.
            byte[] body = response.body().bytes();
            // The expectations below give getTotalSize 120, getBodySize body.length (5), and
            // getBodyDownloadTime in seconds 1; this fits 1500 being milliseconds, which TimeUnit
            // truncates to 1 second.
            HttpResponseImpl httpResponse = new HttpResponseImpl(response, () -> new ByteArrayInputStream(body), 120,
                    1500, body.length);

            assertEquals(404, httpResponse.getStatus());
            // "Not Found" is the reason phrase the server sends with 404; the test never sets it.
            assertEquals("Not Found", httpResponse.getStatusMessage());
            assertEquals("text/plain", httpResponse.getContentType());
            List<String> vary = httpResponse.getHeaders().stream().filter(h -> h.getName().equalsIgnoreCase("vary"))
                    .map(NameValuePair::getValue).collect(Collectors.toList());
            assertEquals(List.of("b"), vary);
            List<Cookie> cookies = httpResponse.getCookies();
            assertEquals(1, cookies.size());
            Cookie cookie = cookies.get(0);
            assertEquals(List.of("id", "42", "127.0.0.1", "/docs"),
                    List.of(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath()));
            assertTrue(cookie.isHttpOnly() && cookie.isEnabled() && !cookie.isSecure());
            assertEquals("hello", new String(httpResponse.getContent().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(List.of(120L, 5L, 1L), List.of(httpResponse.getTotalSize(), httpResponse.getBodySize(),
                    httpResponse.getBodyDownloadTime(TimeUnit.SECONDS)));
            // Only a non-negative value is checked, since the response time depends on the real
            // call.
            assertTrue(httpResponse.getResponseTime(TimeUnit.MILLISECONDS) >= 0);
            httpResponse.close();
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void givesAnEmptyStreamWithoutContentAndClosesTheResponseOnce() throws IOException {
        // Counts calls to the body's close so the test can show it happens once.
        AtomicInteger closes = new AtomicInteger();
        ResponseBody body = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return new Buffer();
            }

            @Override
            public void close() {
                closes.incrementAndGet();
            }
        };
        Response response = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(204).message("No Content").body(body).build();
        // With a null supplier and zero sizes, getContent still returns a stream, which is at its
        // end straight away.
        HttpResponseImpl httpResponse = new HttpResponseImpl(response, null, 0, 0, 0);

        assertEquals(-1, httpResponse.getContent().read());
        httpResponse.close();
        // The second close must not reach the body again, so the counter stays at 1.
        httpResponse.close();
        assertEquals(1, closes.get());
    }
}
