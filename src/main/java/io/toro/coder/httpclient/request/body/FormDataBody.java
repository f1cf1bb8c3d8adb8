/*
 * Holds multipart form fields as a list of NameValuePair that callers edit in place through
 * getData.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A body sent as multipart/form-data fields.
 */
public class FormDataBody extends AbstractHttpBody {
    private List<NameValuePair> data = new ArrayList<>();

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_DATA;
    }

    public List<NameValuePair> getData() {
        return data;
    }

    /**
     * The copy holds copies of the fields.
     */
    @Override
    public FormDataBody clone() {
        // super.clone leaves both bodies sharing one list, so it is replaced with copied pairs;
        // without this, edits to either body's fields would show up in both.
        FormDataBody copy = (FormDataBody) super.clone();
        copy.data = data.stream().map(NameValuePair::clone).collect(Collectors.toList());
        return copy;
    }
}
