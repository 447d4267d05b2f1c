/*
 * Exposes two static lookups keyed by a VSI file path, the service image name and the read service
 * image, as instance methods that delegate unchanged to their context classes.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageNameContext;

public class ServiceImageProvider {

    public String getServiceImageName(String vsiFilePath) {
        return ServiceImageNameContext.getServiceImageName(vsiFilePath);
    }

    public ServiceImage readServiceImage(String vsiFilePath) {
        return ServiceImageContext.readServiceImage(vsiFilePath);
    }
}
