/*
 * Wraps a UDDI business for one inquiry URL, built either from a BusinessInfo find result or from
 * a full uddi4j BusinessEntity. Each constructor fills just one of the two source fields, and
 * getKey and getServices branch on which one is set. The name and descriptions are copied when the
 * object is built, while services are built on first request and then cached.
 */
package com.obvelor.lisa.uddi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.uddi4j.datatype.Description;
import org.uddi4j.response.BusinessInfo;

public class BusinessEntity {
    
    private BusinessInfo businessInfo;
    private BusinessService[] businessServices;
    private LocalizedString name;
    private LocalizedString[] descriptions;
    private String inquiryURL;
    private org.uddi4j.datatype.business.BusinessEntity businessEntity;

    /**
     * Leaves businessEntity null, so services later come from the registry through UDDIInquisitor.
     */
    public BusinessEntity(String inquiryURL, BusinessInfo businessInfo) {
        this.businessInfo = businessInfo;
        this.name = new LocalizedString(this.businessInfo.getDefaultName());
        this.inquiryURL = inquiryURL;
        initDescrptions(this.businessInfo.getDescriptionVector());
    }
    
    /**
     * Leaves businessInfo null, so services are taken from the entity's own service list with no
     * registry call.
     */
    public BusinessEntity(String inquiryURL, org.uddi4j.datatype.business.BusinessEntity businessEntity) {
        this.inquiryURL = inquiryURL;
        this.businessEntity = businessEntity;
        this.name = new LocalizedString(this.businessEntity.getDefaultName());
        initDescrptions(this.businessEntity.getDescriptionVector());
    }
    
    /**
     * Turns each uddi4j Description into a LocalizedString in vector order; an empty vector gives
     * an empty array, not null.
     */
    private void initDescrptions(Vector descriptionVector){
        List descriptionsList = new ArrayList();
        for (int i = 0; i < descriptionVector.size(); i++) {
            Description description = (Description) descriptionVector.get(i);
            descriptionsList.add(new LocalizedString(description));
        }
        descriptions = (LocalizedString[]) descriptionsList.toArray(new LocalizedString[0]);  
    }

    /**
     * @return BusinessService[]
     * @throws Exception
     */
    public BusinessService[] getServices() throws Exception {
        if (businessServices == null) {
            // The branch follows the constructor: an entity built from a BusinessInfo asks
            // UDDIInquisitor, while one built from a full entity wraps each embedded service with
            // the same inquiry URL.
            if(businessInfo != null){
                businessServices = UDDIInquisitor.getInstance().loadBusinessServices(inquiryURL, businessInfo);    
            }
            else{
                List servicesResult = new ArrayList();
                Vector vector = businessEntity.getBusinessServices().getBusinessServiceVector();
                for (int i = 0; i < vector.size(); i++) {
                    org.uddi4j.datatype.service.BusinessService service = (org.uddi4j.datatype.service.BusinessService) vector.get(i);
                    servicesResult.add(new BusinessService(inquiryURL, service));
                }
                businessServices = (BusinessService[]) servicesResult.toArray(new BusinessService[0]);
            }
        }
        return businessServices;

    }

    /**
     * @return LocalizedString
     */
    public LocalizedString getName() {
        return name;
    }

    
    public LocalizedString[] getDescriptions(){
        return descriptions;
    }
    
    @Override
    public String toString(){
        return getName().toString();
    }

    public String getKey() {
        // Reads the key from whichever source the constructor stored.
        if(businessInfo != null){
            return businessInfo.getBusinessKey();    
        }
        else{
            return businessEntity.getBusinessKey();
        }
    }

    /**
     * The inquiryURL where this belongs to
     * @return Returns the inquiryURL.
     */
    public String getInquiryURL() {
        return this.inquiryURL;
    }
}
