package com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Live-invocation step that forwards requests to an IMS Connect server over TCP and runs responses
 * through the IMS Connect processor.
 */
@Step(nameKey = "IMSConnectLiveInvocationStep.name", 
descriptionKey = "IMSConnectLiveInvocationStep.description", 
moduleKey = "com.obvelor.lisa.vse.ModuleVSE", 
category = "virtServEnvNodes", 
controller = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation.IMSConnectLiveInvocationStepController", 
editor = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation.IMSConnectLiveInvocationStepEditor", 
iconSmall = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectLiveInvocationStepController.icon.small", 
iconLarge = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectLiveInvocationStepController.icon.large")
public class IMSConnectLiveInvocationStep extends TCPLiveInvocationStep {
    /** Class copyright statement as a define String. */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Corp.  All rights reserved";
    private static final String TYPE_NAME = ModuleVSE.resources.get("IMSConnectLiveInvocationStep.name");
    /**
     * A single delimiter instance is reused by the constructors and by prepare.
     */
    private final IMSConnectDelimiter responseDelimiter = new IMSConnectDelimiter();
    private final IMSConnectProcessor imsConnectProcessor = new IMSConnectProcessor();
    /**
     * The processor gets the format file and character set only in initialize; setters change just
     * this configuration.
     */
    private IMSConnectConfiguration imsConnectConfiguration = new IMSConnectConfiguration();

    /**
     * Constructor.  Uses the IMS Connect response delimiter and binary responses.
     */
    public IMSConnectLiveInvocationStep() {
    	// The default constructor also marks responses as binary; the host/port constructor sets
    	// only the delimiter and relies on prepare to set binary handling.
    	super();
    	setResponseDelimiter(responseDelimiter);
    	setTreatResponseAsText(false);
    }

    /**
     * Constructor.
     * 
     * @param targetHostUnparsed the target host
     * @param targetPortUnparsed the target port
     */
    public IMSConnectLiveInvocationStep(String targetHostUnparsed, String targetPortUnparsed) {
    	// The false argument is passed to the TCP live-invocation step.
    	super(targetHostUnparsed, targetPortUnparsed, false);
    	setResponseDelimiter(responseDelimiter);
    }

	/**
     * Get the unparsed testPort string ${portProperty} form (maybe).
     * 
     * @return the unparsed string
     */
    public String getTargetPortUnparsed() {
		return super.getTargetPort();
    }
    /**
     * Set the unparsed token value - could be ${portProperty} or direct value.
     * 
     * @param targetPortUnparsed the new value
     */
    public void setTargetPortUnparsed(String targetPortUnparsed) {
		super.setTargetPort(targetPortUnparsed);
    }
    /**
     * Get the name of the target host (maybe) of this step eg "10.100.5.12" or
     * "${targetProperty}".
     * 
     * @return the target host name or "${targetHost}"
     */
    public String getTargetHostUnparsed() {
		return super.getTargetServer();
    }
    /**
     * Set the target name (maybe) for this step eg "10.100.5.12" or
     * "${targetProperty}".
     * 
     * @param targetHostUnparsed the target host name or "${targetHost}"
     */
    public void setTargetHostUnparsed(String targetHostUnparsed) {
		super.setTargetServer(targetHostUnparsed);;
    }

    @Override
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

	/**
	 * Puts the IMS Connect delimiter and binary responses back after super.prepare, so each run
	 * uses them.
	 */
	@Override
	public void prepare(TestCase t) throws LisaException {
		super.prepare(t);
    	setResponseDelimiter(responseDelimiter);
    	setTreatResponseAsText(false);
	}
	/**
	 * Each live response goes through the IMS Connect processor before it is returned.
	 */
	@Override
	protected void updateResponse(TestExec exec, Response resp) {
		imsConnectProcessor.updateResponse(exec, resp);
	}
	/**
	 * @param imsFormatFileUnparsed the IMS format file to set
	 */
	public void setImsFormatFileUnparsed(String imsFormatFileUnparsed) {
		imsConnectConfiguration.setImsFormatFileUnparsed(imsFormatFileUnparsed);
	}
	/**
	 * @return the IMS format file
	 */
	public String getImsFormatFileUnparsed() {
		return imsConnectConfiguration.getImsFormatFileUnparsed();
	}
	/**
	 * @return the parsed IMS format file
	 */
	public String getImsFormatFileParsed(TestExec exec) {
		return imsConnectConfiguration.getImsFormatFileParsed(exec);
	}
	public void setImsCharacterSetUnparsed(String imsCharacterSetUnparsed) {
		imsConnectConfiguration.setImsCharacterSet(imsCharacterSetUnparsed);
	}
	public String getImsCharacterSetUnparsed() {
		return imsConnectConfiguration.getImsCharacterSetUnparsed();
	}
	public String getImsCharacterSetParsed(TestExec exec) {
		return imsConnectConfiguration.getImsCharacterSet(exec);
	}

	/**
	 * The configuration is loaded from the element before the processor is set from its values.
	 */
	@Override
	public void initialize(TestCase test, Element src) {
		super.initialize(test, src);
		imsConnectConfiguration.initialize(src);
		imsConnectProcessor.setImsFormatFileName(imsConnectConfiguration.getImsFormatFileUnparsed());
		imsConnectProcessor.setImsCharacterSet(IMSCharacterSet.getCharacterSet(imsConnectConfiguration.getImsCharacterSetUnparsed()));
	}

	/**
     * Writes the step's XML, followed by the IMS Connect configuration.
     * 
     * @param pw the output stream
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        imsConnectConfiguration.writeSubXML(pw);
        pw.flush();
    }
}
