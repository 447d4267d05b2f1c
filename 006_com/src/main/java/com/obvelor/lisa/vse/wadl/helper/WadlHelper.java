/*
 * Loads a WADL document from a URL or a file path through SimpleParser and exposes its contents as
 * this package's endpoint, method, request, response and transaction objects. parse must succeed
 * first, because it stores the application node that getEndpoints and getBodyContent read. A
 * caller then passes an endpoint to getMethods, which walks the resource tree into a flat method
 * list. Each method then goes to getTransactions, which pairs every request variant and optional
 * query param subset with the method's responses. The method and transaction lists are instance
 * fields rebuilt on each call, and failure text is kept in mLastError.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.wadl.parser.core.ApplicationNode;
import com.obvelor.lisa.vse.wadl.parser.core.DocNode;
import com.obvelor.lisa.vse.wadl.parser.core.MethodNode;
import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;
import com.obvelor.lisa.vse.wadl.parser.core.RequestNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourceTypeNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourcesNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResponseNode;
import com.obvelor.lisa.vse.wadl.parser.impl.SimpleParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around the SimpleParser, designed to hide the Parser API behind a simplified
 * representation of the WADL contents.
 */
public class WadlHelper {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Status used for responses that declare no status (0), and for the default response added
     * when a method defines none.
     */
    public static final int HTTP_STATUS_OK = 200;

    /**
     * WADL parser status codes
     */
    public enum WADL_Status {
        SUCCESS,
        OPEN_FAIL,
        XML_PARSE_FAIL,
        WADL_PARSE_FAIL
    }

    /**
     * Set only by a successful parse and cleared at the start of each parse, so a failed parse
     * leaves it null.
     */
    private ApplicationNode mApplication = null;
    /**
     * Describes the most recent failure from parse or getEndpoints, and is reset to null when
     * parse starts.
     */
    private String mLastError = null;

    /**
     * Accumulator filled by recurseResources and addMethods, and replaced with a new list on every
     * getMethods call.
     */
    private List<WadlMethod> mMethods;

    /**
     * Accumulator for getTransactions, replaced with a new list on every call, so a returned list
     * is not changed by later calls.
     */
    private List<WadlTransaction> mTransactions;

    public String getLastError() { return mLastError; }

    /**
     * Returns SUCCESS only after the stream opens, the XML builds and the WADL structure parses.
     * Each stage that fails sets mLastError and returns its own status without running the later
     * stages.
     */
    public WADL_Status parse(String resourceName) {
        mApplication = null;
        mLastError = null;

        InputStream inputStream;

        // Anything with a scheme separator, or a file: URL, is opened through java.net.URL; every
        // other string is treated as a local file path.
        if (resourceName.contains("://") || resourceName.startsWith("file:/")) {
            try {
                URL url = new URL(resourceName);
                inputStream = url.openStream();
            } catch (IOException e) {
                mLastError = "Failed to open URL: " + resourceName;
                return WADL_Status.OPEN_FAIL;
            }
        } else {
            try {
                inputStream = new FileInputStream(resourceName);
            } catch (FileNotFoundException e) {
                mLastError = "Failed to open file: " + resourceName;
                return WADL_Status.OPEN_FAIL;
            }
        }

        SimpleParser wadlParser = new SimpleParser();

        // Two stages run here: buildDoc reads the stream as XML, then parse interprets that
        // document as WADL. The returned status therefore separates malformed XML from a document
        // that the WADL stage rejects.
        if (!wadlParser.buildDoc(inputStream)) {
            mLastError = "Failed to parse XML: " + wadlParser.getLastError();
            return WADL_Status.XML_PARSE_FAIL;
        }

        if (!wadlParser.parse()) {
            mLastError = "Failed to parse WADL: " + wadlParser.getLastError();
            return WADL_Status.WADL_PARSE_FAIL;
        }

        mApplication = wadlParser.getApplication();
        return WADL_Status.SUCCESS;
    }

    /**
     * Return a list of endpoints defined in the WADL.  A service may have more than one.
     * This should only be called after a successful parse.
     */
    public List<WadlEndpoint> getEndpoints() {
        // Returns null rather than an empty list when no parse has succeeded, so callers must tell
        // the two apart. An application with no resources nodes yields an empty list.
        if (mApplication == null) {
            mLastError = "WADL has not been parsed";
            return null;
        }

        List<WadlEndpoint> endpoints = new ArrayList<>();

        List<ResourcesNode> resourcesNodes = mApplication.getAllResources();
        if (resourcesNodes != null) {
            for (ResourcesNode resourcesNode : resourcesNodes) {
                endpoints.add(new WadlEndpoint(resourcesNode));
            }
        }

        return endpoints;
    }

    /**
     * Return a list of methods associated with the endpoint defined in the WADL.
     * This should only be called after a successful parse.
     */
    public List<WadlMethod> getMethods(WadlEndpoint endpoint) {

        // Starts from a fresh list on each call. It does not check that parsing succeeded, only
        // whether the endpoint has resources. Top-level resources start with no inherited params
        // and with the endpoint base, which always ends in '/'.
        mMethods = new ArrayList<>();

        List<ResourceNode> resources = endpoint.getResources();
        if (resources != null) {
            List<ParamNode> baseParams = new ArrayList<>();
            recurseResources(endpoint.getBase(), resources, baseParams);
        }

        return mMethods;
    }

    /**
     * Return a list of QA Transaction objects
     */
    public List<WadlTransaction> getTransactions(WadlMethod method, int maxOptionalQueryParams) {
        // At most 12 optional query params take part in the combinations, capping the subsets at
        // 2^12 = 4096 per request. Optional params beyond that limit are never added to any
        // transaction.
        if (maxOptionalQueryParams > 12) {
            maxOptionalQueryParams = 12;
        }

        mTransactions = new ArrayList<>();
        List<WadlRequest> requests = getRequests(method);

        int reqIndex = 0;
        for (WadlRequest request : requests) {
            // Create a list of request query parameters containing all the mandatory & a subset of the optional
            List<ParamNode> mandatoryParams = request.getMandatoryQueryParams();
            List<ParamNode> optionalParams = request.getOptionalQueryParams();

            // Responses are rebuilt for each request, so every request gets its own WadlResponse
            // objects.
            List<WadlResponse> responses = getResponses(method);

            int optionalCount = optionalParams.size();
            if (optionalCount > maxOptionalQueryParams) {
                optionalCount = maxOptionalQueryParams;
            }
            // Every subset of the first optionalCount optional params is enumerated as a bit mask.
            // With 2 optional params, i = 0..3 gives none, then the first, then the second, then
            // both.
            int combinations = (int) Math.pow(2, optionalCount);

            for (int i=0; i<combinations; i++) {
                // Unique set of params for this method
                List<ParamNode> params = new ArrayList<>(mandatoryParams); // Clone them
                for (int bit=0; bit<optionalCount; bit++) {
                    // Bit b of i selects optionalParams[b], so the order of WadlRequest's optional
                    // list decides which mask includes which param.
                    if ((i & (1<<bit)) != 0) {
                        params.add(optionalParams.get(bit));
                    }
                }

                // rspIndex counts responses within this subset and, together with reqIndex, gives
                // variable param values distinct suffixes in WadlParam.
                int rspIndex = 0;
                for (WadlResponse response : responses) {
                    WadlTransaction transaction = new WadlTransaction(method.getTemplateParams(), params, request, response, reqIndex, rspIndex);
                    mTransactions.add(transaction);

                    // If all segments have been replaced with fixed values then this request will always
                    // result in the same response, irrespective of the response index, so no point in
                    // checking any more.
                    if (transaction.isFixedRequest()) {
                        break;
                    } else {
                        rspIndex++;
                    }
                }
            }

            reqIndex++;
        }

        return mTransactions;
    }

    public String getBodyContent(WadlBody body) {
        // A non-null Apigee payload is returned as is. Otherwise the content comes from the
        // element's prefix:name form, or from the docs when the element has no prefix.
        if (body.getApigeeBody() != null) {
            return body.getApigeeBody();
        }

        String element = body.getElement();
        int idx = -1;
        if (element != null) {
            idx = element.indexOf(':');
        }
        if (idx == -1) {
            // No schema
            String docs = body.getDocs();
            // Returns null when the element has no prefix and the docs are null or empty.
            if (docs != null && !docs.isEmpty()) {
                return "DOCUMENTATION\n" + docs;
            }
            return null;
        }

        // For the element "ns1:order", idx is 3, so prefix is "ns1" and name is "order"; only the
        // first colon splits the element.
        String prefix = element.substring(0, idx);
        String name = element.substring(idx+1);

        // Needs a successful parse, because the prefix is resolved against the parsed application.
        String namespace = mApplication.getNamespaceByName(prefix);

        // An unresolved prefix is reported inside the returned string, not through mLastError.
        if (namespace == null) {
            return "ERROR: Namespace '" + prefix + "' not defined in Grammar section\n";
        }

        StringBuilder content = new StringBuilder();
        content.append("NAMESPACE: ").append(namespace).append("\n");
        content.append("NAME: ").append(name).append("\n");
        return content.toString();
    }

    /**
     * Depth-first walk that joins each resource path onto baseUri and adds that resource's methods
     * before descending into its children. Params accumulate down the tree through a copy made for
     * each resource, so siblings never see each other's params.
     */
    private void recurseResources(String baseUri, List<ResourceNode> resources, List<ParamNode> baseParams) {
        for (ResourceNode resource : resources) {
            String uri = resource.getPath();
            // baseUri always ends with '/', so a leading slash is dropped. Base "/api/" with path
            // "/orders" gives "/api/orders", and path "orders" gives the same result.
            if (uri.startsWith("/")) {
                uri = baseUri + uri.substring(1);
            } else {
                uri = baseUri + uri;
            }

            // Resource level resource types
            for (ResourceTypeNode resourceType : resource.getAllResourceTypes()) {
                // Methods and nested resources of a referenced resource type use only the type's
                // own params, not the params inherited from enclosing resources.
                if (resourceType != null) {
                    addMethods(uri, resourceType.getAllMethods(), resourceType.getAllParams());
                    recurseResources(uri + "/", resourceType.getAllResources(), resourceType.getAllParams());
                }
            }

            // Copying keeps the caller's baseParams unchanged for the next sibling in the loop.
            List<ParamNode> params = new ArrayList<>(baseParams);
            params.addAll(resource.getAllParams());

            addMethods(uri, resource.getAllMethods(), params);
            recurseResources(uri + "/", resource.getAllResources(), params);
        }
    }

    /**
     * Each method node becomes a WadlMethod carrying the full resource URI and the params in scope
     * at this level.
     */
    private void addMethods(String uri, List<MethodNode> methodNodes, List<ParamNode> resourceParams) {
        for (MethodNode methodNode : methodNodes) {
            WadlMethod method = new WadlMethod(methodNode.getName(), uri, resourceParams,
                    methodNode.getRequest(), methodNode.getAllResponses());
            mMethods.add(method);
        }

    }

    /**
     * Builds one request per request representation that has a media type. A request node with no
     * such representation still yields one request without a body, and a method without a request
     * node yields one request carrying only the method's params, so the list is never empty.
     */
    private List<WadlRequest> getRequests(WadlMethod method) {
        List<WadlRequest> requests = new ArrayList<>();

        RequestNode requestNode = method.getRequest();
        if (requestNode != null) {
            List<RepresentationNode> reps = requestNode.getAllRepresentations();
            for (RepresentationNode rep : reps) {
                if (rep.getMediaType() != null) {
                    requests.add(new WadlRequest(method.getParams(), requestNode.getAllParams(), rep));
                }
            }
            if (requests.size() == 0) {
                requests.add(new WadlRequest(method.getParams(), requestNode.getAllParams(), null));
            }
        } else {
            // With a lack of any method or request specific media type, use empty media type
            requests.add(new WadlRequest(method.getParams(), null, null));
        }
        return requests;
    }

    /**
     * Flattens the responses into one WadlResponse per representation that has a media type, or
     * one response without a body for a response node that has none. A default 200 response is
     * added when the method produces no responses at all.
     */
    private List<WadlResponse> getResponses(WadlMethod method) {
        List<WadlResponse> allResponses = new ArrayList<>();

        List<ResponseNode> responseNodes = method.getResponses();
        for (ResponseNode responseNode : responseNodes) {
            int status = responseNode.getStatus();
            if (status == 0) {
                status = HTTP_STATUS_OK; // Assume 200 unless config specifies another status value.
            }

            List<WadlResponse> responses = new ArrayList<>();
            List<RepresentationNode> reps = responseNode.getAllRepresentations();
            for (RepresentationNode rep : reps) {
                if (rep.getMediaType() != null) {
                    responses.add(new WadlResponse(status, responseNode.getAllParams(), rep));
                }
            }
            if (responses.size() == 0) {
                allResponses.add(new WadlResponse(status, responseNode.getAllParams(), null));
            } else {
                allResponses.addAll(responses);
            }
       }

        // If there are no valid responses defined for the method then it might be hard to generate
        // any code for the operation, so assume a default 200 OK for the response.
        if (allResponses.size() == 0) {
            allResponses.add(new WadlResponse(HTTP_STATUS_OK, new ArrayList<ParamNode>(), null));
        }
        return allResponses;
    }

    /**
     * Renders each doc as optional "Lang:", "Title:" and "Text:" lines, adding a newline only when
     * the text lacks one. A null list gives an empty string.
     */
    public static String docsToString(List<DocNode> docs) {
        if (docs == null) return "";
        StringBuilder docsStr = new StringBuilder();

        for (DocNode doc : docs) {
            String lang = doc.getXmlLang();
            if (lang != null) {
                docsStr.append("Lang: " + lang + "\n");
            }

            String title = doc.getTitle();
            if (title != null) {
                docsStr.append("Title: " + title + "\n");
            }

            String text = doc.getText();
            if (text != null) {
                docsStr.append("Text: " + text);
                if (!text.endsWith("\n")) {
                    docsStr.append("\n");
                }
            }
        }
        return docsStr.toString();
    }
}
