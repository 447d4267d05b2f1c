/*
 * Wraps a UDDI business service for one inquiry URL, built from a ServiceInfo find result or from
 * a full uddi4j BusinessService. Names are copied when the object is built; descriptions,
 * categories and binding templates are filled lazily and cached in their fields. When only a
 * ServiceInfo is held, descriptions and categories first fetch the full service by key through
 * UDDIInquisitor. They keep it in the service field, which both init methods then share.
 */
package com.obvelor.lisa.uddi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.KeyedReference;

public class BusinessService {

    private ServiceInfo serviceInfo;
    private BindingTemplate[] bindingTemplates;
    private LocalizedString[] names;
    private LocalizedString[] descriptions;
    private String inquiryURL;
    private org.uddi4j.datatype.service.BusinessService service;

    /**
     * Only names are filled here; descriptions and categories wait for their getters.
     */
    public BusinessService(String inquiryURL, ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        this.inquiryURL = inquiryURL;
        initNames(this.serviceInfo.getNameVector());
    }

    /**
     * Descriptions are read at once from the given service, and no registry call is needed because
     * service is already set.
     */
    public BusinessService(String inquiryURL, org.uddi4j.datatype.service.BusinessService service) {
        this.inquiryURL = inquiryURL;
        this.service = service;
        initNames(this.service.getNameVector());
        initDescriptions();
    }

    private void initNames(Vector nameVector) {
        List namesList = new ArrayList();
        for (int i = 0; i < nameVector.size(); i++) {
            Name name = (Name) nameVector.get(i);
            namesList.add(new LocalizedString(name));
        }
        names = (LocalizedString[]) namesList.toArray(new LocalizedString[0]);
    }

    private void initDescriptions() {
        try {
            // The fetched service is stored, so a later initCategories reuses it instead of asking
            // again.
            if (service == null) {
                service = UDDIInquisitor.getInstance().loadServiceByKey(inquiryURL, getKey());
            }

            Vector descriptionVector = service.getDescriptionVector();
            List descriptionsList = new ArrayList();
            for (int i = 0; i < descriptionVector.size(); i++) {
                Description description = (Description) descriptionVector.get(i);
                descriptionsList.add(new LocalizedString(description));
            }
            descriptions = (LocalizedString[]) descriptionsList.toArray(new LocalizedString[0]);
        } catch (Exception e) {
            log.error("Unable to load descritpions", e);
        }
    }

    private void initCategories() {
        try {
            if (service == null) {
                service = UDDIInquisitor.getInstance().loadServiceByKey(inquiryURL, getKey());
            }
            CategoryBag categoryBag = service.getCategoryBag();
            if (categoryBag != null) {
                Vector categoriesVector = categoryBag.getKeyedReferenceVector();
                List categoriesList = new ArrayList();
                for (int i = 0; i < categoriesVector.size(); i++) {
                    categoriesList.add(new TModelKeyReference((KeyedReference) categoriesVector.get(i)));
                }
                categories = (TModelKeyReference[]) categoriesList.toArray(new TModelKeyReference[0]);
            } else {
                // A service with no category bag gets an empty array, which stops getCategories
                // from loading again.
                categories = new TModelKeyReference[0];
            }
        } catch (Exception e) {
            log.error("Unable to load categories", e);
        }
    }
    /**
     * @return the binding templates of this service, loaded on first use
     */
    public BindingTemplate[] getBindingTemplates() throws Exception {
        if (bindingTemplates == null) {
            // serviceInfo takes priority even after initDescriptions or initCategories has fetched
            // the full service, so such an object still loads its binding templates through
            // UDDIInquisitor.
            if (serviceInfo != null) {
                bindingTemplates = UDDIInquisitor.getInstance().loadServiceBindingTemplates(inquiryURL, serviceInfo);
            } else {
                List bindingTemplateResult = new ArrayList();
                Vector vector = service.getBindingTemplates().getBindingTemplateVector();
                for (int i = 0; i < vector.size(); i++) {
                    // This local service holds a binding template and hides the field of the same
                    // name inside the loop.
                    org.uddi4j.datatype.binding.BindingTemplate service = (org.uddi4j.datatype.binding.BindingTemplate) vector.get(i);
                    bindingTemplateResult.add(new BindingTemplate(inquiryURL, service));
                }
                bindingTemplates = (BindingTemplate[]) bindingTemplateResult.toArray(new BindingTemplate[0]);
            }
        }
        return bindingTemplates;
    }

    /**
     * @return the first name, or an empty LocalizedString if there is none
     */
    public LocalizedString getName() {
        // Returns the first name only; with no names it builds a fresh empty LocalizedString in
        // the default locale on each call.
        if (names.length > 0) {
            return names[0];
        } else {
            return new LocalizedString("");
        }
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    /**
     * @return String
     */
    public String getKey() {
        // Key order is serviceInfo first, then service, else an empty string.
        if (serviceInfo != null) {
            return serviceInfo.getServiceKey();
        } else if (service != null) {
            return service.getServiceKey();
        }
        return "";
    }

    public String getInquiryURL() {
        return this.inquiryURL;
    }

    public LocalizedString[] getNames() {
        return names;
    }

    public LocalizedString[] getDescriptions() {
        if (descriptions == null) {
            initDescriptions();
        }
        return descriptions;
    }

    /**
     * @return Returns the categories, loading them on first use.
     */
    public TModelKeyReference[] getCategories() {
        if(categories == null){
            initCategories();    
        }
        return this.categories;
    }

    private TModelKeyReference[] categories;

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.uddi.BusinessService");
}
