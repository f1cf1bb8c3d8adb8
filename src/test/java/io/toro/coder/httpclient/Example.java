/*
 * Runs one pass through the client's components. It starts a local server that answers with a JSON
 * body and two Set-Cookie headers, fetches a URL with OkHttp, and wraps the result in an
 * HttpResponseImpl whose cookies go into a file-backed cookie store. A second store then reads
 * those cookies back from the same file. A request store is taken through create, save, find,
 * clone, delete, draft and group steps. Last, the saved request's URL placeholders are listed and
 * filled in. Later steps reuse url and request, so the order matters.
 */
package io.toro.coder.httpclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.cookie.FileCookieStore;
import io.toro.coder.httpclient.execution.HttpResponseImpl;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.store.FileHttpRequestStore;
import io.toro.coder.httpclient.variable.DefaultVariableProvider;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManagerImpl;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Joins the components in plain Java, standing in for the OSGi runtime, and goes once through each
 * job: reading a response, keeping its cookies, storing requests and filling in variables.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // createTempDirectory makes a new directory on each call, so one run's cookie file never
        // mixes with another's.
        Path dir = Files.createTempDirectory("httpclient-example");

        // What the OSGi runtime does on activation
        FileCookieStore cookieStore = new FileCookieStore(new ObjectMapper());
        cookieStore.init(null);
        cookieStore.setStorePath(dir.resolve("cookies.json"));
        FileHttpRequestStore requestStore = new FileHttpRequestStore();
        requestStore.init(null);
        DefaultVariableProvider provider = new DefaultVariableProvider();
        provider.init();
        VariableManagerImpl variableManager = new VariableManagerImpl();
        variableManager.addVariableProvider(provider);

        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the
        // chosen port is read back to build url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"items\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The session cookie has Path=/ and the theme cookie has Path=/api; both have
            // Max-Age=3600, one hour in seconds. The differing paths drive the two lookups in step
            // 2.
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/; Max-Age=3600; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "theme=dark; Path=/api; Max-Age=3600");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/items";

        // 1. Reading a response
        System.out.println("== 1. Response of GET " + url);
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        // Timing starts after execute returns, when the headers are already in, so downloadTime
        // covers only reading the body.
        long start = System.currentTimeMillis();
        // OkHttp's body can be read only once, so it is read fully here; the supplier below builds
        // a fresh ByteArrayInputStream over these bytes each time it is called.
        byte[] body = response.body().bytes();
        long downloadTime = System.currentTimeMillis() - start;
        // Adds the encoded header size to the body length; the JSON body here is 17 bytes, so the
        // total is the header bytes plus 17.
        long totalSize = response.headers().byteCount() + body.length;
        try (HttpResponseImpl httpResponse = new HttpResponseImpl(response, () -> new ByteArrayInputStream(body),
                totalSize, downloadTime, body.length)) {
            System.out.println("status: " + httpResponse.getStatus() + " " + httpResponse.getStatusMessage());
            for (NameValuePair header : httpResponse.getHeaders()) {
                System.out.println("header: " + header.getName() + ": " + header.getValue());
            }
            System.out.println("cookies: " + describe(httpResponse.getCookies()));
            System.out.println("content type: " + httpResponse.getContentType());
            System.out.println("body: " + new String(httpResponse.getContent().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("sizes: total " + httpResponse.getTotalSize() + " bytes, body " + httpResponse.getBodySize()
                    + " bytes");

            // 2. Keeping its cookies
            System.out.println("== 2. Cookies");
            cookieStore.store(httpResponse.getCookies());
        }
        // The store returns only cookies whose path matches, so /api/items should list both
        // cookies and / only the session cookie, because the theme cookie's path is /api.
        System.out.println("for " + url + ": " + describe(cookieStore.getCookies(url)));
        System.out.println("for " + url.replace("/api/items", "/") + ": "
                + describe(cookieStore.getCookies(url.replace("/api/items", "/"))));
        cookieStore.dispose();
        // A delay of 0 stops the server without waiting for open exchanges; no more requests are
        // made after this.
        server.stop(0);
        // A fresh store on the same path shows what the first store left in the file after
        // dispose.
        FileCookieStore reloaded = new FileCookieStore(new ObjectMapper());
        reloaded.init(null);
        reloaded.setStorePath(dir.resolve("cookies.json"));
        System.out.println("read back from " + dir.resolve("cookies.json") + ": " + describe(reloaded.getCookies()));

        // 3. Storing requests
        System.out.println("== 3. Requests");
        HttpRequest request = requestStore.createRequest();
        request.setName("Create item");
        request.setHttpMethod(HttpRequest.HttpMethod.POST);
        // The placeholders are saved as written; step 4 fills in only the URL's, and the body's
        // price placeholder stays as it is.
        request.setUrl(url + "?id=[[uuid]]&owner=[[firstName]]");
        request.getHeaders().add(new NameValuePair("Accept", "application/json", NameValuePair.PairType.HEADER));
        request.setAuthType(AuthType.BASIC);
        request.getBasicAuth().setUsername("admin");
        request.getBasicAuth().setPassword("secret");
        request.getRawTextBody().setRawText("{\"price\":\"[[price]]\"}");
        requestStore.saveRequest(request);
        System.out.println("saved: " + request.getId());
        HttpRequest found = requestStore.findRequest(request.getId()).get();
        System.out.println("found: " + found.getName() + ", " + found.getHttpMethod() + " " + found.getUrl() + ", auth "
                + found.getAuth().getType() + " as " + found.getBasicAuth().getUsername() + ", header "
                + found.getHeaders().get(0).getName() + ", body " + found.getRawTextBody().getRawText());
        // The clone is unsaved and has a fresh id, so it appears in the listing only after the
        // saveRequest below.
        HttpRequest clone = requestStore.cloneRequest(found);
        clone.setName("Create item (copy)");
        requestStore.saveRequest(clone);
        System.out.println("cloned: " + clone.getId() + " " + clone.getName());
        System.out.println("listed: " + names(requestStore.getRequests()));
        requestStore.deleteRequest(clone.getId());
        System.out.println("deleted the clone, listed: " + names(requestStore.getRequests()));
        found.setName("Create item (draft)");
        requestStore.temporarySave(found);
        // findTemporaryRequest removes the draft it returns, so the second call is expected to
        // print false.
        System.out.println("draft found: " + requestStore.findTemporaryRequest(found.getId()).get().getName()
                + ", and again: " + requestStore.findTemporaryRequest(found.getId()).isPresent());
        RequestGroup group = requestStore.createGroup();
        group.setName("Items");
        group.getRequests().add(request);
        requestStore.saveGroup(group);
        RequestGroup foundGroup = requestStore.findGroup(group.getId()).get();
        System.out.println("group found: " + foundGroup.getName() + " with " + names(foundGroup.getRequests()));
        System.out.println("groups listed: "
                + requestStore.getGroups().stream().map(RequestGroup::getName).collect(Collectors.toList()));
        // Deleting a group also deletes its requests, so with the clone already gone both printed
        // counts are expected to be 0.
        requestStore.deleteGroup(foundGroup);
        System.out.println("group deleted, groups: " + requestStore.getGroups().size() + ", requests: "
                + requestStore.getRequests().size());

        // 4. Filling in variables
        System.out.println("== 4. Variables");
        System.out.println("names in the URL: " + variableManager.getVariableNames(request.getUrl()));
        // The context carries the name of the property being filled, here url, which providers
        // receive and which appears in any VariableNotFoundException message.
        System.out.println("URL: " + variableManager.replaceVariables(new VariableContext("url"), request.getUrl()));
    }

    private static String describe(List<Cookie> cookies) {
        // Formats each cookie as name=value with its domain and path; the list's toString adds the
        // brackets and commas.
        return cookies.stream()
                .map(c -> c.getName() + "=" + c.getValue() + " (domain " + c.getDomain() + ", path " + c.getPath() + ")")
                .collect(Collectors.toList()).toString();
    }

    private static List<String> names(List<HttpRequest> requests) {
        return requests.stream().map(HttpRequest::getName).collect(Collectors.toList());
    }
}
