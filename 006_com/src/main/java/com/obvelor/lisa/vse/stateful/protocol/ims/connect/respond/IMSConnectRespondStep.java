package com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStep;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/*****************************************************************************
 * A respond step for IMS Connect services.
 ****************************************************************************/
@Step(nameKey = "IMSConnectRespondStep.name",
        descriptionKey = "IMSConnectRespondStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond.IMSConnectRespondStepController",
        editor = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond.IMSConnectRespondStepEditor",
        iconSmall = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectRespondStep.icon.small",
        iconLarge = "com.obvelor.lisa.vse.ModuleVSE#IMSConnectRespondStep.icon.large")
public class IMSConnectRespondStep extends TCPRespondStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final String TYPE_NAME = ModuleVSE.resources.get("IMSConnectRespondStep.name");

    /**
     * Each step owns its own processor; initialize copies the format file name and character set
     * into it from the configuration.
     */
    private IMSConnectProcessor imsConnectProcessor = new IMSConnectProcessor();

    /**
     * Holds the step's IMS settings in unparsed form; it is filled from XML in initialize and
     * written back out in writeSubXML.
     */
    private IMSConnectConfiguration imsConnectConfiguration = new IMSConnectConfiguration();

    /*************************************************************************
     * {@inheritDoc}
     */
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    /**********************************************************
     * This is used to provide the name for the step when it is added to the test case.
     *
     */
    public String generateName() {
        return ModuleVSE.resources.get("IMSConnectRespondStep.name");
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    protected void updateTransientResponse(TestExec testExec, TransientResponse transientResponse) {
        // The response is reshaped by the processor, which uses the format file and character set
        // copied into it during initialize.
        imsConnectProcessor.updateResponse(testExec, transientResponse);
    }

    /**
     * Sets the path and filename of the IMS Format File.
     *
     * @param imsFormatFile The path and filename of the IMS Format File.
     */
    public void setImsFormatFileUnparsed(String imsFormatFile) {
        imsConnectConfiguration.setImsFormatFileUnparsed(imsFormatFile);
    }
    
    /**
     * Returns the unparsed path and filename of the IMS Format File.
     *
     * @return The unparsed path and filename of the IMS Format File.
     */
    public String getImsFormatFileUnparsed() {
        return imsConnectConfiguration.getImsFormatFileUnparsed();
    }
    
    /**
     * Returns the parsed path and filename of the IMS Format File.
     *
     * @return The parsed path and filename of the IMS Format File.
     */
    public String getImsFormatFileParsed(TestExec testExec) {
        return imsConnectConfiguration.getImsFormatFileParsed(testExec);
    }

    /**
     * @param imsCharacterSetUnparsed the imsCharacterSet to set
     */
    public void setImsCharacterSetUnparsed(String imsCharacterSetUnparsed) {
        // Setters only change the configuration; the processor keeps the values it was given in
        // the last initialize call.
        imsConnectConfiguration.setImsCharacterSet(imsCharacterSetUnparsed);
    }

    /**
     * @return the imsCharacterSet unparsed
     */
    public String getImsCharacterSetUnparsed() {
        return imsConnectConfiguration.getImsCharacterSetUnparsed();
    }

    /**
     * @return the imsCharacterSet parsed
     */
    public String getImsCharacterSetParsed(TestExec testExec) {
        return imsConnectConfiguration.getImsCharacterSet(testExec);
    }
    
    /*************************************************************************
     * {@inheritDoc}
     */
    public void initialize( TestCase t, Element e ) throws TestDefException {
        // The base class must read its own XML first; the IMS configuration is then read from the
        // same element.
        super.initialize(t, e);
        imsConnectConfiguration.initialize(e);
        // The processor receives the unparsed file name, so any property references in it are
        // passed on unresolved.
        imsConnectProcessor.setImsFormatFileName(imsConnectConfiguration.getImsFormatFileUnparsed());
        // The character set is resolved from the unparsed name once, here, and is not re-read when
        // the setter changes it later.
        imsConnectProcessor.setImsCharacterSet(IMSCharacterSet.getCharacterSet(imsConnectConfiguration.getImsCharacterSetUnparsed()));
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public void writeSubXML(final PrintWriter pw) {
        // The IMS configuration is written after the base step's XML, in the same order that
        // initialize reads it back.
        super.writeSubXML(pw);
        imsConnectConfiguration.writeSubXML(pw);
        pw.flush();
    }
}
