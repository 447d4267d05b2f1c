/*
 * Wraps a UDDI tModel for one inquiry URL, built from a full uddi4j TModel, a TModelInfo find
 * result or a TModelInstanceInfo from a binding. Each constructor fills a different subset of
 * fields. Any getter that finds its field null calls reloadTModel, which fetches the full tModel
 * by key through UDDIInquisitor and reruns initFromTModel to fill all the fields at once. getKey
 * reads from the first source present, taking tModel before instanceInfo before tmodelInfo.
 */
package com.obvelor.lisa.uddi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.OverviewDoc;
import org.uddi4j.datatype.OverviewURL;
import org.uddi4j.datatype.binding.InstanceDetails;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.uddi4j.response.TModelInfo;

public class TModel {

    private org.uddi4j.datatype.tmodel.TModel tModel;
    private LocalizedString name;
    private UseTypeString ovwURL;
    private LocalizedString[] overviewDescriptions;
    private LocalizedString[] descriptions;
    private String inquiryURL;
    private TModelInfo tmodelInfo;
    private TModelInstanceInfo instanceInfo;

    public TModel(String inquiryURL, org.uddi4j.datatype.tmodel.TModel tModel) {
        this.tModel = tModel;
        // initFromTModel reads only the tModel, so it works even though inquiryURL is assigned
        // after it.
        initFromTModel();
        this.inquiryURL = inquiryURL;
    }

    /**
     * Fills the name, overview URL, overview descriptions and descriptions from the held tModel,
     * overwriting any earlier values, so a reload replaces whatever a constructor set.
     */
    private void initFromTModel() {
        name = new LocalizedString(tModel.getName());
        OverviewDoc overviewDoc = tModel.getOverviewDoc();
        List descripts = new ArrayList();
        String s = "";
        if (overviewDoc != null) {
            OverviewURL overviewURL = overviewDoc.getOverviewURL();
            if (overviewURL != null) {
                s = overviewURL.getText();
            }
            Vector descriptionVector = overviewDoc.getDescriptionVector();
            for (int i = 0; i < descriptionVector.size(); i++) {
                Description description = (Description) descriptionVector.get(i);
                descripts.add(new LocalizedString(description));
            }
        }
        // On this path the overview URL is always set, with an empty string when there is no
        // overview document or it has no URL. It is always tagged WSDLINTERFACE.
        ovwURL = new UseTypeString(s, UseType.WSDLINTERFACE);
        overviewDescriptions = (LocalizedString[]) descripts.toArray(new LocalizedString[0]);

        // descriptions
        Vector descriptionVector = tModel.getDescriptionVector();
        List descriptionsList = new ArrayList();
        for (int i = 0; i < descriptionVector.size(); i++) {
            Description description = (Description) descriptionVector.get(i);
            descriptionsList.add(new LocalizedString(description));
        }
        descriptions = (LocalizedString[]) descriptionsList.toArray(new LocalizedString[0]);
    }

    /**
     * Only the name is set, so the first call to getOverviewURL, getOverviewDescriptions or
     * getDescriptions triggers a reload.
     */
    public TModel(String inquiryURL, TModelInfo tmodelInfo) {
        this.inquiryURL = inquiryURL;
        this.tmodelInfo = tmodelInfo;
        this.name = new LocalizedString(this.tmodelInfo.getName());
    }

    /**
     * The name is never set here, so getName always reloads; the overview URL and its descriptions
     * are set only when instance details with an overview document exist.
     */
    public TModel(String inquiryURL, TModelInstanceInfo instanceInfo) {
        this.inquiryURL = inquiryURL;
        this.instanceInfo = instanceInfo;
        String s = "";
        InstanceDetails details = instanceInfo.getInstanceDetails();
        if (details != null) {
            OverviewDoc overviewDoc = details.getOverviewDoc();
            if (overviewDoc != null) {
                OverviewURL overviewURL = overviewDoc.getOverviewURL();
                if (overviewURL != null) {
                    s = overviewURL.getText();
                }
                List descripts = new ArrayList();
                Vector descriptionVector = overviewDoc.getDescriptionVector();
                for (int i = 0; i < descriptionVector.size(); i++) {
                    Description description = (Description) descriptionVector.get(i);
                    descripts.add(new LocalizedString(description));
                }
                // This sits inside the overviewDoc check: an instance without details leaves
                // ovwURL null, and getOverviewURL then reloads.
                this.ovwURL = new UseTypeString(s, UseType.WSDLINTERFACE);
                overviewDescriptions = (LocalizedString[]) descripts.toArray(new LocalizedString[0]);
            }
        }
    }

    private void reloadTModel() throws Exception {
        // The key comes from the current source; after a successful reload tModel is set, so later
        // keys come from it.
        org.uddi4j.datatype.tmodel.TModel tModel = UDDIInquisitor.getInstance().findTModel(inquiryURL, getKey(), "");
        // If no tModel is found nothing changes, and the getter that asked returns its field,
        // which is still null.
        if (tModel != null) {
            this.tModel = tModel;
            initFromTModel();
        }
    }

    /**
     * @return the descriptions of the overview document
     */
    public LocalizedString[] getOverviewDescriptions() throws Exception {
        // A TModel built from the full tModel, or from instance info with an overview document,
        // already has this field and never reloads here.
        if (overviewDescriptions == null) {
            reloadTModel();
        }
        return overviewDescriptions;
    }

    public UseTypeString getOverviewURL() throws Exception {
        if (ovwURL == null) {
            reloadTModel();
        }
        return ovwURL;
    }

    /**
     * @return LocalizedString
     */
    public LocalizedString getName() throws Exception {
        if (name == null) {
            reloadTModel();
        }
        return name;
    }

    /**
     * @return java.lang.String
     */
    public String getKey() {
        if (tModel != null) {
            return tModel.getTModelKey();
        } else if (instanceInfo != null) {
            return instanceInfo.getTModelKey();
        }
        return tmodelInfo.getTModelKey();
    }

    public LocalizedString[] getDescriptions() throws Exception {
        if (descriptions == null) {
            reloadTModel();
        }
        return descriptions;
    }

    @Override
    public String toString() {
        try {
            // If the name cannot be loaded, the key is shown instead.
            return getName().toString();
        } catch (Exception e) {
            return getKey();
        }
    }

    /**
     * The inquiryURL where this belongs to
     * 
     * @return Returns the inquiryURL.
     */
    public String getInquiryURL() {
        return this.inquiryURL;
    }
}
