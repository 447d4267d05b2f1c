/*
 * Holds a snapshot of a stateful model Request as plain fields behind the VSRequest interface. The
 * constructor is private, so instances come from fromRequest. At construction each parameter list
 * becomes a key/value map, and the match tolerance is kept only as its code text.
 */
package com.ca.sv.vsbuilder;

import com.obvelor.lisa.vse.VSRequest;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A POJO representation of a VSRequest.
 */
class VSBuilderRequest implements VSRequest {
  private Map<String, Object> metaData;
  private boolean binary;
  private byte[] body;
  private String charset;
  private String operation;
  private Map<String, Object> arguments;
  private Map<String, Object> attributes;
  private String matchText;

  /**
   * Each ParameterList is turned into a map through getAllKeyValuePairs, so the metadata, argument
   * and attribute lists must all be non-null.
   */
  private VSBuilderRequest(ParameterList metaData, boolean binary, byte[] body, String charset, String operation, ParameterList arguments, ParameterList attributes, String matchText) {
    this.metaData = metaData.getAllKeyValuePairs();
    this.binary = binary;
    this.body = body;
    this.charset = charset;
    this.operation = operation;
    this.arguments = arguments.getAllKeyValuePairs();
    this.attributes = attributes.getAllKeyValuePairs();
    this.matchText = matchText;
  }

  @Override
  public Map<String, Object> getMetaData() {
    return metaData;
  }

  @Override
  public boolean isBinary() {
    return binary;
  }

  @Override
  public byte[] getBody() {
    return body;
  }

  /**
   * Binary bodies come back Base64-encoded. Text bodies are decoded with the stored charset, or
   * with the platform default when that charset name is not supported. A null body gives null.
   */
  public String getBodyAsString() {
    if (body == null) {
      return null;
    }

    if (isBinary()) {
      return Base64.encodeBytes(body);
    }
    else {
      try {
        return new String(body, charset);
      }
      catch (UnsupportedEncodingException uee) {
        return new String(body);  // try the default
      }
    }
  }

  @Override
  public String getCharset() {
    return charset;
  }

  @Override
  public String getOperation() {
    return operation;
  }

  @Override
  public Map<String, Object> getArguments() {
    return arguments;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  @Override
  public String getMatchText() {
    return matchText;
  }

  /**
   * matchText comes from the request's match tolerance code text, not from the body.
   */
  public static VSRequest fromRequest(Request request) {
    return new VSBuilderRequest(
        request.getMetaData(),
        request.isBinary(),
        request.getBodyAsByteArray(),
        request.getCharset(),
        request.getOperation(),
        request.getArguments(),
        request.getAttributes(),
        request.getMatchTolerance().getCodeText()
    );
  }
}
