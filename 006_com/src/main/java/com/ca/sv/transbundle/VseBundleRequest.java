/*
 * Adapts a VSE Request to BundleRequest. Every getter and setter delegates to the wrapped request,
 * and every setter also moves the last-modification instant forward. The static toRequest builds a
 * new Request from any BundleRequest. convertParameterListToMapOfStrings turns a ParameterList
 * into string values and is shared with the response adapter.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.BundleRequest;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.time.Instant;
import java.util.Map;
import java.util.stream.Collectors;

public class VseBundleRequest implements BundleRequest {

    /**
     * Set when this wrapper is constructed, not when the wrapped Request was made.
     */
    private Instant creation = Instant.now();

    /**
     * Starts equal to creation, so an unmodified wrapper reports the same instant for both.
     */
    private Instant modification = creation;

    private Request request;

    public VseBundleRequest( Request request) {
        this.request = request;
    }

    public Instant getCreationDate() {
        return creation;
    }

    @Override
    public Instant getLastModificationDate() {
        return modification;
    }


    @Override
    public String getOperation() {
        return request.getOperation();
    }

    public void setOperation(String operation) {
        request.setOperation(operation);
        mod();
    }

    @Override
    public Map<String, String> getArguments() {
        // A new map is built on each call, so edits to it do not reach the request; setArguments
        // is the way to write.
        return convertParameterListToMapOfStrings(request.getArguments());
    }

    public void setArguments(Map<String,String> arguments){
        // Cleared first so the request ends up holding only the given entries, with no earlier
        // ones left over.
        request.getArguments().clear();
        request.getArguments().addAll(arguments);
        mod();
    }

    @Override
    public Map<String, String> getAttributes() {
        return convertParameterListToMapOfStrings(request.getAttributes());
    }

    public void setAttributes(Map<String,String> attributes){
        request.getAttributes().clear();
        request.getAttributes().addAll(attributes);
        mod();
    }


    @Override
    public Map<String, String> getMetaData() {
        return convertParameterListToMapOfStrings(request.getMetaData());
    }

    public void setMetaData(Map<String,String> metaData){
        request.getMetaData().clear();
        request.getMetaData().addAll(metaData);
        mod();
    }


    @Override
    public boolean getBinary() {
        return request.isBinary();
    }

    public void setBinary(boolean binary) {
        request.setBinary(binary);
        mod();
    }

    @Override
    public String getCharset() {
        return request.getCharset();
    }

    public void setCharset(String charset) {
        request.setCharset(charset);
        mod();
    }

    @Override
    public byte[] getBody() {
        return request.getBodyAsByteArray();
    }

    public void setBody(byte[] body){
        request.setBody(body);
        mod();
    }

    /**
     * Runs only from this wrapper's setters, so direct changes to the wrapped Request do not move
     * the timestamp.
     */
    private void mod(){
            modification = Instant.now();
    }

    /**
     * Copies each field into a fresh Request; the charset goes to setBody together with the body
     * bytes.
     */
    static Request toRequest(BundleRequest bundleRequest){
        Request request = new Request();
        request.setOperation(bundleRequest.getOperation());
        request.getArguments().addAll(bundleRequest.getArguments());
        request.getAttributes().addAll(bundleRequest.getAttributes());
        request.getMetaData().addAll(bundleRequest.getMetaData());
        request.setBinary(bundleRequest.getBinary());
        request.setBody(bundleRequest.getBody(), bundleRequest.getCharset());

        return request;
    }
     static Map<String,String > convertParameterListToMapOfStrings(ParameterList paramList){

         // Each value becomes its toString(), e.g. key "id" with Integer value 7 gives "id" ->
         // "7". The raw Map cast lets the collected result be returned as Map<String,String>.
         Map<String, String> mapOfStrings = (Map) paramList.getAllKeyValuePairs().entrySet()
                 .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

        return mapOfStrings;
     }
}
