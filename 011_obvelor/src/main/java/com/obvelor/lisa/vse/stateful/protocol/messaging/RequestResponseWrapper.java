/*
 * Declares a message whose body can be set or read as text or as bytes, with a binary flag, plus
 * separate parameter lists for metadata, attributes and arguments.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.util.ParameterList;

public interface RequestResponseWrapper {

   void setBodyText(String body);

   String getBodyText();

   void setBodyBytes(byte[] bytes);

   byte[] getBodyBytes();

   boolean isBinary();

   ParameterList getMetaData();

   ParameterList getAttributes();

   ParameterList getArguments();
}
