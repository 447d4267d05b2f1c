/*
 * Turns a captured EJB transaction frame into an offline EJB test step. setSession builds the
 * EjbInfo that holds the call details. setInputFields parses the frame's request XML into numbered
 * argument fields and remembers their keys, and setOutputFields stores the response. buildStep
 * rejects frames that are not client invokable and fails on any parse error kept from
 * setInputFields. Otherwise it sets the JNDI details through the test case builder's configuration
 * and reads the argument values back by the saved keys before adding the step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.ejb.OfflineEJBNode;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder;
import com.obvelor.lisa.pathfinder.exception.ErrorCode;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Builds a LISA EJB test step from an EJB frame
 * </p>
 */
@SuppressWarnings("ALL")
public class StatefulEJBStepBuilder extends AbstractStatefulStepBuilder {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * The single frame category this builder handles, returned as is by getSupportedCategories.
     */
    private static final int[] s_categories = new int[] { 40 };

    /**
     * The logger is looked up under PathfinderAssetBuilder's class name, so messages from this
     * builder appear under that logger rather than one of its own.
     */
    private static Log s_log = Log.getLogger(PathfinderAssetBuilder.class.getName());

    /**
     * Set by setSession and read by setInputFields, setOutputFields and buildStep, so setSession
     * has to run before any of them.
     */
    private EjbInfo m_ejbInfo;

    /**
     * Argument keys in the order the arguments appear in the request; buildStep reads them back in
     * that order to fill the parameter array.
     */
    private List<String> m_paramKeys = new ArrayList<String>();

    /**
     * Holds the parse failure from the latest setInputFields call, or null; buildStep turns a
     * non-null value into a PathfinderException.
     */
    private Exception m_paramParseError;

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setSourceFrame(com.obvelor.lisa.remote.transactions.TransactionFrame)
     */
    @Override
    public void setSourceFrame(TransactionFrame sourceFrame) {
        super.setSourceFrame(sourceFrame);
        
    }
    
    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setSession(BuildSession)
     */
    @Override
    public void setSession(BuildSession session){
        // EjbInfo captures getSourceFrame() at this moment, so the source frame must already be
        // set. A baseline session supplies extra details; any other session uses the frame alone.
        if (session instanceof EjbBaselineBuildSession)
            m_ejbInfo = new EjbInfo((EjbBaselineBuildSession)session, getSourceFrame());
        else
            m_ejbInfo = new EjbInfo(getSourceFrame());

    }
    /**
     * @see com.obvelor.lisa.pathfinder.StepBuilder#getSupportedCategories()
     */
    @Override
    public int[] getSupportedCategories() {
        return s_categories;
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#canBuildStep(com.obvelor.lisa.remote.transactions.TransactionFrame)
     */
    @Override
    public boolean canBuildStep(TransactionFrame sourceFrame) {
        // Dynamic proxy classes cannot be invoked from a client step
        return sourceFrame.isClientInvokable() && !sourceFrame.getClassName().startsWith("com.sun.proxy.$Proxy");
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setInputFields(java.util.Map)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void setInputFields(Map<String, String> fields) {
        // The request is XML whose root element's child elements are the call arguments; a null
        // request adds no argument fields and no keys.
        String params = m_ejbInfo.getRequest();
        m_paramParseError = null;
        if (params != null) {
            try {
                Document doc = XMLUtils.openXMLDocFromStrBuffer(params, false);

                // getChildNodes also returns text and whitespace nodes, which is why only element
                // nodes are turned into arguments below.
                NodeList paramNodes = doc.getDocumentElement().getChildNodes();
                int i = 0;
                int paramId = 0;
                // NodeList.item returns null past the last index, which ends the loop without
                // reading getLength.
                for (Node node; (node = paramNodes.item(i)) != null; i++) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // paramId counts only elements, so for a root holding whitespace, <a/>,
                        // whitespace, <b/> the keys are EJBArg-0 and EJBArg-1, although the nodes
                        // sit at indexes 1 and 3.
                        String paramKey = "EJBArg-" + paramId++;
                        String paramValue = XMLUtils.toXML((Element) node);
                        fields.put(paramKey, paramValue);

                        m_paramKeys.add(paramKey);
                    }
                }
            } catch (IOException | SAXException e) {
                // A parse failure is printed and kept. Any keys added before the failure stay in the
                // fields, but buildStep then fails instead of building the step with those arguments.
                e.printStackTrace();
                m_paramParseError = e;
            }
        }
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#setOutputFields(java.util.Map)
     */
    @Override
    protected void setOutputFields(Map<String, String> fields) {
        // A null, empty or whitespace-only response is not stored, so the response field is left
        // out rather than kept blank.
        String response = m_ejbInfo.getResponse();
        if (response != null && response.trim().length() > 0) {
            fields.put("TransactionFrame.response", response);
        }
    }

    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder#buildStep(com.obvelor.lisa.pathfinder.builders.StatefulTestCaseBuilder,
     *      com.obvelor.lisa.remote.transactions.TransactionFrame, java.util.Map)
     */
    @Override
    public void buildStep(StatefulTestCaseBuilder testCaseBuilder, TransactionFrame rootFrame, Map<String, String> fields)
            throws PathfinderException {
        // This check uses the root frame handed to buildStep, separately from the source frame
        // check in canBuildStep.
        if (!rootFrame.isClientInvokable()) {
            String message = ModulePathfinder.resources.get(
                    "pathfinder.server.console.StatefulEJBStepBuilder.clientInvokable.error", new String[] { "EJB frame is not client invokable." });
            throw new PathfinderException(ErrorCode.ERR_EJB_NOT_CLIENT_INVOKE, message, new Throwable(message));
        }

        // The stored parse error is logged with its stack and wrapped as ERR_UNKNOWN with the
        // original exception as cause.
        if (m_paramParseError != null) {
            s_log.error("Error when creating EJB step: " + m_paramParseError.getMessage(), m_paramParseError);
            String message = ModulePathfinder.resources.get("pathfinder.server.console.StatefulEJBStepBuilder.create.error", new String[] {});
            throw new PathfinderException(ErrorCode.ERR_UNKNOWN, message, m_paramParseError);
        }

        OfflineEJBNode ejbNode = new OfflineEJBNode();

        // Keep the EJB reference open, but not the home reference
        ejbNode.setKeepEJBHomeRef(false);

        ejbNode.setKeepEJBRef(true);
        // The step is set to use the non-local EJB interface.
        ejbNode.setEJBLocalInterface(false);

        // The node receives whatever addConfigProperty returns for the registered JNDIFACTORY
        // property, not the raw factory string; the same holds for JNDIPKGPREFIXES below.
        String factory = testCaseBuilder.addConfigProperty("JNDIFACTORY", m_ejbInfo.getJndiFactory());
        ejbNode.setJndiFactory(factory);

        // Parameterize the JNDI server host and port
        String url = testCaseBuilder.getConfigBuilder().parameterizeURL(m_ejbInfo.getJndiUrl(), "EJBSERVER", "EJBPORT");
        ejbNode.setJndiServerURL(url);

        String prefixes = testCaseBuilder.addConfigProperty("JNDIPKGPREFIXES", m_ejbInfo.getJndiPkgPrefixes());
        ejbNode.setJndiPkgPrefixes(prefixes);

        ejbNode.setJndiName(m_ejbInfo.getJndiName());

        ejbNode.setUser(m_ejbInfo.getPrincipal());
        ejbNode.setPassword(m_ejbInfo.getCredentials());

        // An EJB 3 bean is marked as a homeless session bean.
        ejbNode.setHomelessSessionBean(m_ejbInfo.isEjb3());

        ejbNode.setDocumentation(m_ejbInfo.getDocumentation());
        try {
        	// Values come from m_inputFields, not from the fields argument. The array has one slot
        	// per saved key, in argument order, and a key missing from m_inputFields leaves a null
        	// slot.
        	String[] paramValues = new String[m_paramKeys.size()];
        	for (int i = 0; i < paramValues.length; i++) {
				paramValues[i] = m_inputFields.get(m_paramKeys.get(i));
			}

	        ejbNode.setName(testCaseBuilder.addStepName(rootFrame));
	        
			EjbSupport.populateFromLiveHandle(rootFrame, m_ejbInfo, ejbNode, paramValues, testCaseBuilder);
	        
	        EjbSupport.addXMLConversionFilter(ejbNode);
	        
	        testCaseBuilder.addStep(ejbNode, rootFrame, m_outputFields.get("TransactionFrame.response"));
	        testCaseBuilder.getLastStep().addCheckInvocationAssert();
        } catch(ClassNotFoundException | NoClassDefFoundError classError) {
        	// NoClassDefFoundError is an Error, not an Exception, so it has to be named here; the
        	// final catch would not stop it. Both cases map to ERR_EJB_CLASS_NOT_FOUND.
        	s_log.error("Failed to create EJB step due to missing class: " + classError.getMessage());
        	String message = ModulePathfinder.resources.get("pathfinder.server.console.EjbExpandedBaselineBuilder.fallback.text", new String[] {classError.getMessage()});
        	throw new PathfinderException(ErrorCode.ERR_EJB_CLASS_NOT_FOUND, message);
        } catch(CommunicationException ce) {
        	// A JNDI CommunicationException maps to ERR_EJB_COMMUNICATION_FAIL; the thrown
        	// PathfinderException carries only the message, without the cause.
        	s_log.error("Failed to create EJB step: " + ce.getMessage());
        	String message = ModulePathfinder.resources.get("pathfinder.server.console.StatefulEJBStepBuilder.communication.error", new String[] {ce.getMessage()});
        	throw new PathfinderException(ErrorCode.ERR_EJB_COMMUNICATION_FAIL, message);
        } catch(Exception e) {
        	// Any other exception from building the step is logged with its stack and rethrown as
        	// ERR_UNKNOWN with the original as cause.
        	s_log.error("Error when creating EJB step: " + e.getMessage(), e);
        	String message = ModulePathfinder.resources.get("pathfinder.server.console.StatefulEJBStepBuilder.create.error", new String[] {});
        	throw new PathfinderException(ErrorCode.ERR_UNKNOWN, message, e);        	
        }
    }
}
