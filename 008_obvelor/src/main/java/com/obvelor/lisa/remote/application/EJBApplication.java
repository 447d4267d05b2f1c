package com.obvelor.lisa.remote.application;

import java.io.Serializable;
import java.net.URL;

/**
 * <code>EJBApplication</code> holds some info about a particular application server context.
 * <p>
 *
 */
public class EJBApplication extends J2EEApplication implements Serializable {

    /**
     * @param applicationXml
     */
    public EJBApplication(URL applicationXml) {
        // Config parsing and display-name setup all happen in the J2EEApplication constructor.
        super(applicationXml);
    }



}
