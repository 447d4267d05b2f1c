package com.obvelor.lisa.esb.webmethods.idata;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * this class is a wrapper for an IData object
 * 
 */
public class IDataWrapper implements com.obvelor.lisa.core.helpers.esb.IDataWrapperBase {
    /**
     * The field is public and can be set either directly or through setIdata.
     */
    public IData idata;
    public IDataWrapper() {
        
    }
    
    public IDataWrapper(IData idata) {
        this.idata = idata;
    }
    
    /**
     * set the IData to wrap around this object
     * @param idata
     */
    public void setIdata(IData idata) {
        this.idata = idata;
    }
    
    /**
     * get the Wrapped IData object
     * @return the wrapped IData
     */
    public IData getIdata() {
        return idata;
    }
    
    /**
     * special function to get the LISAINT2 (LISA internal) value of the IData structure
     * @return the LISAINT2 value, or null if there is no wrapped IData
     */
    public String getLISAIntCompressedEncodedValue() {
        String tag = "LISAINT2";
        
        if(idata != null) {
           // Reads only the top-level "LISAINT2" key; the cast fails if that value is not a
           // String, and a missing key gives null.
           IDataCursor cursor = idata.getCursor();
           try {
               Object lint = IDataUtil.get(cursor, tag);
               return (String)lint;
           } finally {
               cursor.destroy();
           }
        }
        return null;
    }

}
