/*
 * Stores one data node on a request as an attribute. The node's path is turned into the attribute
 * name by the injected converter. If the value's bytes pass the Base64 alphabet check, the name
 * gets an "_enc" suffix.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.google.common.base.Function;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;
import com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest.NodeHandler;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

/**
 * applies a data node on the original {@link Request} as an attribute
 *
 */
public class IMSSetNodeAsAttribute implements NodeHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    protected final Function<List<String>, String> pathToNameConverter;

    public IMSSetNodeAsAttribute(Function<List<String>, String> pathToNameConverter) {
        this.pathToNameConverter = pathToNameConverter;
    }

    @Override
    public boolean apply(Request request, @Nullable List<String> path, @Nullable String s) {
        ParameterList params = request.getAttributes();
        String name = pathToNameConverter.apply(path);
        // The check looks only at the characters used, so plain text can match. For example,
        // "ABCD" would be stored under name_enc, while "PAY!" would not, because of the "!". A
        // null value keeps the plain name.
        if (s != null && Base64.isArrayByteBase64(s.getBytes())) {
            name = name + "_enc";
        }
        // A null value is still put under the name. The attribute list is set back on the request
        // after the put.
        params.put(name, s);
        request.setAttributes(params);
        // False is returned in every case.
        return false;
    }
}
