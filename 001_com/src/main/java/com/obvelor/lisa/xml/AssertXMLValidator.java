/*
 * Asserts that XML from the step result, or from a named state property, passes a Validator. It
 * passes when no error is left after the ignore list is applied or, in noneAllowed mode, when the
 * validator itself reports no errors. Settings live twice: once in fields that evaluate uses, and
 * once as strings in a ParameterList. In that list the Validator and the ignore list are stored as
 * encoded serialized objects. writeSubXML turns those strings back into the XMLValidation element
 * that initialize reads. initialize or the setters must run before evaluate, which needs the
 * validator field.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import com.obvelor.lisa.test.TestEvent;

@Assertion(
        nameKey = "com.obvelor.lisa.xml.AssertXMLValidator.name",
        descriptionKey = "com.obvelor.lisa.xml.AssertXMLValidator.description",
        moduleKey = "com.obvelor.lisa.xml.ModuleXML",
        category = "xml",
        controller = "com.obvelor.lisa.xml.AssertXMLValidatorController",
        editor = "com.obvelor.lisa.xml.AssertXMLValidatorEditor"
)
public class AssertXMLValidator extends CheckResult {
	//=========================================================================
	// Member Data
	//=========================================================================
	
	private static Log log = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLValidator");
	@NonNls
    public static final String INTRO_XML     = "<?xml version=\"1.0\" ?>";
	/**
	 * This name is used both for the child element that initialize requires and for the parameters
	 * entry that holds the encoded Validator; writeSubXML writes nothing when that entry is empty.
	 */
	public static final String PARAM_KEY     = "XMLValidation";
	public static final String PROP_KEY      = "prop";
	public static final String FRAGMENT_KEY  = "fragment";
	public static final String NONEALLOWED_KEY  = "noneAllowed";
	public static final String IGNOREERRORLIST_KEY = "ignore";

	/**
	 * Holds string copies of the settings for writeSubXML and the controller; only setValidator,
	 * setIgnoreErrorList and initialize write to it.
	 */
	private ParameterList     parameters = new ParameterList();
	private Validator         validator;
	private String            property;
	private boolean           fragment;
	private boolean			  noneAllowed;
	/**
	 * Entries are compared with messages after enhanceErrorMsg has run, so an entry must include
	 * any line and column prefix in order to match.
	 */
	private ArrayList ignoreErrorList;
	
	//=========================================================================
	// Implemented Methods
	//=========================================================================

	public String getTypeName() {
		return ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.1");
	}

	@Override
    public ParameterList getCustomParameters() {
		return parameters;
	}

	public Validator getValidator() {
		return validator;
	}

	public void setValidator(Validator v) {
        String s;
        // The field and the encoded parameter change together. A null validator, or a failure to
        // serialize it, stores an empty string, and writeSubXML then skips the whole element.
        validator = v;
        try {
		  if (v != null) {
              s = StrUtil.serializeToEncodedString(v);
          } else {
              s = "";
          }
          parameters.put(PARAM_KEY, s);
		}
		catch (Exception e) {
			log.error("Problem Serializing Validator: " + e.getMessage(), e);
			parameters.put(PARAM_KEY, "");
		}
	}

	/**
	 * @return ArrayList containing the error messages to ignore
	 */
	public ArrayList getIgnoreErrorList() {
		return ignoreErrorList;
	}

	public void setIgnoreErrorList(ArrayList list) {
		ignoreErrorList = list;
        try {
			// A null list changes only the field and leaves the earlier encoded entry in
			// parameters. A serialization failure is only logged, so that entry also stays as it
			// was.
			if (list != null) {
                String s = StrUtil.serializeToEncodedString(list);
                parameters.put(IGNOREERRORLIST_KEY, s);
            }
		}
		catch (Exception e) {
			log.error("Problem Serializing Ignore List: " + e.getMessage(), e);
		}
	}
	
	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		// Only the field changes; the PROP_KEY parameter is written only by initialize, so
		// writeSubXML does not see this value.
		this.property = property;
	}

	public boolean isFragment() {
		return fragment;
	}

	public void setFragment(boolean fragment) {
		this.fragment = fragment;
	}



	public boolean isNoneAllowed() {
		return noneAllowed;
	}

	public void setNoneAllowed(boolean noneAllowed) {
		this.noneAllowed = noneAllowed;
	}

	//=========================================================================
	// Overridden Methods
	//=========================================================================	

	@Override
    protected boolean evaluate(TestExec ts, Object oresult) {
		List errors;
		try {
			String xml = getXML(ts, oresult);
			// This records the XML before any declaration is prepended for fragments.
			setValueDetail(xml, ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.7"));
			if (validator == null) {
				// With no validator, a test-definition error event is raised and the method
				// returns true without looking at the XML.
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.2"));
				return true;
			}
			if (xml == null || xml.length() <= 0) {
				errors = new ArrayList();
				// Empty input never reaches the validator. Instead a SAXException with no location
				// is built, so the default branch reports it like any other error.
				errors.add(new SAXException(ModuleLegacy.resources.get("assert.xmlvalidator.noxmlfound")));// CTOR With Message arg
			} else {
				if (fragment) {
                    // The prefix is added only after the empty check. For example, "<a/>" becomes
                    // INTRO_XML followed by "<a/>".
                    xml = INTRO_XML + xml;
                }

				validator.validate(ts, xml);
				// The error list is read after validate runs. areThereErrorsNotIgnored casts each
				// element to SAXException.
				errors = validator.getSAXExceptionList();
			}
			// In this mode the outcome comes from the validator's own error state, not from the
			// errors list. Empty input fails here with the synthetic error, since the validator
			// was not run on this call.
			if (noneAllowed) {
				if (xml == null || xml.length() <= 0) {
					setFailDetail(ModuleLegacy.resources.get("assert.xmlvalidator.noxmlfound"));
					return false;
				}
				//existence of any errors is enough to bring this assertion to failed state
				if (validator.hasErrors()) {
					setFailDetail(validator.getErrorsAsString());
				}
				return !validator.hasErrors();
			} else {
				// Only this branch uses ignoreErrorList; the noneAllowed branch above never
				// consults it.
				return !areThereErrorsNotIgnored(ts, errors);
			}
		} catch (Throwable tw) {
			// Any Throwable from reading, validating or judging the XML becomes a fail detail that
			// carries its toString, and the method returns false.
			setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.3", new String[]{tw.toString()}));
			return false;
		}
	}
	
	private boolean areThereErrorsNotIgnored(TestExec ts, List errors) {
		// Returns true if at least one error survives the ignore list, and then sets the fail
		// detail to the surviving messages, each followed by CRLF. For example, with errors A and
		// B and only B ignored, the detail is "A\r\n" and the result is true. If both are ignored,
		// the result is false and the fail detail is left untouched.
		boolean out = false;
		String nodeName = (ts.getCurrentNode() == null) ? ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.3") : ts.getCurrentNode().getName();
		StringBuffer failDet = new StringBuffer();
        String error;

		if (errors != null && errors.size() > 0) {
			SAXException ex = null;			
			for (Iterator iterator = errors.iterator(); iterator.hasNext();) {			
				ex = (SAXException) iterator.next();
				error = ex.getMessage();
				
				// The message is enhanced before the ignore lookup, so ignore entries must be
				// written in the enhanced form.
				error = enhanceErrorMsg(error, ex);
				
				// ArrayList.contains uses equals, so an entry matches only if it equals the whole
				// message exactly, case included.
				if (ignoreErrorList != null && ignoreErrorList.contains(error)) {					
					continue;
				}				
				failDet.append(error).append("\r\n");
				out = true;
			}
		}		
		if (out) setFailDetail(failDet.toString());		
		return out;
	}
	
	/**
	 * Adds in the lineNumber and column number.
	 * 
	 * @param error    The end of the message. Gets prefixed with line 
	 *                 and column information
	 */
	static String enhanceErrorMsg(String error, SAXException ex) {
		int lineNumber, columnNumber;
		SAXParseException spex;
		String enhancedError = error;  // Prepare for the worse
		
		if (ex instanceof SAXParseException) {			
			spex = (SAXParseException)ex;
			lineNumber = spex.getLineNumber();
		    columnNumber = spex.getColumnNumber();		    
		    if (lineNumber > 0) {
		    	enhancedError = ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.4", new Object[]{Integer.valueOf(lineNumber), Integer.valueOf(columnNumber), enhancedError});
		    }		    
		}
		else if (ex.getException() instanceof SAXParseException) {
			// This handles a plain SAXException that wraps a SAXParseException. A SAXException
			// with no wrapped parse exception, such as the no-XML error built in evaluate, falls
			// through both branches and returns its message unchanged.
			spex = (SAXParseException)ex.getException();
			lineNumber = spex.getLineNumber();
		    columnNumber = spex.getColumnNumber();
		    if (lineNumber > 0) {
		    	enhancedError = ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.4", new Object[]{Integer.valueOf(lineNumber), Integer.valueOf(columnNumber), enhancedError});
		    }
		}
		return enhancedError;
	}
	

	
	private String getXML(TestExec ts, Object oresult) {
		String xml;
		// An empty property means the whole step result is validated; otherwise the named state
		// object is validated.
		if (StrUtil.isEmpty(property)) {            
            xml = StrUtil.safeString(oresult);
        } else {
            xml = StrUtil.safeString(ts.getStateObject(property));
        }
		return xml;
	}	


	@Override
    public void initialize(Element rNode) throws TestDefException {
		Element e = XMLUtils.findChildElement(rNode, PARAM_KEY);
		if (e == null) {
            // A missing XMLValidation child aborts loading with a TestDefException that carries
            // the node's name attribute.
            throw new TestDefException(rNode.getAttribute("name"), ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.6"), null);
        }
		Validator v = new Validator(e);
		setValidator(v);

		// These settings are read from children of the XMLValidation element, not of rNode itself.
		property = StrUtil.safeString(XMLUtils.findChildGetItsText(e, PROP_KEY));
		fragment  = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, FRAGMENT_KEY), false);
		// When the element is absent, noneAllowed defaults to true, whereas getParams seeds new
		// parameter lists with false.
		noneAllowed  = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, NONEALLOWED_KEY), true);

		parameters.put(PROP_KEY, StrUtil.safeString(property));
		parameters.put(FRAGMENT_KEY, String.valueOf(fragment));
		parameters.put(NONEALLOWED_KEY, String.valueOf(noneAllowed));

        // The cast requires readChildStrings to return an ArrayList; setIgnoreErrorList then
        // stores the encoded copy.
        ArrayList el =  (ArrayList)XMLUtils.readChildStrings(e, IGNOREERRORLIST_KEY);
		setIgnoreErrorList(el);
	}	


	//=========================================================================
	// Public Methods
	//=========================================================================		

	public static ParameterList getParams(Validator v) {
		// Builds a default parameter set for a given validator: empty prop and fragment,
		// noneAllowed set to false, and an encoded empty ignore list. Any serialization failure
		// stores an empty string for that key instead.
		ParameterList parameters = new ParameterList();
		parameters.put(PROP_KEY, "");
		parameters.put(FRAGMENT_KEY, "");
		parameters.put(NONEALLOWED_KEY, String.valueOf(false));
		try {
			parameters.put(PARAM_KEY, StrUtil.serializeToEncodedString(v));
		}
		catch (Exception e) {
			log.error("Problem Serializing Validator: " + e.getMessage(), e);
			parameters.put(PARAM_KEY, "");
		}
		try {						
			parameters.put(IGNOREERRORLIST_KEY, StrUtil.serializeToEncodedString(new ArrayList()));
		}
		catch (Exception e) {
			log.error("Problem Serializing Ignore List: " + e.getMessage(), e);
			parameters.put(IGNOREERRORLIST_KEY, "");
		}
		return parameters;
	}

	public void writeSubXML(PrintWriter pw) {
		writeSubXML(pw, getCustomParameters());
	}

    public static void writeSubXML(PrintWriter pw, ParameterList custParams) {
        String s = custParams.getParameterValue(PARAM_KEY);
        // Without an encoded validator nothing is written, not even the prop, fragment or
        // noneAllowed children.
        if (StrUtil.isEmpty(s)) {
            return;
        }
        try {
            // The children are written in the same layout that initialize reads back: the
            // validator's own XML, then prop, fragment, noneAllowed and the ignore strings.
            Validator v = (Validator)StrUtil.decodeStringToObject(s);
            XMLUtils.streamOpenTag(pw, PARAM_KEY);

            v.writeXML(pw);

            XMLUtils.streamTagAndChild(pw, PROP_KEY, StrUtil.safeString(custParams.getParameterValue(PROP_KEY)));
            XMLUtils.streamTagAndChild(pw, FRAGMENT_KEY, StrUtil.safeString(custParams.getParameterValue(FRAGMENT_KEY)));
            XMLUtils.streamTagAndChild(pw, NONEALLOWED_KEY, StrUtil.safeString(custParams.getParameterValue(NONEALLOWED_KEY)));
            s = custParams.getParameterValue(IGNOREERRORLIST_KEY);
            if (!StrUtil.isEmpty(s)) {		
                Object o = StrUtil.decodeStringToObject(s);
                // The ignore list is written only if it decodes to an ArrayList; any other value
                // is skipped without a message.
                if (o instanceof ArrayList) {                    
                    ArrayList ignore = (ArrayList)o;
                    XMLUtils.streamListOfStrings(pw, ignore, IGNOREERRORLIST_KEY);
                }            
            }
            XMLUtils.streamCloseTag(pw, PARAM_KEY);
        } catch (Exception e) {
            // Failures are logged at info level, and any tags already streamed stay in pw.
            log.info("Problem Serializing Validator/IgnoreList: " + e.getMessage(), e);
        }
    }	

	public boolean supportsDynamicResponseToAssertion () {
		return false;
	}
}
