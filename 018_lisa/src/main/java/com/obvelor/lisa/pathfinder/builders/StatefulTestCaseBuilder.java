/*
 * Links values seen in recorded responses to later requests while a stateful test case is built.
 * getParameterForValue, getParameter4XMLString and getParameter4JSONString look a value up first
 * where they apply: in the parameters, then in the step states from getStepState(). When a
 * response entry matches, they ask that step to add a path filter and return the filter's
 * parameter key. getReqFilter re-parses one step's recorded response to name a state property for
 * a request value. The static helper uses the lazily created ParameterControl to attach request
 * filters to a generated step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.pathfinder.ParameterItem;
import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.pathfinder.builders.parameter.ParamElement;
import com.obvelor.lisa.pathfinder.builders.parameter.ParameterControl;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.TestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatefulTestCaseBuilder extends TestCaseBuilder
{
   /**
    * Read it through getParameterControl, which creates it on first call.
    */
   ParameterControl m_pCtrl = null;

   private TransactionFrame keyFrame = null;
   /**
    * getStepBuilders returns this list itself, and setStepBuilders replaces it without copying, so
    * callers share one list.
    */
   private List<IStatefulStepBuilder> stepBuilders = new ArrayList<IStatefulStepBuilder>();

   public StatefulTestCaseBuilder(String baseName, TestConfigBuilder configBuilder)
   {
      super(baseName, configBuilder);
   }

   public TransactionFrame getKeyFrame()
   {
      return keyFrame;
   }

   public void setKeyFrame(TransactionFrame keyFrame)
   {
      this.keyFrame = keyFrame;
   }

   public List<IStatefulStepBuilder> getStepBuilders()
   {
      return stepBuilders;
   }

   public void setStepBuilders(List<IStatefulStepBuilder> stepBuilders)
   {
      this.stepBuilders = stepBuilders;
   }

   /**
    * <br>search for the parameter who has input value
    *
    * @param value The parameter input value
    * @return String The key of Parameter item
    */
   public String getParameterForValue(String value)
   {
      String paramKey;

      // Blank or whitespace-only values return null before any search.
      if (value == null || value.trim().length() == 0)
         return null;

      // search parameters
      paramKey = findParameterByValue(value);

      if (paramKey != null)
         return paramKey;

      // This local list comes from getStepState() and hides the stepBuilders field. Steps are
      // scanned in order, and the first response entry equal to the value gets an XPath filter on
      // its step, whose key is returned at once.
      List<TestStepBuilder> stepBuilders = getStepState();

      for (TestStepBuilder stepState : stepBuilders)
      {
         for (Map.Entry<String, String> respEntry : stepState.getResponseState().entrySet())
         {
            if (value.equals(respEntry.getValue()))
            {
               paramKey = stepState.addXPathFilter(stepState.getSourceFrame(), respEntry.getKey());
               break;
            }
         }

         if (paramKey != null)
            return paramKey;
      }

      // Reaching here means no step matched, so the result is null.
      return paramKey;
   }

   /**
    * Searches the recorded step responses, latest first, for a single XML entry matching the input key and
    * value, and adds an XML XPath filter for each step where exactly one entry matches.
    *
    * @param inputKey the key of the input value, may be empty to match on value only
    * @param value the input value
    * @return the parameter key of the latest matching step, or null
    */
   public String getParameter4XMLString(String inputKey, String value)
   {
      String paramKey;
      String xmlXPath;

      if (value == null || value.trim().length() == 0)
         return null;

      // only applies when a REST/WS step exists
      if (getFirstRestWSStep() == null)
         return null;

      int sameValueCount;
      paramKey = null;
      // Values starting with "{{" are already parameter references and are not parameterized
      // again.
      if (StringUtils.safeString(value).trim().startsWith("{{"))
         return null;

      List<TestStepBuilder> stepBuilders = getStepState();

      if (stepBuilders.size() == 0)
         return null;

      // Going backward means the first key stored in paramKey belongs to the latest matching step;
      // later hits still add filters but don't replace it.
      for (int index = stepBuilders.size() - 1; index >= 0; index--)
      {
         TestStepBuilder stepState = stepBuilders.get(index);

         if (stepState.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_REST_HTTP ||
            stepState.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTP ||
            stepState.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTPS)
         {
            sameValueCount = 0;
            xmlXPath = "";
            for (Map.Entry<String, String> respEntry : stepState.getResponseState().entrySet())
            {
               if (respEntry == null)
                  continue;

               // With no input key the value must match exactly. With a key, the response entry's
               // XML path key and the value must both match, ignoring case.
               if (StringUtils.isEmpty(StringUtils.safeString(inputKey)))
               {
                  if (value.equals(respEntry.getValue()))
                  {
                     sameValueCount++;
                     xmlXPath = respEntry.getKey();
                  }
               }
               else
               {
                  String xPathKey = PathfinderUtils.getXMLPathKey(respEntry.getKey());

                  if (StringUtils.safeString(xPathKey).equalsIgnoreCase(inputKey))
                  {
                     if (value.equalsIgnoreCase(respEntry.getValue()))
                     {
                        sameValueCount++;
                        xmlXPath = respEntry.getKey();
                     }
                  }
               }
            }

            // Equivalent to sameValueCount == 1. A value appearing twice in one response, e.g. two
            // entries both "42", is ambiguous and gives that step no filter.
            if (sameValueCount != 0 && sameValueCount <= 1)
            {
               String _paramKey = stepState.addXPathXMLFilter(stepState.getSourceFrame(), inputKey, xmlXPath, null);

               if (paramKey == null)
                  paramKey = _paramKey;
            }
         }
      }
      return paramKey;
   }

   /**
    * Same backward, single-match search as getParameter4XMLString, but only over REST HTTP frames,
    * using JSON path keys and addXPathJSONFilter, and without the up-front REST/WS step check.
    */
   public String getParameter4JSONString(String inputKey, String value)
   {
      String paramKey;
      String jsonXPath;

      if (value == null || value.trim().length() == 0)
         return null;

      int sameValueCount;
      paramKey = null;
      if (StringUtils.safeString(value).trim().startsWith("{{"))
         return null;

      List<TestStepBuilder> stepBuilders = getStepState();

      if (stepBuilders.size() == 0)
         return null;

      for (int index = stepBuilders.size() - 1; index >= 0; index--)
      {
         TestStepBuilder stepState = stepBuilders.get(index);

         if (stepState.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_REST_HTTP)
         {
            sameValueCount = 0;
            jsonXPath = "";
            for (Map.Entry<String, String> respEntry : stepState.getResponseState().entrySet())
            {
               if (respEntry == null)
                  continue;

               if (StringUtils.isEmpty(StringUtils.safeString(inputKey)))
               {
                  if (value.equals(respEntry.getValue()))
                  {
                     sameValueCount++;
                     jsonXPath = respEntry.getKey();
                  }
               }
               else
               {
                  String xPathKey = PathfinderUtils.getJSONPathKey(respEntry.getKey());

                  if (StringUtils.safeString(xPathKey).equalsIgnoreCase(inputKey))
                  {
                     if (value.equalsIgnoreCase(respEntry.getValue()))
                     {
                        sameValueCount++;
                        jsonXPath = respEntry.getKey();
                     }
                  }
               }

            }

            if (sameValueCount != 0 && sameValueCount <= 1)
            {
               String _paramKey = stepState.addXPathJSONFilter(stepState.getSourceFrame(), inputKey, jsonXPath, null);

               if (paramKey == null)
                  paramKey = _paramKey;
            }
         }
      }

      return paramKey;
   }

   public ParameterControl getParameterControl()
   {
      if (m_pCtrl == null)
         m_pCtrl = new ParameterControl();

      return m_pCtrl;
   }

   /**
    * Parses the step source frame's recorded response as XML or JSON into a path-to-value map,
    * then looks for an entry holding the request value; returns a property name when one is found,
    * else null.
    */
   public String getReqFilter(IStatefulStepBuilder stepBuilder, String stepName, long parameterLevel, boolean isXML,
      String key, String value)
   {
      String rspXmlXPath;
      TransactionFrame tf;
      String response;
      tf = stepBuilder.getSourceFrame();

      response = tf.getResponse();

      String commonInput = null;

      Map<String, String> responseState = null;
      if (isXML)
         responseState = xmlToMap(response);
      else
         responseState = PathfinderUtils.toJSONMap(response);

      // if parameterized input, find out the real value
      if (value.startsWith("{{") && value.endsWith("}}"))
      {
         // For "{{user}}", commonInput keeps "{{user}}", the lookup name becomes "user", and
         // matching uses that parameter's stored value; an unknown name returns null.
         commonInput = value;

         value = value.substring(2, value.length() - 2);

         ParameterItem item = super.getParameters().get(value);
         if (item == null)
            return null;

         value = item.getValue();
      }

      rspXmlXPath = "";
      // The break keeps the first matching entry, so with several matches the map's iteration
      // order decides which path is used.
      for (Map.Entry<String, String> respEntry : responseState.entrySet())
      {
         if (respEntry == null)
            continue;

         // When the level check passes, only the value is compared; otherwise the entry's path key
         // must also equal key, both ignoring case.
         if (isParameterizedOnValueLevel(parameterLevel))
         {
            if (value.equals(respEntry.getValue()))
            {
               rspXmlXPath = respEntry.getKey();
               break;
            }
         }
         else
         {
            String rspXPathKey = null;
            if (isXML)
               rspXPathKey = PathfinderUtils.getXMLPathKey(respEntry.getKey());
            else
               rspXPathKey = PathfinderUtils.getJSONPathKey(respEntry.getKey());
            if (StringUtils.safeString(rspXPathKey).equalsIgnoreCase(key) &&
               value.equalsIgnoreCase(respEntry.getValue()))
            {
               rspXmlXPath = respEntry.getKey();
               break;
            }
         }
      }

      String propertyName = null;
      // An empty path means no match and leaves propertyName null. Parameterized input reuses its
      // "{{...}}" text. Otherwise a new name is built and m_tokenId advances, e.g. token 3 gives
      // "cai.state." + safeName(stepName) + ".3.key"; the suffix is the literal "null" or "key",
      // not the key's value.
      if (!StringUtils.isEmpty(rspXmlXPath))
      {
         if (!StringUtils.isEmpty(commonInput))
            propertyName = commonInput;
         else
         {
            if (StringUtils.isEmpty(key))
               propertyName = "cai.state." + safeName(stepName) + "." + m_tokenId++ + "."
                              + "null";
            else
               propertyName = "cai.state." + safeName(stepName) + "." + m_tokenId++ + "."
                              + "key";
         }
      }

      return propertyName;
   }

   /**
    * <br>Adds a parameter request and request filter to parameter step.
    */
   public static ParamElement addParameterRequestAndRequestFilterToParameterStep(TransactionFrame rootFrame,
      StatefulTestCaseBuilder testCaseBuilder, TestNode step, String stepName, String requestText)
   {
      // Stays null unless the parameter control is initialized; the element found for stepName may
      // itself be null, which also makes isXML false.
      ParamElement pElement = null;

      if (testCaseBuilder.getParameterControl().isInitialized())
      {
         pElement = testCaseBuilder.getParameterControl().parameterExpectedRestponse(stepName);

         boolean isXML = pElement != null && pElement.getIsXML();

         // Filters are added only for a non-empty request filter map, but the element is returned
         // either way.
         if (pElement != null && pElement.getReqFilterMap() != null &&
            pElement.getReqFilterMap().size() > 0)
         {
            // The request text goes on the element and into a locked parameter lisa.<stepName>.req
            // that every filter reads from. Each entry passes its value as the first path argument
            // and its key as the second, as XPath when the element is XML, else as JSON.
            pElement.setParamReq(requestText);

            // add parameter of original request, locked
            testCaseBuilder.addParameter("lisa." + stepName + ".req",
               new ParameterItem("lisa." + stepName + ".req", requestText, true, rootFrame));

            // add a filter on the stored request for each request filter entry
            for (Map.Entry<String, String> entry : pElement.getReqFilterMap().entrySet())
            {
               if (isXML)
               {
                  TestCaseBuilder.addXPathFilter(step, entry.getValue(), entry.getKey(),
                     "lisa." + stepName + ".req");
               }
               else
               {
                  TestCaseBuilder.addJSONXPathFilter(step, entry.getValue(), entry.getKey(),
                     "lisa." + stepName + ".req");
               }
            }
         }
      }

      return pElement;
   }
}
