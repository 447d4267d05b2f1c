/*
 * Wraps each stateful model Response as a plain VSResponse that holds its metadata map, body,
 * charset and think time spec. fromResponses converts a whole list at once.
 */
package com.ca.sv.vsbuilder;

import com.obvelor.lisa.vse.VSResponse;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A POJO representation of a VSResponse.
 */
class VSBuilderResponse implements VSResponse {
  private Map<String, Object> metaData;

  private boolean binary;
  private byte[] body;

  private String charset;

  private String thinkTimeSpec;

  private VSBuilderResponse(ParameterList metaData, boolean binary, byte[] body, String charset, String thinkTimeSpec) {
    this.metaData = metaData.getAllKeyValuePairs();
    this.binary = binary;
    this.body = body;
    this.charset = charset;
    this.thinkTimeSpec = thinkTimeSpec;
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
   * Same rule as on the request side: a null body gives null, binary bodies are Base64-encoded,
   * and text is decoded with the charset or, if that name is unsupported, the platform default.
   */
  @Override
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
      catch(UnsupportedEncodingException uee) {
        return new String(body);  // try the default
      }
    }
  }

  @Override
  public String getCharset() {
    return charset;
  }

  @Override
  public String getThinkTimeSpec() {
    return thinkTimeSpec;
  }

  /**
   * Produces one VSBuilderResponse per Response in input order, collected into a LinkedList; an
   * empty list gives an empty list.
   */
  public static List<VSResponse> fromResponses(List<Response> responses) {
    return responses.stream()
            .map(response -> new VSBuilderResponse(
                response.getMetaData(),
                response.isBinary(),
                response.getBodyAsByteArray(),
                response.getCharset(),
                response.getThinkTimeSpec()
            ))
            .collect(Collectors.toCollection(LinkedList::new));
  }
}
