/*
 * Holds url-encoded form fields as a live NameValuePair list; it has the same shape as
 * FormDataBody and differs only in the body type it reports.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A body sent as application/x-www-form-urlencoded fields.
 */
public class FormUrlEncodedBody extends AbstractHttpBody {
    private List<NameValuePair> data = new ArrayList<>();

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_URL_ENCODED;
    }

    public List<NameValuePair> getData() {
        return data;
    }

    /**
     * The copy holds copies of the fields.
     */
    @Override
    public FormUrlEncodedBody clone() {
        // Replaces the list that super.clone shared with one of copied pairs, so the copy's fields
        // can change without touching this body's.
        FormUrlEncodedBody copy = (FormUrlEncodedBody) super.clone();
        copy.data = data.stream().map(NameValuePair::clone).collect(Collectors.toList());
        return copy;
    }
}
