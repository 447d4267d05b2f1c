/*
 * Wraps a uddi4j binding template for one inquiry URL. Its access point is copied when the object
 * is built, and its tModels are fetched through UDDIInquisitor only when first asked for. The
 * inquiry URL is kept so that this later lookup goes back to the same registry.
 */
package com.obvelor.lisa.uddi;

import org.uddi4j.datatype.binding.AccessPoint;

public class BindingTemplate {

    private org.uddi4j.datatype.binding.BindingTemplate bindingTemplate;
    private TModel[] tmodels;
    private UseTypeString accessPoint;
    private String inquiryURL;

    public BindingTemplate(String inquiryURL, org.uddi4j.datatype.binding.BindingTemplate bindingTemplate) {
        this.bindingTemplate = bindingTemplate;
        AccessPoint accessPoint = this.bindingTemplate.getAccessPoint();
        // The access point must be present, since its text and URL type are read here with no null
        // check.
        this.accessPoint = new UseTypeString(accessPoint.getText(), UseType.valueOf(accessPoint.getURLType()));
        this.inquiryURL = inquiryURL;
    }

    public String getKey() {
        return bindingTemplate.getBindingKey();
    }

    /**
     * @return the access point with its URL type
     */
    public UseTypeString getAccessPoint() {
        return accessPoint;
    }

    /**
     * @return the tModels of this binding template, loaded on first use
     * @throws Exception
     */
    public TModel[] getTModels() throws Exception {
        // The array is cached after the first non-null result, so later calls skip the registry.
        if (tmodels == null) {
            tmodels = UDDIInquisitor.getInstance().loadBindingTemplateTModels(inquiryURL, bindingTemplate);
        }
        return tmodels;
    }
    @Override
    public String toString() {
        return getKey();
    }
    
	public String getInquiryURL() {
		return inquiryURL;
	}
}
