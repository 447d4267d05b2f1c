/*
 * Carries a request type; equals, clone and initWith look only at that type.
 */
package com.obvelor.lisa.mobile.ui.edit;

import com.obvelor.lisa.mobile.utils.ObjectUtils;

public class Request{

    private Object type;

    public Request() {}

    @Override
    public Request clone() {
        // The copy holds the same type object as this one.
        return (new Request().initWith(this));
    }

    @Override
    public boolean equals( Object obj) {
        if (!(obj instanceof Request)) {
            return false;
        }
        Request that = (Request)obj;
        // Types are compared with ObjectUtils.equal.
        if (!ObjectUtils.equal(getType(), that.getType())) {
            return false;
        }
        return true;
    }

    public Object getType() {
        return type;
    }

    public Request initWith( Request that) {
        // A null source leaves this request unchanged.
        if (that == null) {
            return this;
        }
        setType(that.getType());
        return this;
    }

    public void setType( Object type) {
        this.type = type;
    }
}
