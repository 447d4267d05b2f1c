package com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Listen step for IMS Connect traffic: the TCP listener with an IMS Connect delimiter, binary
 * requests, and an IMS format file and character set kept in an IMSConnectConfiguration.
 */
@Step(nameKey = "IMSConnectListenStep.name", 
		descriptionKey = "IMSConnectListenStep.description", 
		moduleKey = "com.obvelor.lisa.vse.ModuleVSE", 
		category = "virtServEnvNodes", 
		controller = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStepController", 
		editor = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStepEditor", 
		iconSmall = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectListenStepController.icon.small", 
		iconLarge = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectListenStepController.icon.large")
public class IMSConnectListenStep extends TCPListenStep {
    /** Class copyright statement as a define String. */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Corp.  All rights reserved";
    private static final String              TYPE_NAME = ModuleVSE.resources.get("IMSConnectListenStep.name");
    /**
     * The processor is configured from the configuration only in initialize; later setter calls
     * change the configuration but not the processor until the step is initialized again.
     */
    private IMSConnectProcessor imsConnectProcessor = new IMSConnectProcessor();
    private IMSConnectConfiguration imsConnectConfiguration = new IMSConnectConfiguration();
    	
    /**
     * Constructor.  Set a default listen port to empty string.
     */
    public IMSConnectListenStep() {
        // The false argument and the IMS Connect delimiter are passed to the TCP listener; prepare
        // sets both again before a run.
        super("", false,  new IMSConnectDelimiter());
    }

    /**
     * Constructor.
     * 
     * @param listenPortUnparsed the port to listen on
     */
    public IMSConnectListenStep(String listenPortUnparsed) {
        super(listenPortUnparsed, false, new IMSConnectDelimiter());
    }

    /**
     * Get the unparsed testPort string ${portProperty} form (maybe).
     * 
     * @return the unparsed string
     */
    public String getListenPortUnparsed() {
		return super.getListenPort();
    }
    /**
     * Set the unparsed token value - could be ${portProperty} or direct value.
     * 
     * @param listenPortUnparsed the new value
     */
    public void setListenPortUnparsed(String listenPortUnparsed) {
        super.setListenPort(listenPortUnparsed);
    }

    /**
     * Get Invocation type as a String - used by internal helper mechanisms.
     * 
     * @return the type name
     */
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
    
    @Override
    public String generateName() {
    	String generatedName = super.generateName();
    	// The IMS-specific name is used only when a listen port is set; with a null port the TCP
    	// listener's generated name is kept.
    	if (super.getListenPort() != null) {
    		generatedName = ModuleVSE.resources.get("IMSConnectListenStep.generated.name", super.getListenPort());
    	}
    	return generatedName;
    }

    /**
     * Set Runtime VS Name based on this invocation's contents.
     * 
     * @param testExec the current testExec under which this invocation takes place
     */
    @Override
    protected void setRuntimeResourceName(TestExec testExec) {
    	setVSResourceName(ModuleVSE.resources.get("IMSConnectListenStep.vs.resource.name", getListenPort()), testExec);
    }

	/**
	 * Reasserts the IMS Connect delimiter and binary request handling after super.prepare, so the
	 * step always runs with them, whatever settings it carried before.
	 */
	@Override
	public void prepare(TestCase t) throws LisaException {
		super.prepare(t);
		setDelimiter(new IMSConnectDelimiter());
		setTreatRequestAsText(false);
	}

	/**
	 * Each received request goes through the IMS Connect processor, using the format file and
	 * character set it got in initialize.
	 */
	@Override
	protected void updateRequest(TestExec exec, Request req) {
		imsConnectProcessor.updateRequest(exec, req);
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
	/**
	 * The character set is stored as its unparsed name; IMSCharacterSet.getCharacterSet turns the
	 * name into a character set object.
	 */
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
	 * The configuration has to be read from the element before the processor is set from it;
	 * reversed, the processor would get the values from before the load.
	 */
	@Override
	public void initialize(TestCase test, Element e) {
		super.initialize(test, e);
		imsConnectConfiguration.initialize(e);
		imsConnectProcessor.setImsFormatFileName(imsConnectConfiguration.getImsFormatFileUnparsed());
		imsConnectProcessor.setImsCharacterSet(IMSCharacterSet.getCharacterSet(imsConnectConfiguration.getImsCharacterSetUnparsed()));
	}

	/**
     * Writes the step's XML, followed by the IMS Connect configuration.
     * 
     * @param w the output stream
     */
    @Override
    public void writeSubXML(PrintWriter w) {
        super.writeSubXML(w);
        imsConnectConfiguration.writeSubXML(w);
        w.flush();
    }
}
