package com.obvelor.lisa.editor;

import com.obvelor.util.ParameterList;

import java.io.Serializable;

/**
 * Custom HTTP headers a step sends, as edited in an {@link HTTPHeadersPanel}.
 */
public abstract class AbstractCustomHTTPHeaderInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public abstract ParameterList getHeaders();

    public abstract void setHeaders(ParameterList headers);
}
