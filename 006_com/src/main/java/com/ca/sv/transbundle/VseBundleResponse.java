/*
 * Adapts a VSE Response to BundleResponse in the same way as the request adapter. Getters and
 * setters delegate to the wrapped response, setters refresh the modification instant, and
 * toResponse rebuilds a Response from any BundleResponse. Equality and hashing depend only on the
 * response id in string form.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.BundleResponse;
import com.obvelor.lisa.vse.stateful.model.Response;

import java.time.Instant;
import java.util.Map;

public class VseBundleResponse implements BundleResponse {

    private Instant creation = Instant.now();

    private Instant modification = creation;

    private Response response;

    public VseBundleResponse(Response response) {
        this.response = response;
    }

    @Override
    public String getId() {
        // The id is exposed as its decimal string, e.g. 42 becomes "42", and toResponse parses it
        // back with Long.valueOf.
        return String.valueOf(response.getId());
    }

    public Instant getCreationDate() {
        return creation;
    }

    @Override
    public Instant getLastModificationDate() {
        return modification;
    }

    @Override
    public Map<String, String> getMetaData() {
        return VseBundleRequest.convertParameterListToMapOfStrings(response.getMetaData());
    }

    public void setMetaData(Map<String,String> metaData){
        response.getMetaData().clear();
        response.getMetaData().addAll(metaData);
        mod();
    }

    @Override
    public boolean getBinary() {
        return response.isBinary();
    }

    public void setBinary(boolean binary) {
        response.setBinary(binary);
        mod();
    }

    @Override
    public String getCharset() {
        return response.getCharset();
    }

    public void setCharset(String charset) {
        response.setCharset(charset);
        mod();
    }

    @Override
    public byte[] getBody() {
        return response.getBodyAsByteArray();
    }

    public void setBody(byte[] body){
        response.setBody(body);
        mod();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Any BundleResponse implementation, not just this class, can be equal to this one when
        // its getId string matches.
        if (o == null || !(o instanceof BundleResponse)) return false;

        BundleResponse that = (BundleResponse) o;

        // A wrapper with a null response is equal only to itself.
        return response != null ? String.valueOf(response.getId()).equals(that.getId()) : false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal id strings give equal hashes, and a null response hashes to 0.
        return response != null ? String.valueOf(response.getId()).hashCode() : 0;
    }

    private void mod(){
        modification = Instant.now();
    }

    static Response toResponse(BundleResponse bundleResponse){
        Response response = new Response();
        // Long.valueOf throws NumberFormatException when the id is not a decimal number, e.g.
        // "abc".
        response.setId(Long.valueOf(bundleResponse.getId()));
        response.setBody(bundleResponse.getBody(),bundleResponse.getCharset());
        response.setBinary(bundleResponse.getBinary());
        response.getMetaData().addAll(bundleResponse.getMetaData());

        return response;
    }
}
