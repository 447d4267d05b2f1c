package com.obvelor.lisa.uddi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.TypeSafeEnum;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.uddi4j.UDDIException;
import org.uddi4j.datatype.binding.BindingTemplates;
import org.uddi4j.datatype.binding.TModelInstanceDetails;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.uddi4j.response.BusinessInfo;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.response.ServiceInfos;
import org.uddi4j.util.FindQualifiers;

/**
 * Helper used by the UDDI model used. Abstracts uddi communications with the
 * standard model.<br>
 * <b>NOTE:</b> We do not have a good interface check for data in this class.
 * That is a case where we shift off verification tothe UI layer. This differes
 * from most other model interfaces. We should verify data from hear for
 * potential outside use of this used to find uddi venodor implementations.
 */
public class UDDIInquisitor {

  /**
   * Shared by every lookup; the proxies themselves are built per call, so the class holds no
   * connection state.
   */
  static final private Log log = LogFactory.getLog("com.obvelor.lisa.uddi.UDDIInquisitor");
  private org.uddi4j.client.UDDIProxy udi4j;
  /**
   * Every proxy is built from these same properties, so changing them here changes the transport
   * and logging of every UDDI query this class makes.
   */
  static final private Properties UDDI4J_PROPS;

  static {
    UDDI4J_PROPS = new Properties();
    // Selects the Axis-based transport by class name; that class has to be on the classpath when a
    // proxy is first used.
    UDDI4J_PROPS.put("org.uddi4j.TransportClassName", "org.uddi4j.transport.ApacheAxisTransport");
    UDDI4J_PROPS.put("org.uddi4j.logEnabled", "true");
  }

  // The types of search that can be used
  static public class SearchType extends TypeSafeEnum {

    /**
     * Each search type pairs a localized display name with a fixed value; valueOf resolves by the
     * value, so these value strings must stay stable.
     */
    static public final SearchType BUSINESS_NAME = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.0", new String[0]), "businessName");
    static public final SearchType TMODEL_NAME = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.2", new String[0]), "tmodelName");
    static public final SearchType BUSINESS_KEY = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.4", new String[0]), "businessKey");
    static public final SearchType SERVICE_KEY = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.6", new String[0]), "serviceKey");
    static public final SearchType BINDING_KEY = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.8", new String[0]), "bindingKey");
    static public final SearchType TMODEL_KEY = new SearchType(ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.SearchType.str.10", new String[0]), "tmodelKey");

    /**
     * Typsafe enum obj constructor
     * 
     * @param name Dsiplay name of this
     * @param val The value
     */
    private SearchType(String name, @NonNls String val) {
      // The display name comes first and the stored value second.
      super(name, val);
    }

    /**
     * Convert the string name to the emum value
     * 
     * @param value The string name
     * @return the matching search type, or null if there is none
     */
    static public SearchType valueOf(@NonNls String value) {
      // An unknown value yields null rather than an exception, so callers must check the result.
      Object out = null;
      try {
        out = resolve(SearchType.class, value);
        return (SearchType) out;
      } catch (InvalidObjectException ex) {
        return null;
      }
    }
  } // end SearchType class

  // The type of search types as a primitive data array
  static public final SearchType[] SEARCH_TYPES = { SearchType.BUSINESS_NAME, SearchType.TMODEL_NAME, SearchType.BUSINESS_KEY, SearchType.SERVICE_KEY, SearchType.BINDING_KEY, SearchType.TMODEL_KEY };

  // single object
  static private UDDIInquisitor instance = new UDDIInquisitor();

  /*
   * Basic sing object methods
   */
  public static UDDIInquisitor getInstance() {
    // The instance is created eagerly during class initialization, so every caller shares one
    // object with no locking.
    return instance;
  }

  /*
   * life cycle methods
   */
  private UDDIInquisitor() {
  }

  /*
   * Query methods 
   */

  /*
   * public methods 
   */

  /*
   * Lookup basic businessEntity objects query using the name of the search
   * target
   */
  public BusinessEntity[] findBusinessByName(String inquiryURL, String name, int maxRows, int version, FindQualifier[] findQualifiers) throws Exception {

    // prep results
    List<BusinessEntity> results = new ArrayList<BusinessEntity>();

    // Only UDDIException is turned into a localized message below; any other exception, including
    // NullPointerException for a null findQualifiers array, passes through unchanged.
    try {
      // set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);
      // set top point
      proxy.setInquiryURL(inquiryURL);

      // add name to search by
      Vector names = new Vector();
      // The search always sends exactly one name, even when it is empty or null.
      names.add(new org.uddi4j.datatype.Name(name));

      FindQualifiers fqs = new org.uddi4j.util.FindQualifiers();

      Vector q = new Vector();
      // Each qualifier is rebuilt from its key alone, so only the key travels to the registry; an
      // empty array sends an empty qualifier list.
      for (int i = 0; i < findQualifiers.length; i++) {
        FindQualifier findQualifier = findQualifiers[i];
        org.uddi4j.util.FindQualifier tq = new org.uddi4j.util.FindQualifier(findQualifier.getKey());
        q.add(tq);
      }

      fqs.setFindQualifierVector(q);

      // query for results
      org.uddi4j.response.BusinessList businessList = proxy.find_business(names, /* discoveryURLs */null, /* IdentifierBag */null, /* categoryBag */null, /* tModelBag */null, /* FindQualifiers */fqs, /* maxRows */maxRows);

      // process the results
      java.util.Vector businessInfoVector = businessList.getBusinessInfos().getBusinessInfoVector();
      // for each infor record found
      for (int i = 0; i < businessInfoVector.size(); i++) {
        // maxRows is passed to the registry as is; the loop trusts the returned list and adds
        // every entry it finds.
        org.uddi4j.response.BusinessInfo businessInfo = (org.uddi4j.response.BusinessInfo) businessInfoVector.elementAt(i);

        // add the business entity found to the result
        results.add(new BusinessEntity(inquiryURL, businessInfo));
      }

    } catch (UDDIException e) {
      // This localized message is the fallback when the disposition report carries no error text.
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      // log the disposition report details; the last error text becomes the
      // message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      // A fault with no disposition report still gets logged and rethrown with the fallback
      // message.
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            // A later result overwrites an earlier one, so with several results the rethrown
            // message holds the text of the last one that has any.
            err = r.getErrInfo().getText();
          }
        }
      }

      // log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      // The original UDDIException stays attached as the cause, so stack traces keep the registry
      // fault.
      throw new Exception(err, e);
    }

    return results.toArray(new BusinessEntity[0]);
  }

  /*
   * Load a business's dependent services
   */
  public BusinessService[] loadBusinessServices(String inquiryURL, BusinessInfo businessInfo) throws Exception {

    // prep results
    List<BusinessService> servicesResult = new ArrayList<BusinessService>();

    // This reads data already inside businessInfo and makes no registry call; a business with no
    // service infos gives an empty array.
    ServiceInfos infos = businessInfo.getServiceInfos();
    if (infos != null) {
      for (int j = 0; j < infos.size(); j++) {
        org.uddi4j.response.ServiceInfo serviceInfo = infos.get(j);

        // add the service to the result
        servicesResult.add(new BusinessService(inquiryURL, serviceInfo));
      }
    }

    return servicesResult.toArray(new BusinessService[0]);
  }

  /*
   * Load a service and look for the binding templates
   */
  public BindingTemplate[] loadServiceBindingTemplates(String inquiryURL, ServiceInfo serviceInfo) throws Exception {
    // Each call builds its own proxy aimed at inquiryURL, so several registries can be queried
    // side by side.
    try {
      // set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      // set top point
      proxy.setInquiryURL(inquiryURL);

      // query for results
      org.uddi4j.response.ServiceDetail serviceDetail = proxy.get_serviceDetail(serviceInfo.getServiceKey());

      // process the results
      Vector services = serviceDetail.getBusinessServiceVector();

      // we should get only a few. Give up on anything not first
      org.uddi4j.datatype.service.BusinessService businessService = (org.uddi4j.datatype.service.BusinessService) services.get(0);

      // prep results
      List<BindingTemplate> bindTempResults = new ArrayList<BindingTemplate>();

      // get all binding templates
      BindingTemplates bindingTemplates = businessService.getBindingTemplates();

      // if there are any
      if (bindingTemplates != null) {
        // for each
        for (int k = 0; k < bindingTemplates.size(); k++) {

          // get binding template
          org.uddi4j.datatype.binding.BindingTemplate bindingTemplate = bindingTemplates.get(k);

          // add the service to the result
          bindTempResults.add(new BindingTemplate(inquiryURL, bindingTemplate));
        }
      }

      // Only the first service in the detail is used. An empty service list throws
      // ArrayIndexOutOfBoundsException, which escapes the UDDIException handler.
      return bindTempResults.toArray(new BindingTemplate[0]);

    } catch (UDDIException e) {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      // log the disposition report details; the last error text becomes the
      // message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      // log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }
  }

  /*
   * Load the TModels associated with a binding template
   */
  public TModel[] loadBindingTemplateTModels(String inquiryURL, org.uddi4j.datatype.binding.BindingTemplate bindingTemplate) throws Exception {

    // prep results
    List<TModel> tmodelResults = new ArrayList<TModel>();

    // get all the instance details
    TModelInstanceDetails details = bindingTemplate.getTModelInstanceDetails();

    // for each
    for (int l = 0; l < details.size(); l++) {
      // No registry call is made here; a binding template whose instance details are null throws
      // NullPointerException.
      TModelInstanceInfo instanceInfo = details.get(l);

      // add the tModel to the result
      tmodelResults.add(new TModel(inquiryURL, instanceInfo));
    }
    return tmodelResults.toArray(new TModel[0]);
  }

  /*
   * Lookup basic TModel objects query using the name of the search target
   */
  public TModel[] findTModelByName(String inquiryURL, String name, int maxRows, int version, FindQualifier[] findQualifiers) throws Exception {

    // prep results
    List<TModel> results = new ArrayList<TModel>();

    // findTModelByName shares its qualifier building and error handling with findBusinessByName.
    try {
      // set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      // set top point
      proxy.setInquiryURL(inquiryURL);

      FindQualifiers fqs = new org.uddi4j.util.FindQualifiers();

      Vector q = new Vector();
      for (int i = 0; i < findQualifiers.length; i++) {
        FindQualifier findQualifier = findQualifiers[i];
        org.uddi4j.util.FindQualifier tq = new org.uddi4j.util.FindQualifier(findQualifier.getKey());
        q.add(tq);
      }

      fqs.setFindQualifierVector(q);

      // query for results
      org.uddi4j.response.TModelList tModelList = proxy.find_tModel(/* Name */name, /* IdentifierBag */null, /* categoryBag */null, /* FindQualifiers */fqs, /* maxRows */maxRows);

      // process the results
      java.util.Vector infoVector = tModelList.getTModelInfos().getTModelInfoVector();
      // Every tModel info returned, up to maxRows, becomes its own TModel result.
      for (int i = 0; i < infoVector.size(); i++) {
        org.uddi4j.response.TModelInfo tmodelInfo = (org.uddi4j.response.TModelInfo) infoVector.elementAt(i);

        // add the tModel to the result
        results.add(new TModel(inquiryURL, tmodelInfo));
      }

    } catch (UDDIException e) {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      // log the disposition report details; the last error text becomes the
      // message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      // log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }

    return results.toArray(new TModel[0]);
  }

  /*
   * Query methods based on uddi keys
   */
  /*
   * Lookup basic busineEntity objects query using the key of the search target
   */
  public BusinessEntity findBusinessByKey(String inquiryURL, String key, int version, FindQualifier[] findQualifiers) throws Exception {

    // prep results
    BusinessEntity out = null;

    // version and findQualifiers are accepted but the key lookup does not send them.
    try {
      //set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      //set top point      
      proxy.setInquiryURL(inquiryURL);

      //query for results
      org.uddi4j.response.BusinessDetail businessDetail = proxy.get_businessDetail(key);

      //process the results
      Vector modelVector = businessDetail.getBusinessEntityVector();
      // When no entity matches, null is returned rather than an exception being thrown.
      if (modelVector.size() > 0) {
        org.uddi4j.datatype.business.BusinessEntity businessEntity = (org.uddi4j.datatype.business.BusinessEntity) modelVector.get(0);

        // Duplicates are only logged; the first entity wins.
        if (modelVector.size() > 1)
          log.warn("Found more then one businessEntity with key " + key + " - found " + modelVector.size());

        out = new BusinessEntity(inquiryURL, businessEntity);
      }

    } catch (UDDIException e)

    {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      //log the disposition report details; the last error text becomes the message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      //log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }

    return out;
  }

  /*
   * Lookup a businessService using the key of the search target
   */
  public BusinessService findServiceByKey(String inquiryURL, String key, int version, FindQualifier[] findQualifiers) throws Exception {

    // When loadServiceByKey finds nothing, a BusinessService is built around null.
    return new BusinessService(inquiryURL, loadServiceByKey(inquiryURL, key));
  }

  /*
   * Lookup service by key
   */
  public org.uddi4j.datatype.service.BusinessService loadServiceByKey(String inquiryURL, String key) throws Exception {
    // The raw uddi4j object is returned, or null when the key matches nothing.
    org.uddi4j.datatype.service.BusinessService out = null;
    try {
      //set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      //set top point      
      proxy.setInquiryURL(inquiryURL);

      //query for results
      org.uddi4j.response.ServiceDetail serviceDetail = proxy.get_serviceDetail(key);

      //process the results
      Vector modelVector = serviceDetail.getBusinessServiceVector();
      // With several matches only the first is kept and a warning is logged.
      if (modelVector.size() > 0) {
        out = (org.uddi4j.datatype.service.BusinessService) modelVector.get(0);

        if (modelVector.size() > 1)
          log.warn("Found more then one businessService with key " + key + " - found " + modelVector.size());
      }

    } catch (UDDIException e)

    {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      //log the disposition report details; the last error text becomes the message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      //log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }

    return out;
  }

  /*
   * Lookup basic BindingTemplate objects query using the key of the search
   * target
   */
  public BindingTemplate findBindingTemplateByKey(String inquiryURL, String key, int version, FindQualifier[] findQualifiers) throws Exception {

    // validate the inputs
    if (inquiryURL == null)
      return null;
    // A null or empty URL or key returns null before any network call is made.
    if (inquiryURL.length() == 0)
      return null;
    if (key == null)
      return null;
    if (key.length() == 0)
      return null;

    // prep results
    BindingTemplate out = null;

    try {
      // set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      // set top point
      proxy.setInquiryURL(inquiryURL);

      // query for results
      org.uddi4j.response.BindingDetail bindingDetail = proxy.get_bindingDetail(key);

      // process the results
      Vector modelVector = bindingDetail.getBindingTemplateVector();
      // Same handling as the other key lookups: null when nothing matches, the first entry when
      // there are several.
      if (modelVector.size() > 0) {
        org.uddi4j.datatype.binding.BindingTemplate bindingTemplate = (org.uddi4j.datatype.binding.BindingTemplate) modelVector.get(0);

        if (modelVector.size() > 1)
          log.warn("Found more then one bindingTemplate with key " + key + " - found " + modelVector.size());

        out = new BindingTemplate(inquiryURL, bindingTemplate);
      }

    } catch (UDDIException e)

    {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      // log the disposition report details; the last error text becomes the
      // message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      // log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }

    return out;
  }

  /*
   * Lookup basic TModel objects query using the key of the search target
   */
  public TModel findTModelByKey(String inquiryURL, String key, int version, FindQualifier[] findQualifiers) throws Exception {
    // An empty string is passed as the warning prefix.
    return findTModelByKey(inquiryURL, key, "");
  }

  // fetch the uddi tModel and wrap it in the model object
  private TModel findTModelByKey(String inquiryURL, String tModelKey, String tabs) throws Exception {
    // A null result is still wrapped, so a missing key gives a TModel built around null.
    org.uddi4j.datatype.tmodel.TModel out = findTModel(inquiryURL, tModelKey, tabs);
    return new TModel(inquiryURL, out);
  }

  // fetch the uddi tModel by key; tabs prefixes the warning message
  public org.uddi4j.datatype.tmodel.TModel findTModel(String inquiryURL, String tModelKey, String tabs) throws Exception {
    org.uddi4j.datatype.tmodel.TModel out = null;

    try {
      // set the proxy
      org.uddi4j.client.UDDIProxy proxy = new org.uddi4j.client.UDDIProxy(UDDI4J_PROPS);

      // set top point
      proxy.setInquiryURL(inquiryURL);

      // query for results
      org.uddi4j.response.TModelDetail tModelDetail = proxy.get_tModelDetail(tModelKey);

      // process the results
      Vector modelVector = tModelDetail.getTModelVector();
      // tabs only adds indentation to the warning line; it plays no part in the lookup.
      if (modelVector.size() > 0) {
        org.uddi4j.datatype.tmodel.TModel businessEntity = (org.uddi4j.datatype.tmodel.TModel) modelVector.get(0);

        if (modelVector.size() > 1)
          log.warn(tabs + "Found more then one tmodel with key " + tModelKey + " - found " + modelVector.size());

        out = businessEntity;

      }
    } catch (UDDIException e)

    {
      String err = ModuleWS.resources.get("autogen.uddi.UDDIInquisitor.str.0", new String[0]);
      // log the disposition report details; the last error text becomes the
      // message of the rethrown exception
      org.uddi4j.response.DispositionReport dr = e.getDispositionReport();
      if (dr != null) {
        log.debug("UDDIException faultCode:" + e.getFaultCode() + "\n operator:" + dr.getOperator() + "\n generic:" + dr.getGeneric());
        Vector resultVector = dr.getResultVector();
        for (int i = 0; i < resultVector.size(); i++) {
          org.uddi4j.response.Result r = (org.uddi4j.response.Result) resultVector.elementAt(i);
          log.debug("\n errno:" + r.getErrno());

          if (r.getErrInfo() != null) {
            log.debug("\n errCode:" + r.getErrInfo().getErrCode() + "\n errInfoText:" + r.getErrInfo().getText());
            err = r.getErrInfo().getText();
          }
        }
      }

      // log the general exception and send on
      log.error("UDDI exception during uddi quiery", e);
      throw new Exception(err, e);
    }
    return out;
  }
} // end class
