/*
 * Groups requests under an id fixed at construction, with an editable name and description and a
 * live list of requests that callers add to directly.
 */
package io.toro.coder.httpclient.request.group;

import io.toro.coder.httpclient.request.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A named collection of requests.
 */
public class RequestGroup {
    private final String id;
    private String name;
    private String description;
    /**
     * Holds the request objects, not their ids; the reference is final but the list is mutable,
     * and getRequests returns it rather than a copy.
     */
    private final List<HttpRequest> requests = new ArrayList<>();

    public RequestGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<HttpRequest> getRequests() {
        return requests;
    }
}
