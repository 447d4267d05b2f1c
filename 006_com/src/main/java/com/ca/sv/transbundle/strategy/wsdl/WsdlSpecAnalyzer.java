/*
 * Decides whether an input item holds WSDL content and, if so, supplies the WSDL-specific
 * processors. doesApply accepts a file by its extension or as a zip bundle, and a URL only if it
 * parses as a WSDL. createSpecProcessor then builds a WsdlSpecProcessor from the item's URL.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.file.FileContentObject;
import com.ca.sv.transbundle.inputcontainer.file.URLContentObject;
import com.ca.sv.transbundle.strategy.SpecAnalyzer;
import com.ca.sv.transbundle.strategy.SpecProcessor;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransactionProcessor;
import com.ca.sv.transbundle.strategy.TransSourceInfoProducer;

public class WsdlSpecAnalyzer implements SpecAnalyzer {
    private static final String WSDL_EXTENSION = ".wsdl"; 
    
    @Override
    public SpecProcessor createSpecProcessor(ContentObject contentObject) {
        try {
            // The constructor parses the WSDL at once, so any load or parse error surfaces here
            // and is rethrown as SpecStrategyException.
            return new WsdlSpecProcessor(contentObject.getURL());
        } catch (Exception e) {
            throw new SpecStrategyException(e.getMessage(), e);
        }
    }

    /**
     * Check if the content is a wsdl file, a wsdl file bundle or a url to a wsdl
     */   
    @Override
    public boolean doesApply(ContentObject contentObject) {
        try {
        	//wsdl file
        	if (contentObject instanceof FileContentObject) {
	        	// The match ignores case, so "Quote.WSDL" is accepted on its name alone, without
	        	// reading its content.
	        	if ((contentObject.getName().toLowerCase().endsWith(WSDL_EXTENSION))) {
	        		return true;
	        	}
	        	//zip file
	        	else if ( (WsdlSpecHelper.isWSDLUrlWSDLBundle(((FileContentObject) contentObject).getURL().toString())) ) {
	        		// The bundle is confirmed only when the zip holds both a .properties entry and
	        		// a .wsdl entry.
	        		return WsdlSpecHelper.isStreamWsdlBundle(((FileContentObject) contentObject).getURL().toString(),
	        				((FileContentObject) contentObject).getInputStream() );
	        	}
        	}
        	//url file 
        	if (contentObject instanceof URLContentObject) {
        		return WsdlSpecHelper.isUrlAWsdl(contentObject.getURL());
        	}
        } catch (Exception e) {
        	// The error text is kept on the item so the caller can see why it was rejected; the
        	// item is reported as not applicable instead of failing.
        	contentObject.setMessage(e.getMessage());
        	return false;
        }
        
        return false;
    }
    

    @Override
    public SpecTransactionProcessor createTransactionProcessor() {
        return new WsdlSpecTransactionProcessor();
    }

    @Override
    public TransSourceInfoProducer createTransSourceInfoProducer() {
        // This processor has no URL yet; it is set on the first call to getInfo.
        return new WsdlSpecProcessor();
    }
}
