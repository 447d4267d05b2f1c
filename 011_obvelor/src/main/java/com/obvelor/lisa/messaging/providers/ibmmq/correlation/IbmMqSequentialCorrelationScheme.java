/*
 * A correlation scheme that adds no correlation data, so requests and responses pair up only in
 * the order they occur. One stateless object implements the client and service interfaces for both
 * building and runtime, and each of the four accessors returns that object. The runtime hooks
 * return null or false, or do nothing, so no ID is generated, stored, read or filtered on. Only
 * setupResponseStep changes the test: it turns the response node into an IBMMQStep with default
 * subscribe message properties and correlation-ID matching switched off. The three service-side
 * step builders return null.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * Allows you to mark a request and receive sequential without configuring an IBM MQ Native Client Correlation Scheme
 */
public class IbmMqSequentialCorrelationScheme implements CorrelationScheme, CorrelationScheme.ClientSideRuntime,
    CorrelationScheme.ClientSideBuilder,
    CorrelationScheme.ServiceSideRuntime,
    CorrelationScheme.ServiceSideBuilder {

  /** Instance of class */
  private final static IbmMqSequentialCorrelationScheme instance = new IbmMqSequentialCorrelationScheme();

  /**
   * Returns singleton instance of {@link IbmMqSequentialCorrelationScheme}
   *
   * @return singleton instance
   */
  public static IbmMqSequentialCorrelationScheme getInstance() {
    // The instance is created once at class load. The class has no other fields, so every caller
    // shares one object with no state.
    return instance;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getName()
   */
  @Override
  public String getName() {
    // The display name; getDescription gives the longer text for the same scheme.
    return "Sequential";
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getDescription()
   */
  @Override
  public String getDescription() {
    return "No correlation scheme.  Requests and responses are correlated solely by chronological order.";
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#isUsed(java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean isUsed(final Object extraData, final Object schemeData) {
    // Ignores both arguments and reports the scheme as in use for any input.
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getClientSideRuntime()
   */
  @Override
  public CorrelationScheme.ClientSideRuntime getClientSideRuntime() {
    // All four accessors return this object, since it implements each role interface itself.
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getClientSideBuilder()
   */
  @Override
  public CorrelationScheme.ClientSideBuilder getClientSideBuilder() {
    // Builder role on the client side, served by the same instance.
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getServiceSideRuntime()
   */
  @Override
  public CorrelationScheme.ServiceSideRuntime getServiceSideRuntime() {
    // Runtime role on the service side, served by the same instance.
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme#getServiceSideBuilder()
   */
  @Override
  public CorrelationScheme.ServiceSideBuilder getServiceSideBuilder() {
    // Builder role on the service side, served by the same instance.
    return this;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideRuntime#generateClientRequestCorrelationString
   * (com.obvelor.lisa.test.TestExec)
   */
  @Override
  public String generateClientRequestCorrelationString(final TestExec exec) throws LisaException {
    // No correlation string is generated, so the request carries no correlation value; the
    // matching setter does nothing.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideRuntime#setClientRequestCorrelationString(
   * java.lang.Object, com.obvelor.lisa.test.TestExec, java.lang.String)
   */
  @Override
  public void setClientRequestCorrelationString(final Object requestObject, final TestExec exec, final String correlationString)
      throws LisaException {}

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideRuntime#getClientRequestCorrelationString(
   * java.lang.Object, com.obvelor.lisa.test.TestExec, boolean)
   */
  @Override
  public String getClientRequestCorrelationString(final Object requestObject, final TestExec exec, final boolean newlyGenerated)
      throws LisaException {
    // Any request yields null, whether or not a value was newly generated.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideRuntime#setupClientResponseReceiver
   * (com.obvelor.lisa.asset.Asset, com.obvelor.lisa.test.TestExec, java.lang.String)
   */
  @Override
  public boolean setupClientResponseReceiver(final Asset<?> receiverAsset, final TestExec exec, final String correlationString)
      throws LisaException {
    // The receiver asset is left unconfigured, with no selection set on it, and false is returned.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideRuntime#getClientResponseCorrelationString(
   * java.lang.Object, com.obvelor.lisa.test.TestExec)
   */
  @Override
  public String getClientResponseCorrelationString(final Object responseObject, final TestExec exec) throws LisaException {
    // Responses yield no correlation string either, so nothing ties a response to a particular
    // request.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideBuilder#requiresSeparateRequestResponseSteps(
   * )
   */
  @Override
  public boolean requiresSeparateRequestResponseSteps() {
    // Reports that request and response need not be split into separate steps.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideBuilder#supportsNode(com.obvelor.lisa.test.TestNode
   * , com.obvelor.lisa.test.TestNode)
   */
  @Override
  public boolean supportsNode(final TestNode requestNode, final TestNode responseNode) {
    // Accepts any pair of request and response nodes, including nulls.
    return true;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideBuilder#setupRequestStep(com.obvelor.lisa.test
   * .TestNode, com.obvelor.lisa.test.TestCase)
   */
  @Override
  public TestNode setupRequestStep(final TestNode requestNode, final TestCase tc) throws LisaException {
    // The request step is returned unchanged; only the response step is adjusted.
    return requestNode;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ClientSideBuilder#setupResponseStep(com.obvelor.lisa.test
   * .TestNode, com.obvelor.lisa.test.TestCase)
   */
  @Override
  public TestNode setupResponseStep(final TestNode responseNode, final TestCase tc) throws LisaException {
    // Obtains an IBMMQStep for the response node through MessagingModelUtils.ensureInstance, so
    // the MQ-specific settings below can be applied.
    IBMMQStep mqStep = MessagingModelUtils.ensureInstance(responseNode, IBMMQStep.class);
    // A fresh default subscribe parameter list from MQJavaEngine replaces any properties the step
    // held before.
    ParameterList lst = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
    mqStep.setMqSubscribeExtMsgProperties(lst);
    // Turns off correlation-ID matching on subscribe, so the step takes responses without
    // filtering on an ID, in keeping with pairing by order.
    mqStep.setMqUseCorreclationIDOnSubscribe(false);
    // Returns the IBMMQStep instead of the input node, so the caller should keep this returned
    // step.
    return mqStep;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ServiceSideRuntime#getServiceRequestCorrelationString
   * (java.lang.Object, com.obvelor.lisa.test.TestExec)
   */
  @Override
  public String getServiceRequestCorrelationString(final Object requestObject, final TestExec exec) throws LisaException {
    // The service side reads no correlation string from requests, and
    // setServiceResponseCorrelationData writes nothing onto responses.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ServiceSideRuntime#setServiceResponseCorrelationData
   * (java.lang.Object, java.lang.String, com.obvelor.lisa.test.TestExec)
   */
  @Override
  public void setServiceResponseCorrelationData(final Object responseObject, final String correlationString,
      final TestExec exec) throws LisaException {}

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ServiceSideBuilder#setupServiceRequestSubscriberStep
   * (com.obvelor.lisa.test.TestNode, com.obvelor.lisa.test.TestCase)
   */
  @Override
  public TestNode setupServiceRequestSubscriberStep(final TestNode requestNode, final TestCase tc) throws LisaException {
    // No subscriber step is built for service requests; null is returned.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ServiceSideBuilder#setupServiceRequestConsumerStep(
   * com.obvelor.lisa.test.TestNode, com.obvelor.lisa.test.TestCase)
   */
  @Override
  public TestNode setupServiceRequestConsumerStep(final TestNode requestNode, final TestCase tc) throws LisaException {
    // No consumer step is built for service requests either.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.builder.CorrelationScheme.ServiceSideBuilder#setupServiceResponseStep(com.obvelor
   * .lisa.test.TestNode, com.obvelor.lisa.test.TestCase)
   */
  @Override
  public TestNode setupServiceResponseStep(final TestNode responseNode, final TestCase tc) throws LisaException {
    // The service response step is not set up; like the other service-side builders it returns
    // null.
    return null;
  }
}
