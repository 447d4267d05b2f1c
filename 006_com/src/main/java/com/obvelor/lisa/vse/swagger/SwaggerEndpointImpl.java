/*
 * Loads a Swagger document from a file path, a file: URL or a remote URL, and exposes what it
 * describes as one endpoint. The constructor parses the text and runs the schema resolver over the
 * model. It then derives the display URL, the request and response MIME type sets, and finally one
 * SwaggerMethodImpl per path and HTTP verb. Each method receives the endpoint-wide MIME sets and
 * the parsed model, so the sets must be built before the operations. Open and read failures
 * surface as SwaggerException with RESOURCE_OPEN_FAIL, and a document the parser cannot turn into
 * a model surfaces as RESOURCE_PARSE_FAIL.
 */
package com.obvelor.lisa.vse.swagger;

import com.obvelor.lisa.vse.swagger.helper.SwaggerSchemaResolver;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwaggerEndpointImpl implements SwaggerEndpoint {

    private final static Logger log = LoggerFactory.getLogger(SwaggerEndpointImpl.class);

    /**
     * Parsed model, set once in the constructor and shared with every SwaggerMethodImpl built from
     * it.
     */
    private Swagger mSwagger;

    /**
     * Union over all operations of the types each accepts; it is passed whole to every method, not
     * filtered per operation.
     */
    private Set<SwaggerMimeType> requestMimeTypes;

    private Set<SwaggerMimeType> responseMimeTypes;

    private List<SwaggerMethod> allOperations;

    private String displayUrl;

    public SwaggerEndpointImpl(String resource) {
        mSwagger = parse(resource);
        // A null model is reported as a parse failure rather than an open failure, because every
        // open or read problem has already thrown inside parse.
        if (mSwagger == null) {
            final String mLastError = "Failed to parse Swagger resource";
            log.debug(mLastError);
            throw new SwaggerException(mLastError, SwaggerException.Status.RESOURCE_PARSE_FAIL);
        }
        SwaggerSchemaResolver resolver = new SwaggerSchemaResolver(mSwagger);
        // Resolution runs before the values below are derived, so they read the model as the
        // resolver leaves it.
        resolver.resolve();
        displayUrl = createName();
        // Both MIME sets must exist before createAllOperations, which hands them to each method;
        // in the other order the methods would receive null sets.
        requestMimeTypes = createRequestMimeTypes();
        responseMimeTypes = createResponseMimeTypes();
        allOperations = createAllOperations();

    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerEndpoint#getDisplayUrl()
     */
    @Override
    public String getDisplayUrl() {
        return displayUrl;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerEndpoint#getAllOperations()
     */
    @Override
    public List<SwaggerMethod> getAllOperations() {
        return allOperations;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerEndpoint#getRequestMimeTypes()
     */
    @Override
    public Set<SwaggerMimeType> getRequestMimeTypes() {
        return requestMimeTypes;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerEndpoint#getResponseMimeTypes()
     */
    @Override
    public Set<SwaggerMimeType> getResponseMimeTypes() {
        return responseMimeTypes;
    }

    /**
     * Chooses the source from the shape of the name: if "://" remains after any file: prefix is
     * removed, the document is fetched over HTTP, otherwise it is read as a local file. Every
     * failure on the way throws, so a null return only comes from the parser itself.
     */
    private Swagger parse(String resourceName) {
        Swagger swagger = null;
        // Handle File URL Style of name:
        if (resourceName.toLowerCase().startsWith("file:/")) {
            // Drops the six characters of "file:/" (matched case-insensitively above), so
            // "file:/C:/My%20Dir/a+b.json" becomes "C:/My%20Dir/a+b.json", and decoding then gives
            // "C:/My Dir/a+b.json".
            resourceName = resourceName.substring(6);
            try {
                // Plus signs are escaped first so that URLDecoder keeps them literal instead of
                // turning them into spaces.
                resourceName = URLDecoder.decode(resourceName.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logAndThrowSwaggerException("Not able to read from: " + resourceName, e);
            }
        }

        if (resourceName.contains("://")) {
            // This is a URL, fetched over HTTP
            HttpGet request = new HttpGet(resourceName);
            // The client and the content stream are both closed by try-with-resources, and any
            // exception here, including from execute, becomes RESOURCE_OPEN_FAIL.
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                HttpResponse response = client.execute(request);
                try (InputStream inputStream = response.getEntity().getContent()) {
                    swagger = parse(inputStream);
                }
            } catch (Exception e) {
                logAndThrowSwaggerException("Failed to open and read URL: " + resourceName, e);
            }
        } else {

            File resourceFile = new File(resourceName);

            if (!resourceFile.isAbsolute()) {
                // Prepend '/' to make it like an absolute path:
                resourceFile = new File("/" + resourceName);
            }

            // First some checks on the file:
            if (!resourceFile.exists()) {
                // These checks throw before the stream is opened and outside the try below, so
                // each keeps its own message.
                logAndThrowSwaggerException("File does not exist: " + resourceName);
            }

            if (!resourceFile.isFile()) {
                logAndThrowSwaggerException("Not a file: " + resourceName);
            }

            if (!resourceFile.canRead()) {
                logAndThrowSwaggerException("Not allowed to read file: " + resourceName);
            }

            try (InputStream inputStream = new FileInputStream(resourceFile)) {
                swagger = parse(inputStream);
            } catch (Exception e) {
                logAndThrowSwaggerException("Failed to open and read stream for: " + resourceName, e);
            }
        }
        return swagger;
    }

    private void logAndThrowSwaggerException(String message) {
        logAndThrowSwaggerException(message, null);
    }

    /**
     * Always throws, with RESOURCE_OPEN_FAIL whatever the cause; callers depend on that to stop,
     * which is why parse can fall through to its return after calling it.
     */
    private void logAndThrowSwaggerException(String message, Exception e) {
        if (e == null) {
            log.debug(message);
        } else {
            log.debug(message, e);
        }
        throw new SwaggerException(message, SwaggerException.Status.RESOURCE_OPEN_FAIL);
    }

    private Swagger parse(InputStream inputStream) throws IOException {
        // Reads the whole stream into memory as UTF-8 before parsing; the caller owns and closes
        // the stream.
        String swaggerAsString = IOUtils.toString(inputStream, "UTF-8");
        return new SwaggerParser().parse(swaggerAsString);
    }

    /**
     * Builds one method per path and verb, in map iteration order; a null path map or a null
     * operation map adds nothing. For example, a path "/pets" with GET and POST yields two
     * methods.
     */
    private List<SwaggerMethod> createAllOperations() {
        List<SwaggerMethod> allMethods = new ArrayList<>();

        Map<String, Path> paths = mSwagger.getPaths();
        if (paths != null) {
            for (Entry<String, Path> entryPath : paths.entrySet()) {
                String pathName = entryPath.getKey();
                Path path = entryPath.getValue();
                Map<HttpMethod, Operation> operations = path.getOperationMap();
                if (operations != null) {
                    for (Entry<HttpMethod, Operation> entryOper : operations.entrySet()) {
                        HttpMethod httpMethod = entryOper.getKey();
                        Operation operation = entryOper.getValue();
                        SwaggerMethod swaggerMethod = new SwaggerMethodImpl(pathName, httpMethod, operation, requestMimeTypes, responseMimeTypes, mSwagger);
                        allMethods.add(swaggerMethod);
                    }
                }
            }
        }
        return allMethods;
    }

    /**
     * Unlike createAllOperations, this assumes non-null operation maps.
     */
    private Set<SwaggerMimeType> createRequestMimeTypes() {
        // Each operation adds the union of the global consumes list and its own, so a
        // document-wide type is included even for an operation that declares different ones.
        Set<SwaggerMimeType> mimeTypes = new HashSet<>();
        Map<String, Path> paths = mSwagger.getPaths();
        if (paths == null) {
            return mimeTypes;
        }
        for (Entry<String, Path> pathEntry : paths.entrySet()) {
            Path path = pathEntry.getValue();
            Map<HttpMethod, Operation> operations = path.getOperationMap();
            for (Entry<HttpMethod, Operation> operEnty : operations.entrySet()) {
                Operation operation = operEnty.getValue();
                mimeTypes.addAll(consolidateMimeTypes(mSwagger.getConsumes(), operation.getConsumes()));
            }
        }
        return mimeTypes;
    }

    /**
     * Same walk as createRequestMimeTypes, but over the global and per-operation produces lists.
     */
    private Set<SwaggerMimeType> createResponseMimeTypes() {
        Set<SwaggerMimeType> mimeTypes = new HashSet<>();
        Map<String, Path> paths = mSwagger.getPaths();
        if (paths == null) {
            return mimeTypes;
        }
        for (Entry<String, Path> pathEntry : paths.entrySet()) {
            Path path = pathEntry.getValue();
            Map<HttpMethod, Operation> operations = path.getOperationMap();
            for (Entry<HttpMethod, Operation> operEnty : operations.entrySet()) {
                Operation operation = operEnty.getValue();
                mimeTypes.addAll(consolidateMimeTypes(mSwagger.getProduces(), operation.getProduces()));
            }
        }
        return mimeTypes;
    }

    private String createName() {
        List<Scheme> schemes = mSwagger.getSchemes();
        String scheme = "http";
        if (schemes != null && schemes.size() > 0) {
            // Only the first scheme is used:
            scheme = schemes.get(0).toValue();
        }
        String mBase = mSwagger.getBasePath();
        if (mBase == null) {
            mBase = "/";
        }
        String host = mSwagger.getHost();
        if (host == null) {
            host = "localhost";
        }
        String url = scheme + "://" + host;
        String endPointName = url + mBase;
        return endPointName;
    }

    /**
     * Union of both lists, with unsupported strings dropped. For example, a global ["text/plain"]
     * with a null operation list maps to nothing and falls back to APPLICATION_JSON, so each
     * operation adds at least one type to the endpoint sets.
     */
    private Set<SwaggerMimeType> consolidateMimeTypes(List<String> defaultMimeTypes, List<String> specificMimeTypes) {
        Set<SwaggerMimeType> result = new HashSet<>();
        mapToSwaggerMimeType(defaultMimeTypes, result);
        mapToSwaggerMimeType(specificMimeTypes, result);
        if (result.isEmpty()) {
            // Default if no types are specified:
            result.add(SwaggerMimeType.APPLICATION_JSON);
        }
        return result;
    }

    /**
     * An unsupported or null entry makes find throw; it is logged and skipped so that one unknown
     * type does not stop the load.
     */
    private void mapToSwaggerMimeType(List<String> defaultMimeTypes, Set<SwaggerMimeType> result) {
        if (defaultMimeTypes != null) {
            for (String mimeType : defaultMimeTypes) {
                SwaggerMimeType foundMimeType = null;
                try {
                    foundMimeType = SwaggerMimeType.find(mimeType);
                } catch (SwaggerException ex) {
                    log.debug("MimeType:[" + mimeType + "] is not supported. " + ex.getMessage(), ex);
                }
                if (foundMimeType != null) {
                    result.add(foundMimeType);
                }
            }
        }
    }

}
