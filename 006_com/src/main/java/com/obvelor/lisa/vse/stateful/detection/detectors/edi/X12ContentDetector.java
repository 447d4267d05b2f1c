package com.obvelor.lisa.vse.stateful.detection.detectors.edi;

import com.berryworks.edireader.EDIReaderFactory;
import com.berryworks.edireader.EDISyntaxException;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * This class utilizes the library {@link com.berryworks.edireader.EDIReader} library 
 * to determine whether content is X12 formatted.
 */
public class X12ContentDetector extends ContentDetector {

    @NonNls public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";


    private final static Logger log = LoggerFactory.getLogger(X12ContentDetector.class);

    /**
     * At the moment the only way of determining whether the content is x12, is to pass the content
     * to EDIReaderFactory.createEDIReader and to catch the resultant exception
     */
    @Override
    public boolean payloadMatches(BodyCarrier payload) {
        if (payload == null)
            return false;
        String content = payload.getBodyAsString();
        if (content == null)
            return false;
        // Only content starting with "ISA" and longer than three characters is passed to the
        // reader; anything else is rejected without parsing.
        if (content.length() > 3 && content.startsWith("ISA")) {
            // Now we need to convert this an xml doc so that we can parse the structure itself
            InputSource inputSource = new InputSource(new ByteArrayInputStream(payload.getBodyAsByteArray()));
            try {
                // A match means only that the reader could be created without a syntax or IO
                // error; the returned reader is not used.
                EDIReaderFactory.createEDIReader(inputSource);
            } catch (EDISyntaxException | IOException e) {
                // anticpate this exception as this is a line of enquiry ..
                if (log.isTraceEnabled())
                    log.trace("X12ContentDetector rejecting the content '{}' as non-X13 EDI", content);
                return false;
            }
            return true;
        }
        return false;
    }

}
