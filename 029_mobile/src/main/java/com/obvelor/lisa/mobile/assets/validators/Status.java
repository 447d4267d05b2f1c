/*
 * Defines a validation result with a type, category and text; OK is one shared instance created
 * when the interface loads.
 */
package com.obvelor.lisa.mobile.assets.validators;

import com.obvelor.lisa.mobile.assets.validators.impl.StatusImpl;

public interface Status extends Cloneable {

    public enum Type {
        ERROR,
        OK,
        WARNING;
    }

    public static final Status OK = new StatusImpl(Status.Type.OK);

    String getCategory();

    String getText();

    Status.Type getType();

}
