/*
 * Holds an edit request's Point location as its own copy, so later changes to a caller's Point
 * never reach this request. clone builds an empty request and fills it through initWith. equals
 * compares the base request, the type and the location.
 */
package com.obvelor.lisa.mobile.ui.edit.requests;

import com.obvelor.lisa.mobile.ui.edit.Request;
import com.obvelor.lisa.mobile.ui.utils.SwingUtils;
import com.obvelor.lisa.mobile.utils.ObjectUtils;

import java.awt.Point;

public class LocationRequest extends Request {
    private Point location;

    public LocationRequest() {
        this(null);
    }

    public LocationRequest(Point location) {
        setLocation(location);
    }

    /**
     * @see Object#clone()
     */
    @Override
    public LocationRequest clone() {
        // initWith returns this, so the new request can be filled and returned in one expression.
        return new LocationRequest().initWith(this);
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {        
        if (!(obj instanceof LocationRequest)) {
            return false;
        }
        
        if (!super.equals(obj)) {
            return false;
        }
        
        LocationRequest that = (LocationRequest) obj;
        
        if (!ObjectUtils.equal(this.getType(), that.getType())) {
            return false;
        }
        
        if (!SwingUtils.equal(getLocation(), that.getLocation())) {
            return false;
        }
        
        return true;
    }

    public Point getLocation() {
        return location;
    }

    /**
     * @see Request#initWith(Request)
     */
    @Override
    public LocationRequest initWith(Request request) {
        // A null source leaves this request unchanged and still returns it.
        if (request == null) {
            return this;
        }
        
        super.initWith(request);
        
        // For a source of any other Request subclass, only the base fields are copied and the
        // current location is kept.
        if (request instanceof LocationRequest) {
            LocationRequest that = (LocationRequest) request;
           
            Point thatLocation = that.getLocation();
            
            // Clone the Point
            setLocation((thatLocation == null) 
                    ? null 
                    : new Point(thatLocation));
        }
        return this;
    }

    public void setLocation(Point location) {
        // A null location is stored as null instead of being passed to the Point copy constructor.
        this.location = (location == null) 
                ? null
                : new Point(location);
    }
}
