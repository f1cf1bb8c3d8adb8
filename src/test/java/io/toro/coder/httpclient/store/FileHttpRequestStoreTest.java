/*
 * Exercises FileHttpRequestStore through its public calls. Requests and groups are made by the
 * store itself, saved, found by id, listed, cloned and deleted. Every auth and body setting is
 * expected to come back unchanged after a save and a find. The store is activated with init(null)
 * before each test and is given no path; one test finds a saved request file by walking
 * java.io.tmpdir two levels deep. Drafts from temporarySave are kept apart from saved requests,
 * and deleting a request also drops it from any group that held it.
 */
package io.toro.coder.httpclient.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileHttpRequestStoreTest {

    /**
     * JUnit's default lifecycle makes a new test instance, and so a new store, for each test
     * method.
     */
    private final FileHttpRequestStore store = new FileHttpRequestStore();

    @BeforeEach
    void activate() {
        store.init(null);
    }

    /**
     * Creates, names and saves a request, then returns the same object so callers can read its id.
     */
    private HttpRequest savedRequest(String name) throws IOException {
        HttpRequest request = store.createRequest();
        request.setName(name);
        store.saveRequest(request);
        return request;
    }

    /**
     * Comparing sets of ids keeps the checks independent of listing order.
     */
    private static Set<String> ids(List<HttpRequest> requests) {
        return requests.stream().map(HttpRequest::getId).collect(Collectors.toSet());
    }

    @Test
    void savesFindsClonesListsAndDeletesRequests() throws IOException {
        HttpRequest request = store.createRequest();
        request.setName("Orders");
        request.setUrl("http://127.0.0.1/orders");
        request.setHttpMethod(HttpRequest.HttpMethod.DELETE);
        request.getParameters().add(new NameValuePair("page", "2", PairType.FORM));
        request.getHeaders().add(new NameValuePair("Accept", "text/plain", PairType.HEADER));
        store.saveRequest(request);

        // findRequest returns an Optional; get fails the test if nothing was saved under the id.
        HttpRequest found = store.findRequest(request.getId()).get();
        assertEquals(List.of("Orders", "http://127.0.0.1/orders", "2", "Accept"), List.of(found.getName(),
                found.getUrl(), found.getParameters().get(0).getValue(), found.getHeaders().get(0).getName()));
        assertEquals(HttpRequest.HttpMethod.DELETE, found.getHttpMethod());

        // The clone gets a new id, and the changes below to its headers, parameters, basic auth
        // and form-data body must leave found untouched, so none of these nested objects may be
        // shared.
        HttpRequest clone = store.cloneRequest(found);
        assertNotEquals(found.getId(), clone.getId());
        clone.getHeaders().get(0).setEnabled(false);
        clone.getParameters().clear();
        clone.getBasicAuth().setUsername("other");
        clone.getFormDataBody().getData().add(new NameValuePair("field", "1", PairType.FORM));
        assertTrue(found.getHeaders().get(0).isEnabled());
        assertEquals(1, found.getParameters().size());
        // A fresh request's basic auth username is the empty string, not null.
        assertEquals("", found.getBasicAuth().getUsername());
        assertTrue(found.getFormDataBody().getData().isEmpty());

        // The clone is saved under its own id, so the listing then holds two requests.
        store.saveRequest(clone);
        assertEquals(Set.of(request.getId(), clone.getId()), ids(store.getRequests()));
        store.deleteRequest(request.getId());
        assertFalse(store.findRequest(request.getId()).isPresent());
        assertEquals(Set.of(clone.getId()), ids(store.getRequests()));
    }

    /**
     * Each auth type and body type is selected and saved in turn, then every setting is checked at
     * once.
     */
    @Test
    void keepsEachAuthAndBodyKindThroughSaveAndFind() throws IOException {
        HttpRequest request = store.createRequest();
        request.getBasicAuth().setUsername("user");
        request.getBasicAuth().setPassword("pass");
        OAuth1 oAuth1 = request.getOAuth1();
        oAuth1.setAccessToken("token1");
        oAuth1.setConsumerKey("key");
        oAuth1.setConsumerSecret("secret");
        oAuth1.setNonce("nonce");
        oAuth1.setRealm("realm");
        // A fixed timestamp, compared after reload at the check further down.
        oAuth1.setTimestamp(1700000000L);
        oAuth1.setTokenSecret("tokenSecret");
        oAuth1.setVersion("1.0");
        request.getOAuth2().setAccessToken("token2");
        request.getIntegrateSessionAuth().setSessionId("session");
        request.getRawTextBody().setRawText("text");
        NameValuePair field = new NameValuePair("field", "1", PairType.FORM);
        field.setDescription("a field");
        field.setEnabled(false);
        request.getFormDataBody().getData().add(field);
        request.getFormUrlEncodedBody().getData().add(new NameValuePair("encoded", "2", PairType.FORM));
        request.getBinaryBody().setFilePath("/data/file.bin");

        // Each save overwrites the entry with the same id, so each find shows the type just
        // chosen; after the loop the last AuthType stays selected.
        for (AuthType authType : AuthType.values()) {
            request.setAuthType(authType);
            store.saveRequest(request);
            assertEquals(authType, store.findRequest(request.getId()).get().getAuth().getType());
        }
        for (BodyType bodyType : BodyType.values()) {
            request.setBodyType(bodyType);
            store.saveRequest(request);
            assertEquals(bodyType, store.findRequest(request.getId()).get().getBody().getBodyType());
        }

        // Settings for every auth and body kind are kept together, not only those of the selected
        // kind, as the checks below show.
        HttpRequest found = store.findRequest(request.getId()).get();
        OAuth1 foundOAuth1 = found.getOAuth1();
        assertEquals(List.of("user", "pass", "token1", "key", "secret", "nonce", "realm", "tokenSecret", "1.0"),
                List.of(found.getBasicAuth().getUsername(), found.getBasicAuth().getPassword(),
                        foundOAuth1.getAccessToken(), foundOAuth1.getConsumerKey(), foundOAuth1.getConsumerSecret(),
                        foundOAuth1.getNonce(), foundOAuth1.getRealm(), foundOAuth1.getTokenSecret(),
                        foundOAuth1.getVersion()));
        assertEquals(1700000000L, foundOAuth1.getTimestamp());
        // The signature method is never set in this test, yet it reads back as HMAC_SHA1.
        assertEquals(OAuth1.SignatureMethod.HMAC_SHA1, foundOAuth1.getSignatureMethod());
        assertEquals(List.of("token2", "session", "text", "/data/file.bin"),
                List.of(found.getOAuth2().getAccessToken(), found.getIntegrateSessionAuth().getSessionId(),
                        found.getRawTextBody().getRawText(), found.getBinaryBody().getFilePath()));
        NameValuePair foundField = found.getFormDataBody().getData().get(0);
        assertEquals(List.of("field", "1", "a field"),
                List.of(foundField.getName(), foundField.getValue(), foundField.getDescription()));
        // The disabled flag and the description of a form field survive the reload.
        assertFalse(foundField.isEnabled());
        assertEquals("encoded", found.getFormUrlEncodedBody().getData().get(0).getName());
    }

    @Test
    void loadsAPairWithoutDescription() throws IOException {
        HttpRequest request = store.createRequest();
        request.getHeaders().add(new NameValuePair("Accept", "*/*", PairType.HEADER));
        store.saveRequest(request);
        File file;
        // Looks for a file named by the request id plus ".request" within two levels below
        // java.io.tmpdir; get fails the test if none exists.
        try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(System.getProperty("java.io.tmpdir")), 2)) {
            file = files.filter(p -> p.endsWith(request.getId() + ".request")).findFirst().get().toFile();
        }
        ObjectMapper mapper = new ObjectMapper();
        // Rewrites the saved file with the header's description field taken out.
        ObjectNode root = (ObjectNode) mapper.readTree(file);
        ((ObjectNode) root.get("headers").get(0)).remove("description");
        mapper.writeValue(file, root);

        NameValuePair header = store.findRequest(request.getId()).get().getHeaders().get(0);
        // The missing description reads back as the empty string rather than null.
        assertEquals(List.of("Accept", "*/*", ""), List.of(header.getName(), header.getValue(), header.getDescription()));
    }

    @Test
    void findsADraftOnceAndLeavesTheSavedRequestAsItIs() throws IOException {
        HttpRequest request = savedRequest("Saved");
        request.setName("Draft");
        // temporarySave keeps the changed name apart, so the listing and findRequest still show
        // "Saved".
        store.temporarySave(request);

        assertEquals(List.of("Saved"), store.getRequests().stream().map(HttpRequest::getName).collect(Collectors.toList()));
        assertEquals("Saved", store.findRequest(request.getId()).get().getName());
        HttpRequest draft = store.findTemporaryRequest(request.getId()).get();
        assertEquals(List.of(request.getId(), "Draft"), List.of(draft.getId(), draft.getName()));
        // The second lookup finds nothing, so reading a draft also removes it.
        assertFalse(store.findTemporaryRequest(request.getId()).isPresent());
    }

    @Test
    void savesFindsListsAndDeletesGroupsWithTheirRequests() throws IOException {
        RequestGroup group = store.createGroup();
        group.setName("Shop");
        group.setDescription("Shop calls");
        // The group holds requests that were already saved, and they come back in the order first,
        // second.
        group.getRequests().addAll(List.of(savedRequest("first"), savedRequest("second")));
        store.saveGroup(group);

        RequestGroup found = store.findGroup(group.getId()).get();
        assertEquals(List.of("Shop", "Shop calls"), List.of(found.getName(), found.getDescription()));
        assertEquals(List.of("first", "second"),
                found.getRequests().stream().map(HttpRequest::getName).collect(Collectors.toList()));
        assertEquals(List.of(group.getId()),
                store.getGroups().stream().map(RequestGroup::getId).collect(Collectors.toList()));

        // Deleting the found copy removes the group, and afterwards the listing of requests is
        // empty as well.
        store.deleteGroup(found);
        assertFalse(store.findGroup(group.getId()).isPresent());
        assertTrue(store.getGroups().isEmpty());
        assertTrue(store.getRequests().isEmpty());
    }

    @Test
    void dropsGroupMembersWhoseRequestIsDeletedAndRejectsANullId() throws IOException {
        HttpRequest deleted = savedRequest("deleted");
        HttpRequest kept = savedRequest("kept");
        RequestGroup group = store.createGroup();
        group.getRequests().addAll(List.of(deleted, kept));
        store.saveGroup(group);
        // After the request is deleted, finding the group again lists only the request that was
        // kept.
        store.deleteRequest(deleted.getId());

        assertEquals(Set.of(kept.getId()), ids(store.findGroup(group.getId()).get().getRequests()));
        // A null id makes findRequest throw NullPointerException.
        assertThrows(NullPointerException.class, () -> store.findRequest(null));
    }
}
