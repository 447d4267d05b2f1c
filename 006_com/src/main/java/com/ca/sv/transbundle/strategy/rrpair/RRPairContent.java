/*
 * Groups one request with the responses of the same transaction name and turns them into a
 * Transaction. Responses keep the order in which they are added, which becomes their order in the
 * promoted Transaction. The static predicates classify a content name as a request, a response, or
 * one of their metadata files. Metadata names are excluded before the request and response
 * patterns are tried.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.google.common.collect.Iterables;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a wrapper class for the object model for RRPair.
 * 
 * It contains and handles one request and 0 or more responses
 */
class RRPairContent {

    private String transactionName;
    private RequestContent requestContent;
    private List<ResponseContent> responseContents = new ArrayList<>();

    public RRPairContent(RequestContent requestContent) {
        this.requestContent = requestContent;
        transactionName = requestContent.getTransactionName();
    }

    public void addResponseContent(ResponseContent responseContent) {
        // The check is a case-sensitive equals, so "getzip" and "GetZip" are treated as different
        // transactions.
        if (!responseContent.getTransactionName().equals(transactionName)) {
            throw new RuntimeException("ResponseContent transaction name " + responseContent.getTransactionName()
                + "Does not match RRPairContent transactionName " + transactionName);
        }
        responseContents.add(responseContent);
    }

    public RequestContent getRequestContent() {
        return requestContent;
    }

    /**
     * Iterates the internal list in the order responses were added.
     */
    public Iterator<ResponseContent> getResponseContents() {
        return responseContents.iterator();
    }


    public String getTransactionName() {
        return transactionName;
    }

    public Transaction createTransaction() throws RRPairContentException {
        Request request = requestContent.createRequest();
        List<Response> responses = new ArrayList<>();
        for (ResponseContent responseContent : responseContents) {
            responses.add(responseContent.createResponse());
        }
        // Every response is built before promotion, so one failing response makes the whole
        // transaction fail. With no responses, promote receives an empty array.
        return Transaction.promote(request, Iterables.toArray(responses, Response.class));
    }

    // Static methods

    public static boolean isRequestOrResponse(String contentName) {
        return (isRequest(contentName) || isResponse(contentName));
    }

    /**
     * The default exclusion matters: "meta-req.properties" contains "-req." and so matches
     * NAME_PATTERN on its own.
     */
    public static boolean isRequest(String name) {
        return (!isRequestMetaData(name) && !isDefaultRequestMetaData(name)
            && RequestContent.NAME_PATTERN.matcher(name).matches());
    }

    public static boolean isRequestMetaData(String name) {
        return (name.endsWith(RequestContent.META_SUFFIX));
    }

    public static boolean isDefaultRequestMetaData(String name) {
        return (name.equals(RequestContent.META_DEFAULT_NAME));
    }

    public static boolean isResponse(String name) {
        return (!isResponseMetaData(name) && !isDefaultResponseMetaData(name)
            && ResponseContent.NAME_PATTERN.matcher(name).matches());
    }

    /**
     * The default response name is a literal here, while the request side uses
     * RequestContent.META_DEFAULT_NAME.
     */
    public static boolean isDefaultResponseMetaData(String name) {
        return (name.equals("meta-rsp.properties"));
    }

    public static boolean isResponseMetaData(String name) {
        return (ResponseContent.META_PATTERN.matcher(name).matches());
    }
}
