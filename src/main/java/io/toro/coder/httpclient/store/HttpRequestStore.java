package io.toro.coder.httpclient.store;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Saves, finds and deletes requests and request groups.
 */
public interface HttpRequestStore {

    /**
     * Returns a new, unsaved request with a fresh id.
     */
    HttpRequest createRequest();

    void saveRequest(HttpRequest request) throws IOException;

    /**
     * Returns an unsaved copy of the request with a fresh id.
     */
    HttpRequest cloneRequest(HttpRequest request);

    /**
     * Saves a draft of the request beside the saved request, which it leaves as it is.
     */
    void temporarySave(HttpRequest request) throws IOException;

    Optional<HttpRequest> findRequest(String id);

    /**
     * Returns the draft of the request with the given id, and removes the draft.
     */
    Optional<HttpRequest> findTemporaryRequest(String id);

    void deleteRequest(String id);

    List<HttpRequest> getRequests();

    /**
     * Returns a new, unsaved group with a fresh id.
     */
    RequestGroup createGroup();

    /**
     * Saves the group with the ids of its requests; the requests themselves are saved on their own.
     */
    void saveGroup(RequestGroup group) throws IOException;

    Optional<RequestGroup> findGroup(String id);

    /**
     * Deletes the group and the requests it holds.
     */
    void deleteGroup(RequestGroup group);

    List<RequestGroup> getGroups();
}
