/*
 * Holds the OAuth 1.0 values of a request as plain fields with no validation or signing of its
 * own. Every field starts null or 0 except the signature method. The inherited shallow clone gives
 * an independent copy, because every field is a string, an enum or a long.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * OAuth 1.0 authentication. The signature method starts as HMAC_SHA1.
 */
public class OAuth1 extends AbstractAuth {

    /**
     * HMAC_SHA1 is the only constant, so the setter can take that value or null and nothing else.
     */
    public enum SignatureMethod {
        HMAC_SHA1
    }

    private String accessToken;
    private String consumerKey;
    private String consumerSecret;
    private String nonce;
    private String realm;
    private SignatureMethod signatureMethod = SignatureMethod.HMAC_SHA1;
    /**
     * Stays 0 until set; nothing here fills it in or checks its range.
     */
    private long timestamp;
    private String tokenSecret;
    private String version;

    /**
     * A fixed answer that matches the OAUTH1 case, under which HttpRequest.getAuth returns this
     * object.
     */
    @Override
    public AuthType getType() {
        return AuthType.OAUTH1;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    public void setSignatureMethod(SignatureMethod signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
