/*
 * Element and attribute names for a page-graph XML document: a root element with page and
 * data-property sections, plus attributes for app, page and property details.
 */
package com.obvelor.lisa.mobile.crawler;

public interface VoyagerXmlConstants {

    String ROOT_TAG = "PageGraph";
    String PAGES_TAG = "Pages";
    String DATA_PROPERTIES_TAG = "DataProperties";
    String PROPERTY_TAG = "Property";

    String APP_ID_ATTR = "appId";
    String APP_FILE_ATTR = "appFile";
    String ASSET_URL_ATTR = "assetURL";
    String PAGE_ID_ATTR = "pageId";
    String PAGE_LOCATION_ATTR = "pageLocation";
    String XPATH_ATTR = "xpath";
    String LABEL_ATTR = "label";
    String TYPE_ATTR = "type";
    String SAMPLE_ATTR = "sample";

}
