/*
 * Turns captured Java method-call frames into virtual-service assets for plain-object
 * virtualization, accepting only frames with a non-empty request. Setting up the recording session
 * has the selected agent virtualize each distinct class seen in the session's frames. It then
 * builds the session from the VRS file content when there is any, or else from a simple default,
 * and sets the unknown-request response bodies from the configured action. Each frame is copied
 * into a VSEFrame, whose arguments, second arguments and result come either from element text
 * inside an Arguments or Result wrapper or from XStream deserialization.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles gold frames generating by LVI agents for POJO virtualization. 
 */
public class POJOVSAssetBuilder extends AbstractJavaVSAssetBuilder<VSAssetBuildSession> {

	private static final Log log = LogFactory.getLog(POJOVSAssetBuilder.class);
	
    @Override
    protected boolean isRelevant(TransactionFrame frame) {
        // Adds a non-empty request requirement to the parent's relevance check; convertToVSEFrame
        // later reads that request as argument XML.
        return super.isRelevant(frame) && !StringUtils.isEmpty(frame.getRequest());
    }

    
    @Override
    protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
        // Must run first, since every following step goes through the handler field.
        createProtocolHandler();

        handler.getRecordingFacade().selectAgent(this.session.getAgentName());
        // The agent is selected before the loop so that each distinct class name is registered
        // with that agent.
        List<String> classes = getVirtualizingClasses();
        for(String clazz : classes) {
            handler.getRecordingFacade().virtualizeClass(clazz);
            log.info("Virtualizing class: " + clazz);
        }

        RecordingSession rSession = null;
        // With VRS content, statelessness follows the transport protocol of the session built from
        // it; without it, the session's own flag is applied before the handler goes to
        // createSimpleRecordingSession.
        if (!StringUtils.isEmpty(this.session.getVrsFileContent())) {
            rSession = super.createRecordingSession(this.session.getVrsFileContent());
            handler.setTreatAllAsStateless(rSession.getTransportProtocol().isTreatAllAsStateless());
        } else {
            handler.setTreatAllAsStateless(this.session.isStateless());
            rSession = createSimpleRecordingSession(handler);
        }
        //VSE different unknown request handling
        ServiceImage serviceImage = rSession.getServiceImage();
        String action = this.session.getUnknownRequestAction();
        // The handler's unknown-request responses are installed first; their bodies are replaced
        // only for "no_match" or "no_hijack", compared case-insensitively, and any other action
        // leaves them unchanged.
        serviceImage.setUnknownConversationalRequestResponse(handler.getUnknownConversationalResponse());
        serviceImage.setUnknownStatelessRequestResponse(handler.getUnknownStatelessResponse());
        if ("no_match".equalsIgnoreCase(action)) {
            serviceImage.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
            serviceImage.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
        } else if ("no_hijack".equalsIgnoreCase(action)){
            serviceImage.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
            serviceImage.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
        }
        return rSession;
    }
    
    @Override
    protected VSEFrame convertToVSEFrame(TransactionFrame frame) throws Exception {
        // Arguments and result are filled first, then the remaining frame fields are copied across
        // one by one.
        VSEFrame vseFrame = new VSEFrame(frame);
        setVSEArgumentsAndResult(frame, vseFrame);
        vseFrame.setSpec(frame.getSpec());
        vseFrame.setClassName(frame.getClassName());
        vseFrame.setMethod(frame.getMethod());
        vseFrame.setSignature(frame.getSignature());
        vseFrame.setOperation(frame.getOperation());
        vseFrame.setTime(frame.getTime());
        vseFrame.setClockDuration(frame.getClockDuration());
        vseFrame.setAgentGuid(frame.getAgentGuid());
        vseFrame.setSource(frame.getSource());
        vseFrame.setSessionId(frame.getSessionId());
        return vseFrame;
    }
    
    @Override
    protected String getConversationName(TransactionFrame frame) {
        return frame.getDisplay();
    }
    
    private static Object fromXML(String xml) {
    	// A null input returns null without reaching XStream, so a null response yields a null
    	// result in setVSEResult.
    	if (xml==null) return null;
        return XStreamFactory.newFullTransactionStream().fromXML(xml);
    }

    private List<String> getVirtualizingClasses() {
        List<String> classes = new ArrayList<String>();
        List<TransactionFrame> frames = this.session.getFrames();
        for (TransactionFrame frame : frames) {
            // The contains check drops duplicate class names and keeps first-seen order, at a cost
            // linear in the list for each frame.
            if (!classes.contains(frame.getClassName())) {
                classes.add(frame.getClassName());
            }
        }
        return classes;
    }

    private void setVSEArguments(TransactionFrame frame, VSEFrame vseFrame) {
        String arguments = frame.getRequest();
        // An Arguments wrapper gives one text entry per Argument element, or null arguments if
        // none is found; any other text is deserialized as a whole Object array.
        if (arguments.startsWith("<Arguments>")) {
            String[] argsXml = getElementText(arguments, "Argument");
            if (argsXml != null) {
                vseFrame.setArgumentsXML(argsXml);
            } else {
                vseFrame.setArguments(null);
            }
        } else {
            vseFrame.setArguments((Object[])fromXML(arguments));
        }
    }
    
    /**
     * Same rules as setVSEArguments, applied to the frame's second request.
     */
    private void setVSEArguments2(TransactionFrame frame, VSEFrame vseFrame) {
        String arguments2 = frame.getRequest2();
        if (arguments2.startsWith("<Arguments>")) {
            String[] args2Xml = getElementText(arguments2, "Argument");
            if (args2Xml != null) {
                vseFrame.setArgumentsXML2(args2Xml);
            } else {
                vseFrame.setArguments2(null);
            }
        } else {
            vseFrame.setArguments2((Object[])fromXML(arguments2));
        }
    }

    private void setVSEResult(TransactionFrame frame, VSEFrame vseFrame) {
        String result = frame.getResponse();
        // A null response skips the wrapper branch and is passed to fromXML, which returns null;
        // only the first Result element's text is kept.
        if (result != null && result.startsWith("<Result>")) {
            String[] resultXml = getElementText(result, "Result");
            if (resultXml != null && resultXml.length > 0) {
                vseFrame.setResultXML(resultXml[0]);
            } else {
                vseFrame.setResult(null);
            }
        } else {
            vseFrame.setResult(fromXML(result));
        }
    }
    
    private void setVSEArgumentsAndResult(TransactionFrame frame, VSEFrame vseFrame) {
        setVSEArguments(frame, vseFrame);
        setVSEArguments2(frame, vseFrame);
        setVSEResult(frame, vseFrame);
    }

    /**
     * Returns the trimmed text between each opening tag for target and the next closing tag, in
     * document order, with "__NULL" mapped to null; for example "<Arguments><Argument> a
     * </Argument><Argument>__NULL</Argument></Arguments>" with "Argument" gives ["a", null].
     */
    private static String[] getElementText(String xml, String target) {
        List<String> data = new ArrayList<String>();
        if (xml == null || !xml.startsWith("<") || !xml.endsWith(">")) {
            return null;
        }
        String prefix = "<" + target + ">";
        int length = prefix.length();
        int start = xml.indexOf(prefix);
        int end = -1;
        if (start < 0) {
            return null;
        }
        while (start >= 0) {
            end = xml.indexOf("</" + target + ">", start);
            // A missing closing tag makes indexOf return -1, which is below start, so the whole
            // call returns null rather than partial data.
            if (end < start) {
                return null;
            }
            String raw = xml.substring(start + length, end).trim();
            if (raw.equals("__NULL")) {
                data.add(null);
            } else {
                data.add(raw);
            }
            start = xml.indexOf(prefix, end);
        }
        if (data.size() == 0) {
            return null;
        }
        String[] data_array = new String[data.size()];
        return data.toArray(data_array);
    }

}
