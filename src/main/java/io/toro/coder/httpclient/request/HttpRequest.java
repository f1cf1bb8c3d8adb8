/*
 * Models an editable HTTP request: id, group, name, URL and method, live lists of parameters and
 * headers, and one settings object for every auth kind and every body kind, all kept together.
 * authType and bodyType only choose which object getAuth and getBody hand back, so switching types
 * keeps what was entered for each kind. clone starts from a shallow super.clone and then replaces
 * every list and sub-object, so the copy can change on its own.
 */
package io.toro.coder.httpclient.request;

import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A request as the user edits it. It holds the settings of every auth and body kind at once; the
 * auth type and the body type choose the ones that are used. It starts as a GET with no auth and a
 * raw text body.
 */
public class HttpRequest implements Cloneable {

    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
    }

    /**
     * One shared instance with no fields, returned for NO_AUTH; it holds no settings, so nothing
     * on it can differ between requests.
     */
    private static final AbstractAuth NO_AUTH = new AbstractAuth() {
        @Override
        public AuthType getType() {
            return AuthType.NO_AUTH;
        }
    };

    private String id;
    private String groupId;
    private String name;
    private String description;
    private String url;
    private HttpMethod httpMethod = HttpMethod.GET;
    /**
     * getParameters and getHeaders return these lists themselves and there is no setter, so
     * callers edit them in place, as the example's add does; only clone puts new lists here.
     */
    private List<NameValuePair> parameters = new ArrayList<>();
    private List<NameValuePair> headers = new ArrayList<>();

    private AuthType authType = AuthType.NO_AUTH;
    private BasicAuth basicAuth = new BasicAuth();
    private OAuth1 oAuth1 = new OAuth1();
    private OAuth2 oAuth2 = new OAuth2();
    private IntegrateSessionAuth integrateSessionAuth = new IntegrateSessionAuth();

    private BodyType bodyType = BodyType.RAW_TEXT;
    private RawTextBody rawTextBody = new RawTextBody();
    private FormDataBody formDataBody = new FormDataBody();
    private FormUrlEncodedBody formUrlEncodedBody = new FormUrlEncodedBody();
    private BinaryBody binaryBody = new BinaryBody();

    public HttpRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public List<NameValuePair> getParameters() {
        return parameters;
    }

    public List<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * Returns the settings of the chosen auth type.
     */
    public AbstractAuth getAuth() {
        // A null authType makes this switch throw NullPointerException; NO_AUTH and any unlisted
        // type fall to default and get the shared NO_AUTH.
        switch (authType) {
        case BASIC:
            return basicAuth;
        case OAUTH1:
            return oAuth1;
        case OAUTH2:
            return oAuth2;
        case INTEGRATE_SESSION:
            return integrateSessionAuth;
        default:
            return NO_AUTH;
        }
    }

    /**
     * Changes only the selection; the other settings stay filled, so getBasicAuth still returns
     * the name set earlier after switching to OAUTH2.
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public BasicAuth getBasicAuth() {
        return basicAuth;
    }

    public OAuth1 getOAuth1() {
        return oAuth1;
    }

    public OAuth2 getOAuth2() {
        return oAuth2;
    }

    public IntegrateSessionAuth getIntegrateSessionAuth() {
        return integrateSessionAuth;
    }

    /**
     * Returns the body of the chosen body type.
     */
    public AbstractHttpBody getBody() {
        // RAW_TEXT and any unlisted type reach default and get rawTextBody, which matches the
        // starting bodyType; a null bodyType throws NullPointerException here.
        switch (bodyType) {
        case FORM_DATA:
            return formDataBody;
        case FORM_URL_ENCODED:
            return formUrlEncodedBody;
        case BINARY:
            return binaryBody;
        default:
            return rawTextBody;
        }
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public RawTextBody getRawTextBody() {
        return rawTextBody;
    }

    public FormDataBody getFormDataBody() {
        return formDataBody;
    }

    public FormUrlEncodedBody getFormUrlEncodedBody() {
        return formUrlEncodedBody;
    }

    public BinaryBody getBinaryBody() {
        return binaryBody;
    }

    /**
     * A deep copy with the same id: changing the copy leaves this request as it is.
     */
    @Override
    public HttpRequest clone() {
        try {
            // Copies every field shallowly, including id, groupId, method and both type
            // selections; the lines below then replace each shared reference so edits to the copy
            // don't reach this request.
            HttpRequest copy = (HttpRequest) super.clone();
            // Copying each pair is enough because a pair's name, value and pair type are final and
            // its other fields are immutable values.
            copy.parameters = parameters.stream().map(NameValuePair::clone).collect(Collectors.toList());
            copy.headers = headers.stream().map(NameValuePair::clone).collect(Collectors.toList());
            copy.basicAuth = (BasicAuth) basicAuth.clone();
            copy.oAuth1 = (OAuth1) oAuth1.clone();
            copy.oAuth2 = (OAuth2) oAuth2.clone();
            copy.integrateSessionAuth = (IntegrateSessionAuth) integrateSessionAuth.clone();
            copy.rawTextBody = (RawTextBody) rawTextBody.clone();
            // The two form bodies need no cast, since their clone overrides return their own type
            // and also copy their field lists; the rest use the base clone and are cast.
            copy.formDataBody = formDataBody.clone();
            copy.formUrlEncodedBody = formUrlEncodedBody.clone();
            copy.binaryBody = (BinaryBody) binaryBody.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // super.clone cannot throw here because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
