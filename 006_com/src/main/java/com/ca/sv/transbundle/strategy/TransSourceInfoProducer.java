package com.ca.sv.transbundle.strategy;

import java.net.URL;

/**
 * The strategies use this to make source info for a content object that has none.
 */
public interface TransSourceInfoProducer {

    /**
     * factory for creating a transsourceinfo instance
     * @param name  name of content object
     * @param url   url of the content object
     * @return  transsourceinfo
     */
    TransSourceInfo getInfo(String name, URL url);
}
