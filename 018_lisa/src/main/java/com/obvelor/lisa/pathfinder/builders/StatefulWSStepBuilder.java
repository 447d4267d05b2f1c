/*
 * Turns a recorded web-service transaction frame into an NxWSStep for a stateful test case.
 * setSourceFrame must run first, since it builds the HttpRequest that setInputFields,
 * setOutputFields and buildStep read. buildStep names the step, parameterizes the endpoint with
 * the WSSERVER and WSPORT names, and copies the SOAP action, version and headers. It adds optional
 * code and content assertions, think time and request filters, then hands the step to the test
 * case with the recorded response.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.builders.parameter.ParamElement;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.ws.nx.NxWSStep;

import java.util.Map;

public class StatefulWSStepBuilder extends AbstractStatefulStepBuilder
{
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

   private static final int[] s_categories = new int[]
   { 22, 23, };

   private static final String SERVER_PARAM = "WSSERVER";
   private static final String PORT_PARAM = "WSPORT";

   /**
    * Replaced on every setSourceFrame call, so it always reflects the latest frame set.
    */
   HttpRequest m_httpRequest;

   /**
    * <br>Sets source frame.
    */
   @Override
   public void setSourceFrame(TransactionFrame sourceFrame)
   {
      super.setSourceFrame(sourceFrame);

      m_httpRequest = new HttpRequest(sourceFrame);
   }

   @Override
   public int[] getSupportedCategories()
   {
      return s_categories;
   }

   @Override
   public boolean canBuildStep(TransactionFrame sourceFrame)
   {
      // skip synthetic transaction frames
      return !sourceFrame.isSynthetic() && !"synthetic".equals(sourceFrame.getMethod());
   }

   /**
    * <br>Sets input fields.
    */
   @Override
   protected void setInputFields(Map<String, String> fields)
   {
      fields.put("TransactionFrame.request", m_httpRequest.getRequest());
   }

   /**
    * <br>Sets output fields.
    */
   @Override
   protected void setOutputFields(Map<String, String> fields)
   {
      fields.put("TransactionFrame.response", m_httpRequest.getResponse());
   }

   /**
    * <br>Builds step.
    */
   @Override
   public void buildStep(StatefulTestCaseBuilder testCaseBuilder, TransactionFrame rootFrame, Map<String, String> fields)
   {
      String requestText = fields.get("TransactionFrame.request");

      NxWSStep step = new NxWSStep();

      String stepName = testCaseBuilder.addStepName(rootFrame);

      step.setName(stepName);

      step.setEndpoint(testCaseBuilder.getConfigBuilder().parameterizeURL(m_httpRequest.getRawUrl(), SERVER_PARAM,
         PORT_PARAM));
      step.setSoapActionURI(m_httpRequest.getSoapAction());
      step.setRequest(requestText);
      step.getTransportInfo().setSoapVersion(m_httpRequest.getSoapVersion());

      HttpSupport.addAutorizationToHttpHeader(testCaseBuilder, m_httpRequest);
      HttpSupport.addRequestHeadersToStep(step, m_httpRequest.getHeaders());

      // A value of zero or below leaves out the response code assertion.
      if (getResponseCodeAssertion() > 0)
      {
         HttpSupport
         .addResponseCodeAssertToStep(step, m_httpRequest.getResponseCode(), getResponseCodeAssertion(), false);
      }

      String thinkTime = XMLUtils.getSimpleElementText(rootFrame.getState(), "ThinkTime");
      // Think time comes from the root frame's state XML and is set only when present and
      // non-empty.
      if (thinkTime != null && !StringUtils.isEmpty(thinkTime))
         step.setThink(thinkTime);

      // parameter request
      ParamElement pElement = StatefulTestCaseBuilder.addParameterRequestAndRequestFilterToParameterStep(rootFrame,
         testCaseBuilder, step, stepName, requestText);

      // The response is read from m_outputFields under the same key that setOutputFields writes.
      testCaseBuilder.addStep(step, rootFrame, m_outputFields.get("TransactionFrame.response"));

      if (getResponseContentAssertion() > 0)
      {
         // pElement may be null here when no parameter element applies to this step.
         testCaseBuilder.getLastStep().addResponseAssertion(22,
            getResponseContentAssertion(), getResponseCompareMode(), pElement);
      }
   }
}
