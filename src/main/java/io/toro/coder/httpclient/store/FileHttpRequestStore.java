/*
 * Persists HTTP requests and request groups as JSON files in one store directory, one file per id,
 * with the extension telling the two kinds apart. A save builds a Jackson tree through the toJson
 * overloads and writes it as UTF-8. A load creates a fresh object with the stored id and fills it
 * through the matching fromJson overloads, which expect the nodes toJson writes. Groups store only
 * member ids, so loading a group reads each member's file through findRequest. init must run
 * first, since it sets the mapper and the store directory.
 */
package io.toro.coder.httpclient.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.Files;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FileHttpRequestStore implements HttpRequestStore {
    /**
     * The extension separates file kinds in the shared directory; e.g. id "abc" maps to
     * "abc.request" or "abc.group".
     */
    private static final String GROUP_EXT = "group";
    private static final String REQUEST_EXT = "request";
    private static final String REQUESTS_NODE = "requests";
    private static final String BINARY_NODE = "binary";
    private static final String FORM_URL_ENCODED_NODE = "formUrlEncoded";
    private static final String FORM_DATA_NODE = "formData";
    private static final String RAW_TEXT_NODE = "rawText";
    private static final String OAUTH2_NODE = "oauth2";
    private static final String OAUTH1_NODE = "oauth1";
    private static final String BASIC_NODE = "basic";
    private static final String INTEGRATE_SESSION_NODE = "integrateSession";
    /**
     * Key names for the auth and body variants; every variant is saved, and the active kind is
     * recorded under authType and bodyType.
     */
    private static final String AUTH_TYPE_NODE = "authType";

    private static final Logger logger = LoggerFactory.getLogger(FileHttpRequestStore.class);

    // Suffix appended to a request's id to name its temporary file
    private static final String TMP = "-tmp";

    /**
     * Both fields stay null until init runs.
     */
    private ObjectMapper mapper;
    private IPath storePath;

    /**
     * Runs when the OSGi component is activated.
     */
    @Activate
    public void init(BundleContext bundleContext) {
        mapper = new ObjectMapper();

        // With a bundle, the store lives in a "requests" folder under the bundle's state location.
        // Without one, each call creates a new temporary directory, so files saved by an earlier
        // instance are not seen.
        if (bundleContext != null) {
            storePath = Platform.getStateLocation(bundleContext.getBundle()).append("requests");
            return;
        }

        storePath = new Path(Files.createTempDir().getAbsolutePath());
    }

    @Override
    public HttpRequest createRequest() {
        // The random UUID becomes the id and so the file base name; nothing is written until
        // saveRequest.
        return new HttpRequest(UUID.randomUUID().toString());
    }

    @Override
    public void saveRequest(HttpRequest request) throws IOException {
        ObjectNode root = mapper.createObjectNode();

        toJson(root, request);

        // Replaces any earlier file for the same id with the request's full current state.
        saveToFile(request, root.toString());
    }

    @Override
    public HttpRequest cloneRequest(HttpRequest request) {
        HttpRequest clone = request.clone();
        // A fresh id keeps a later save of the clone from overwriting the original's file.
        clone.setId(UUID.randomUUID().toString());
        return clone;
    }

    @Override
    public void temporarySave(HttpRequest request) throws IOException {
        ObjectNode root = mapper.createObjectNode();

        toJson(root, request);

        // E.g. id "abc" is written to "abc-tmp.request", apart from "abc.request", so a temporary
        // save never replaces the saved copy.
        File file = getRequestFile(request.getId() + TMP);

        try {
            FileUtils.write(file, root.toString(), "UTF-8");
        } catch (IOException e) {
            logger.error(String.format("Failed to save temporary request request '%s' (%s) to file",
                    request.getName(),
                    request.getId()), e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public Optional<HttpRequest> findRequest(String id) {
        Objects.requireNonNull(id, "null id");

        File requestFile = getRequestFile(id);
        // A missing file and an IOException both give an empty result. Only IOException is caught,
        // so a runtime exception from fromJson, such as an unknown enum name, reaches the caller.
        if (requestFile.exists()) {
            try {
                HttpRequest request = new HttpRequest(id);

                JsonNode root = mapper.readTree(requestFile);

                fromJson(request, root);

                return Optional.of(request);
            } catch (IOException e) {
                logger.error(String.format("Failed to retrieve request with id '%s'", id), e);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<HttpRequest> findTemporaryRequest(String id) {
        File requestFile = getRequestFile(id + TMP);
        if (requestFile.exists()) {
            try {
                // The request keeps the plain id, not the "-tmp" one, so saving it writes the real
                // request file.
                HttpRequest request = new HttpRequest(id);

                JsonNode root = mapper.readTree(requestFile);

                fromJson(request, root);

                return Optional.of(request);
            } catch (IOException e) {
                logger.error(String.format("Failed to retrieve temporary request with id '%s'", id), e);
            } finally {
                // The file is deleted whether or not parsing succeeded, so each temporary copy can
                // be read only once.
                requestFile.delete();
            }
        }

        return Optional.empty();
    }

    @Override
    public void deleteRequest(String id) {
        File requestFile = getRequestFile(id);
        if (requestFile.exists()) {
            // Only the request file goes; a group listing this id drops it on its next load
            // because findRequest then finds nothing.
            requestFile.delete();
        }
    }

    @Override
    public List<HttpRequest> getRequests() {
        List<HttpRequest> requests = new ArrayList<>();

        File dir = new File(storePath.toOSString());

        if (dir.exists() && dir.isDirectory()) {
            // Every "*.request" file matches, except temporary ones ending in "-tmp".
            for (File file : dir.listFiles(candidate -> REQUEST_EXT.equals(FilenameUtils.getExtension(candidate.getName()))
                    && !FilenameUtils.getBaseName(candidate.getName()).endsWith(TMP))) {
                // Unlike findRequest, every exception is caught per file, so a bad file is logged
                // and skipped while the rest still load.
                try {
                    // The base name is the id, matching how getRequestFile builds the path.
                    String id = FilenameUtils.getBaseName(file.getName());

                    HttpRequest request = new HttpRequest(id);

                    JsonNode root = mapper.readTree(file);

                    fromJson(request, root);

                    requests.add(request);
                } catch (Exception e) {
                    logger.error(String.format("Failed to read request file '%s'", file.getAbsolutePath()), e);
                }
            }
        }

        return requests;
    }

    @Override
    public RequestGroup createGroup() {
        return new RequestGroup(UUID.randomUUID().toString());
    }

    @Override
    public void saveGroup(RequestGroup group) throws IOException {
        ObjectNode root = mapper.createObjectNode();

        toJson(root, group);

        // Only member ids are written, so member requests must be saved on their own to be found
        // when the group loads.
        saveToFile(group, root.toString());
    }

    @Override
    public Optional<RequestGroup> findGroup(String id) {
        Objects.requireNonNull(id, "null id");

        File groupFile = getGroupFile(id);
        if (groupFile.exists()) {
            try {
                RequestGroup group = new RequestGroup(id);

                JsonNode root = mapper.readTree(groupFile);

                fromJson(group, root);

                return Optional.of(group);
            } catch (IOException e) {
                logger.error(String.format("Failed to retrieve request with id '%s'", id), e);
            }
        }

        return Optional.empty();
    }

    @Override
    public void deleteGroup(RequestGroup group) {
        // Members are removed only when the group file existed, and they are taken from the passed
        // object rather than from disk.
        File groupFile = getGroupFile(group.getId());
        if (groupFile.exists()) {
            groupFile.delete();

            // Also clean requests in this group
            for (HttpRequest request : group.getRequests()) {
                deleteRequest(request.getId());
            }
        }
    }

    @Override
    public List<RequestGroup> getGroups() {
        List<RequestGroup> groups = new ArrayList<>();

        File dir = new File(storePath.toOSString());
        if (dir.exists() && dir.isDirectory()) {
            // Temporary files use the request extension, so no "-tmp" filter is needed for groups.
            for (File file : dir.listFiles(candidate -> GROUP_EXT.equals(FilenameUtils.getExtension(candidate.getName())))) {
                try {
                    String id = FilenameUtils.getBaseName(file.getName());

                    RequestGroup group = new RequestGroup(id);

                    JsonNode root = mapper.readTree(file);

                    // Each group reads its own member files, so a request listed in two groups
                    // loads as two separate objects.
                    fromJson(group, root);

                    groups.add(group);
                } catch (Exception e) {
                    logger.error(String.format("Failed to read request group file '%s'", file.getAbsolutePath()), e);
                }
            }
        }

        return groups;
    }

    private void toJson(ObjectNode node, HttpRequest request) {
        // The key "groupdId" must match the one read in fromJson; changing only one side loses the
        // group id on load.
        node.put("groupdId", request.getGroupId());
        node.put("name", request.getName());
        node.put("description", request.getDescription());
        node.put("url", request.getUrl());

        // Enum values are stored by toString and read back with valueOf, so the two must stay in
        // step.
        node.put("httpMethod", request.getHttpMethod().toString());

        ArrayNode parametersNode = node.putArray("parameters");
        for (NameValuePair parameter : request.getParameters()) {
            toJson(parametersNode.addObject(), parameter);
        }

        ArrayNode headersNode = node.putArray("headers");
        for (NameValuePair header : request.getHeaders()) {
            toJson(headersNode.addObject(), header);
        }

        //Auths
        node.put(AUTH_TYPE_NODE, request.getAuth().getType().toString());

        // All four auth variants are written whatever the active type is, so each keeps its fields
        // across a save and load.
        toJson(node.putObject(BASIC_NODE), request.getBasicAuth());
        toJson(node.putObject(OAUTH1_NODE), request.getOAuth1());
        toJson(node.putObject(OAUTH2_NODE), request.getOAuth2());
        toJson(node.putObject(INTEGRATE_SESSION_NODE), request.getIntegrateSessionAuth());

        // Bodies
        node.put("bodyType", request.getBody().getBodyType().toString());

        // As with auth, every body variant is saved, not just the active one.
        toJson(node.putObject(RAW_TEXT_NODE), request.getRawTextBody());
        toJson(node.putObject(FORM_DATA_NODE), request.getFormDataBody());
        toJson(node.putObject(FORM_URL_ENCODED_NODE), request.getFormUrlEncodedBody());
        toJson(node.putObject(BINARY_NODE), request.getBinaryBody());
    }

    private void toJson(ObjectNode node, BinaryBody binaryBody) {
        // Only the path is stored, not the file's bytes.
        node.put("filePath", binaryBody.getFilePath());
    }

    private void toJson(ObjectNode node, FormUrlEncodedBody formUrlEncodedBody) {
        ArrayNode dataNode = node.putArray("data");

        for (NameValuePair pair : formUrlEncodedBody.getData()) {
            toJson(dataNode.addObject(), pair);
        }
    }

    private void toJson(ObjectNode node, FormDataBody formDataBody) {
        ArrayNode dataNode = node.putArray("data");

        for (NameValuePair pair : formDataBody.getData()) {
            toJson(dataNode.addObject(), pair);
        }
    }

    private void toJson(ObjectNode node, RawTextBody rawTextBody) {
        node.put("rawText", rawTextBody.getRawText());
        node.put("type", rawTextBody.getType().toString());
    }

    private void toJson(ObjectNode node, OAuth2 oAuth2) {
        node.put("accessToken", oAuth2.getAccessToken());
    }

    private void toJson(ObjectNode node, OAuth1 oAuth1) {
        node.put("accessToken", oAuth1.getAccessToken());
        node.put("consumerKey", oAuth1.getConsumerKey());
        node.put("consumerSecret", oAuth1.getConsumerSecret());
        node.put("nonce", oAuth1.getNonce());
        node.put("realm", oAuth1.getRealm());
        node.put("signatureMethod", oAuth1.getSignatureMethod().toString());
        // Stored as a number; fromJson reads it with asLong, which turns a JSON null into 0.
        node.put("timestamp", oAuth1.getTimestamp());
        node.put("tokenSecret", oAuth1.getTokenSecret());
        node.put("version", oAuth1.getVersion());
    }

    private void toJson(ObjectNode node, BasicAuth basicAuth) {
        node.put("username", basicAuth.getUsername());
        node.put("password", basicAuth.getPassword());
    }

    private void toJson(ObjectNode node, IntegrateSessionAuth integrateSessionAuth) {
        node.put("sessionId", integrateSessionAuth.getSessionId());
    }

    private void toJson(ObjectNode node, NameValuePair pair) {
        // Every key here is required on load except description, which fromJson treats as
        // optional.
        node.put("enabled", pair.isEnabled());
        node.put("name", pair.getName());
        node.put("value", pair.getValue());
        node.put("description", pair.getDescription());
        node.put("pairType", pair.getPairType().toString());
        node.put("valueType", pair.getValueType().toString());
    }

    private void toJson(ObjectNode node, RequestGroup group) {
        node.put("name", group.getName());
        node.put("description", group.getDescription());

        // Save requests as ID only
        ArrayNode requestsNode = node.putArray(REQUESTS_NODE);
        for (HttpRequest request : group.getRequests()) {
            // Members are written as ids only, in list order.
            requestsNode.add(request.getId());
        }
    }

    private void fromJson(HttpRequest request, JsonNode node) {
        // asText("") turns a JSON null, written for a null string, into an empty string. A missing
        // key makes get return null and the call fails.
        request.setGroupId(node.get("groupdId").asText(""));
        request.setName(node.get("name").asText(""));
        request.setDescription(node.get("description").asText(""));
        // A null method falls back to GET; any other name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        request.setHttpMethod(HttpRequest.HttpMethod.valueOf(node.get("httpMethod").asText(HttpRequest.HttpMethod.GET.toString())));
        request.setUrl(node.get("url").asText(""));

        // The cast relies on the key holding an array, as toJson writes it.
        ArrayNode parameters = (ArrayNode) node.get("parameters");
        for (JsonNode parameterNode : parameters) {
            // Pairs are appended to whatever the new request's list already holds.
            request.getParameters().add(fromJson(parameterNode));
        }

        ArrayNode headers = (ArrayNode) node.get("headers");
        for (JsonNode headerNode : headers) {
            request.getHeaders().add(fromJson(headerNode));
        }

        // Authentication============================================================
        request.setAuthType(AbstractAuth.AuthType
                .valueOf(node.get(AUTH_TYPE_NODE).asText(AbstractAuth.AuthType.NO_AUTH.toString())));

        // Unlike integrateSession, these nodes and the body nodes below are read without a
        // presence check.
        fromJson(request.getBasicAuth(), node.get(BASIC_NODE));
        fromJson(request.getOAuth1(), node.get(OAUTH1_NODE));
        fromJson(request.getOAuth2(), node.get(OAUTH2_NODE));

        // Stored requests may lack this auth node
        if (node.has(INTEGRATE_SESSION_NODE)) {
            fromJson(request.getIntegrateSessionAuth(), node.get(INTEGRATE_SESSION_NODE));
        }

        // Request body===============================================================
        request.setBodyType(AbstractHttpBody.BodyType.valueOf(node.get("bodyType").asText(AbstractHttpBody.BodyType.RAW_TEXT.toString())));

        fromJson(request.getRawTextBody(), node.get(RAW_TEXT_NODE));
        fromJson(request.getFormDataBody(), node.get(FORM_DATA_NODE));
        fromJson(request.getFormUrlEncodedBody(), node.get(FORM_URL_ENCODED_NODE));
        fromJson(request.getBinaryBody(), node.get(BINARY_NODE));
    }

    private void fromJson(BinaryBody binaryBody, JsonNode node) {
        binaryBody.setFilePath(node.get("filePath").asText(""));
    }

    private void fromJson(FormDataBody formDataBody, JsonNode node) {
        ArrayNode dataNode = (ArrayNode) node.get("data");
        for (JsonNode pair : dataNode) {
            formDataBody.getData().add(fromJson(pair));
        }
    }

    private void fromJson(FormUrlEncodedBody formUrlEncodedBody, JsonNode node) {
        ArrayNode dataNode = (ArrayNode) node.get("data");
        for (JsonNode pair : dataNode) {
            formUrlEncodedBody.getData().add(fromJson(pair));
        }
    }

    private void fromJson(RawTextBody rawTextBody, JsonNode node) {
        rawTextBody.setRawText(node.get("rawText").asText(""));
        // A null type falls back to "RAW".
        rawTextBody.setType(RawTextBody.Type.valueOf(node.get("type").asText("RAW")));
    }

    private void fromJson(OAuth2 oAuth2, JsonNode node) {
        oAuth2.setAccessToken(node.get("accessToken").asText(""));
    }

    private void fromJson(IntegrateSessionAuth integrateSessionAuth, JsonNode node) {
        integrateSessionAuth.setSessionId(node.get("sessionId").asText(""));
    }

    private void fromJson(OAuth1 oAuth1, JsonNode node) {
        oAuth1.setAccessToken(node.get("accessToken").asText(""));
        oAuth1.setConsumerKey(node.get("consumerKey").asText(""));
        oAuth1.setConsumerSecret(node.get("consumerSecret").asText(""));
        oAuth1.setNonce(node.get("nonce").asText(""));
        oAuth1.setRealm(node.get("realm").asText(""));
        // defaultIfBlank also maps a stored empty string to HMAC_SHA1, which asText's default
        // alone would not, so "" loads as HMAC_SHA1 instead of failing in valueOf.
        oAuth1.setSignatureMethod(OAuth1.SignatureMethod.valueOf(StringUtils.defaultIfBlank(node.get("signatureMethod").asText("HMAC_SHA1"), "HMAC_SHA1")));
        oAuth1.setTimestamp(node.get("timestamp").asLong());
        oAuth1.setTokenSecret(node.get("tokenSecret").asText(""));
        oAuth1.setVersion(node.get("version").asText(""));
    }

    private void fromJson(BasicAuth basicAuth, JsonNode node) {
        basicAuth.setUsername(node.get("username").asText(""));
        basicAuth.setPassword(node.get("password").asText(""));
    }

    private NameValuePair fromJson(JsonNode node) {
        // asBoolean gives false for JSON null or for text that is not a boolean.
        boolean enabled = node.get("enabled").asBoolean();
        String name = node.get("name").asText("");
        String value = node.get("value").asText("");
        String description = "";
        // Pairs stored without a description load with an empty one.
        if (node.has("description")) {
            description = node.get("description").asText("");
        }

        NameValuePair.PairType pairType = NameValuePair.PairType.valueOf(node.get("pairType").asText(NameValuePair.PairType.FORM.toString()));
        NameValuePair.ValueType valueType = NameValuePair.ValueType.valueOf(node.get("valueType").asText(NameValuePair.ValueType.TEXT.toString()));

        // The constructor takes only name, value and pair type, so the remaining fields are set
        // afterwards.
        NameValuePair pair = new NameValuePair(name, value, pairType);

        pair.setDescription(description);
        pair.setEnabled(enabled);
        pair.setValueType(valueType);

        return pair;
    }

    private void fromJson(RequestGroup group, JsonNode node) {
        group.setName(node.get("name").asText(""));
        group.setDescription(node.get("description").asText(""));

        List<HttpRequest> requests = new ArrayList<>();
        ArrayNode requestsNode = (ArrayNode) node.get(REQUESTS_NODE);
        for (JsonNode requestId : requestsNode) {
            // Ids whose file is missing or unreadable are skipped, so a group can load with fewer
            // members than it lists.
            findRequest(requestId.asText("")).ifPresent(requests::add);
        }

        // Members are appended in stored order after the ones the new group already holds.
        group.getRequests().addAll(requests);
    }

    private void saveToFile(HttpRequest request, String data) throws IOException {
        File file = getRequestFile(request.getId());

        try {
            FileUtils.write(file, data, "UTF-8");
        } catch (IOException e) {
            logger.error(String.format("Failed to save request '%s' (%s) to file", request.getName(), request.getId()), e);
            // Rethrown after logging so saveRequest fails as well.
            throw e;
        }
    }

    private File getRequestFile(String id) {
        // addFileExtension appends a dot and the extension; e.g. "abc" becomes "abc.request" under
        // storePath.
        return new File(storePath.append(id)
                .addFileExtension(REQUEST_EXT)
                .toOSString());
    }

    private void saveToFile(RequestGroup group, String data) throws IOException {
        File file = getGroupFile(group.getId());

        try {
            FileUtils.write(file, data, "UTF-8");
        } catch (IOException e) {
            logger.error(String.format("Failed to save request group '%s' (%s) to file", group.getName(), group.getId()), e);
            // Rethrown after logging so saveGroup fails as well.
            throw e;
        }
    }

    private File getGroupFile(String id) {
        // Same naming as getRequestFile, with the group extension; e.g. "abc" becomes "abc.group".
        return new File(storePath.append(id)
                .addFileExtension(GROUP_EXT)
                .toOSString());
    }
}
