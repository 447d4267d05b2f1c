/*
 * Reads an unknown-response element. Its child element becomes a Response, which on completion is
 * persisted and attached to the stored Traffic row with id serviceImageId, as the conversational
 * or the stateless unknown response depending on ucrResponse.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

/**
 * This is the context for an unknown response as a service image element.
 * If ucrResponse, then it implies that it is UnknownConversationalRequestResponse, 
 * otherwise it implies UnknownStatelessRequestResponse
 */
public final class UnknownResponseContext extends DocumentParser.Context {
  private Long serviceImageId;
  private Response response;
  private boolean ucrResponse;
  
  public UnknownResponseContext(Long serviceImageId, boolean ucrResponse) {
    this.serviceImageId = serviceImageId;
    this.ucrResponse = ucrResponse;
  }
  
  @Override
  protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception {
    response = ResponseContext.createResponse(tag, attributes);
    return new ResponseContext(response);
  }
  
  /**
   * Persist, lookup and assignment share one committed JPA transaction, and clear() then detaches
   * everything. Each completed child is handled this way, so a later one replaces the earlier
   * assignment.
   */
  @Override
  protected void childElementComplete(String tag) {
    JpaUtil.getVSEUtil().getEm().getTransaction().begin();
    JpaUtil.getVSEUtil().getEm().persist(response);
    Traffic serviceImage = JpaUtil.getVSEUtil().getEm().find(Traffic.class, serviceImageId);
    if (ucrResponse)
      serviceImage.setUnknownConversationalRequestResponse(response);
    else
      serviceImage.setUnknownStatelessRequestResponse(response);
    JpaUtil.getVSEUtil().getEm().getTransaction().commit();
    JpaUtil.getVSEUtil().getEm().clear();
  }
}
