/*
 * Gives access to a message body held as bytes or text, plus its metadata parameter list, charset
 * and binary flag; charset overloads read or set the body in a given encoding.
 */
package com.obvelor.lisa.asset.vse;

import com.obvelor.util.ParameterList;

import java.io.UnsupportedEncodingException;

public interface IBodyCarrier {
	abstract ParameterList getMetaData();

	abstract void setMetaData(ParameterList metaData);

	abstract String getCharset();

	abstract void setCharset(String charset);

	abstract boolean isBinary();

	abstract void setBinary(boolean isBinary);

	abstract byte[] getBodyAsByteArray();

	abstract byte[] getBodyAsByteArray(String charset) throws UnsupportedEncodingException;

	abstract void setBody(byte[] b);

	abstract void setBody(byte[] b, String charset);

	abstract String getBodyAsString();

	abstract void setBody(String s);

	abstract void setBody(String s, String charset);

}
