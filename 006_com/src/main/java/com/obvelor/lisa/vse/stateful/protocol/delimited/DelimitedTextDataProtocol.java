package com.obvelor.lisa.vse.stateful.protocol.delimited;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.DelimitedTextHelper;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.DelimitedTextType;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSummaryWizardPanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Data protocol that turns delimited text payloads into XML bodies on the way in and turns XML
 * back into delimited text on the way out, driven by the settings held in its configuration.
 */
public final class DelimitedTextDataProtocol extends DataProtocol
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";  //$NON-NLS-1$

	private final static Logger log = LoggerFactory.getLogger(DelimitedTextDataProtocol.class);

	private DelimitedTextDataProtocolEditor editor;

	/**
	 * variable handled during the recording wizard
	 */
	private RecordingSummaryWizardPanel recordingSummary;

	public DelimitedTextDataProtocol() {
		setConfig(new DelimitedTextDataProtocolConfiguration());
	}

	@NonNls
	public static final String NAME_VALUE_TOKEN_DELIMITER_PARAM = "nameValueTokenDelimiter";  //$NON-NLS-1$
	@NonNls
	public static final String NAME_VALUE_DELIMITER_PARAM = "nameValueDelimiter";  //$NON-NLS-1$
	@NonNls
	public static final String LIST_OF_VALUES_DELIMITER_PARAM = "listOfValuesDelimiter";  //$NON-NLS-1$
	@NonNls
	public static final String PATTERN_PARAM = "pattern";  //$NON-NLS-1$
	@NonNls
	public static final String FIELD_NAMES_PATH_PARAM = "fieldNamesPath";  //$NON-NLS-1$
	@NonNls
	private static final String RECORDED_XML_REQUEST_ATTR = "recorded_xml_request"; //$NON-NLS-1$
	@NonNls
	private static final String RECORDED_RAW_REQUEST_ATTR = "recorded_raw_request"; //$NON-NLS-1$
	@NonNls
	private static final String RECORDED_RAW_RESPONSE_ATTR = "recorded_raw_response"; //$NON-NLS-1$
	@NonNls
	public static final String TEST_PAYLOAD_ARG = "testPayload";  //$NON-NLS-1$

	/**
	 * Updates the request with the values gathered according to configuration.
	 */
	@Override
	@SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "No, findbugs, we really do want to catch all Exceptions.")
	public void updateRequest(TestExec testExec, Request request) {

		try {
			// A binary request is never read as text, so it falls through to the test payload
			// argument below.
			String requestBody = request.isBinary() ? null : request.getBodyAsString();
			// The request charset is copied into the config before the helper is built, so the
			// helper reads the encoding of this request.
			getConfig().setEncodingUnparsed(request.getCharset());
			if (StringUtils.isBlank(requestBody)) {
				ParameterList arguments = request.getArguments();
				requestBody = arguments.get(TEST_PAYLOAD_ARG);
				// The argument is removed once read so the raw payload does not also show up as an
				// ordinary request argument.
				arguments.removeParameter(TEST_PAYLOAD_ARG);
			}

			log.info("requestBody: '" + requestBody + "'");   //$NON-NLS-1$//$NON-NLS-2$

			// Blank means null, empty or only whitespace; such a request is left unchanged and
			// only a warning is logged and added to the summary.
			if (StringUtils.isBlank(requestBody)) {
				String message = ModuleLegacy.resources.get("vse.recording.summary.blank.payload");   //$NON-NLS-1$
				log.warn(message);
				if (getRecordingSummary() != null) {
					getRecordingSummary().add(message);
				}
				return;
			}

			// handle the proper payload and convert it to xml, then save it into the request
			DelimitedTextHelper helper = getDelimitedTextHelper(testExec);
			String payloadXml = helper.payloadToXml(requestBody);
			// The body is replaced by XML before the XML parser runs, because that parser reads
			// the body it is given.
			request.setBody(payloadXml);

			// if is configured to, add xmlElementsToRequestArgs into request
			if (getConfig().isXmlElementsToRequestArgsParsed(testExec)) {
				XMLParserUtils.getDefaultXMLRequestParser(request).parseXml().saveResultsToRequest();
			}

			// raw payload, xml payload and delimiter settings stored as request attributes
		    ParameterList attributes = new ParameterList();
		    // drop any previously recorded raw request before adding the new one
		    request.getAttributes().removeParameter(RECORDED_RAW_REQUEST_ATTR);
		    attributes.put(RECORDED_RAW_REQUEST_ATTR, requestBody);
		    attributes.put(RECORDED_XML_REQUEST_ATTR, payloadXml);
		    // Delimiter settings are resolved per exec and stored with the request, so later steps
		    // can read them without the config.
		    attributes.put(NAME_VALUE_TOKEN_DELIMITER_PARAM, getConfig().getNameValueTokenDelimiterParsed(testExec));
		    attributes.put(NAME_VALUE_DELIMITER_PARAM, getConfig().getNameValueDelimiterParsed(testExec));
		    attributes.put(LIST_OF_VALUES_DELIMITER_PARAM, getConfig().getListOfValuesDelimiterParsed(testExec));
		    attributes.put(PATTERN_PARAM, getConfig().getPatternParsed(testExec));
		    attributes.put(FIELD_NAMES_PATH_PARAM, getConfig().getFieldNamesPathParsed(testExec));
		    request.getAttributes().addAll(attributes);
		} catch (Exception e) {
			// Every failure is logged and put in the recording summary instead of being thrown; on
			// failure the request keeps whatever was set before the error.
			log.error(e.getMessage(), e);
			if (getRecordingSummary() != null) {
				getRecordingSummary().add(e.getMessage());
			}
		}
	}

	/**
	 * Returns a suitable helper for the payload type as it is configured in the data protocol
	 *
	 * @param testExec to get the proper payload type parsed
	 *
	 * @throws Exception when type is unknown, or when no suitable helper is found
	 */
	private DelimitedTextHelper getDelimitedTextHelper(TestExec testExec) throws Exception {
		// An unknown type throws here before any helper lookup, so a null type never reaches
		// getHelper.
		DelimitedTextType type = getDelimitedTextType(testExec);
		DelimitedTextHelper helper = DelimitedTextHelper.getHelper(type, getConfig(), testExec);
		if (helper == null) {
			throw new Exception(ModuleVSE.resources.get("delimited.EX.noSuitableHelper", type.getKey()));
		}
		return helper;
	}

	/**
	 * Returns the internal representation of the delimited text type
	 *
	 * @param testExec to get the proper payload type parsed
	 *
	 * @throws Exception when type cannot be recognized
	 */
	private DelimitedTextType getDelimitedTextType(TestExec testExec) throws Exception {
		String delimitedTextType = getConfig().getPayloadTypeParsed(testExec);
		DelimitedTextType type = DelimitedTextType.getType(delimitedTextType);
		if (type == null) {
			throw new Exception(ModuleVSE.resources.get("delimited.EX.unknownType", delimitedTextType));
		}

		return type;
	}

	/**
	 * Updates the response with the values gathered according to configuration.
	 */
	@Override
	public void updateResponse(TestExec testExec, Response response) {
		try {
			// Unlike the request side, a blank or binary response has no fallback argument and is
			// left unchanged.
			String responseBody = response.isBinary() ? null : response.getBodyAsString();
			getConfig().setEncodingUnparsed(response.getCharset());

			log.info("responseBody: '" + responseBody + "'");   //$NON-NLS-1$//$NON-NLS-2$
			if (StringUtils.isBlank(responseBody)) {
				String message = ModuleLegacy.resources.get("vse.recording.summary.blank.payload");   //$NON-NLS-1$
				log.warn(message);
				if (getRecordingSummary() != null) {
					getRecordingSummary().add(message);
				}
				return;
			}

			DelimitedTextHelper helper = getDelimitedTextHelper(testExec);
			// convert the raw payload to xml and save it into the response
			String payloadXml = helper.payloadToXml(responseBody);
            response.setBody(payloadXml);

            // raw payload and delimiter settings stored as response metadata
            ParameterList attributes = new ParameterList();
            attributes.put(RECORDED_RAW_RESPONSE_ATTR, responseBody);
            attributes.put(NAME_VALUE_TOKEN_DELIMITER_PARAM, getConfig().getNameValueTokenDelimiterParsed(testExec));
            attributes.put(NAME_VALUE_DELIMITER_PARAM, getConfig().getNameValueDelimiterParsed(testExec));
            attributes.put(LIST_OF_VALUES_DELIMITER_PARAM, getConfig().getListOfValuesDelimiterParsed(testExec));
            attributes.put(PATTERN_PARAM, getConfig().getPatternParsed(testExec));
            attributes.put(FIELD_NAMES_PATH_PARAM, getConfig().getFieldNamesPathParsed(testExec));
            // Settings go to the response metadata, not to attributes as on the request side.
            response.getMetaData().addAll(attributes);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
			if (getRecordingSummary() != null) {
				getRecordingSummary().add(e.getMessage());
			}
		}
	}

	/**
	 * Converts the XML body of the response back into the delimited text payload.
	 */
	@Override
	public void updateResponse(TestExec testExec, TransientResponse response) {
		try {
			// The charset must be set before the helper is built, as in the other update methods.
			getConfig().setEncodingUnparsed(response.getCharset());
			String responseBodyXml = response.getBodyAsString();
			DelimitedTextHelper helper = getDelimitedTextHelper(testExec);
			// converts xml values into the original delimited text format
			String convertedRawPayload = helper.xmlToPayload(responseBodyXml);
			response.setBody(convertedRawPayload);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			if (getRecordingSummary() != null) {
				getRecordingSummary().add(e.getMessage());
			}
		}
	}

	/**
	 * @return wizard pages for protocol configuration
	 */
	@Override
	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		// Phases other than SESSION_ID and FINALIZE add no steps and return null.
		WizardStep[] steps = null;
		switch (phase) {
		case SESSION_ID:
			steps = new WizardStep[]{new DelimitedTextDataProtocolConfigurationWizardPanel(this)};
			break;
		case FINALIZE:
			// The FINALIZE panel is also kept as the recording summary, so messages logged later
			// in update methods reach it; before this phase those messages only go to the log.
			steps = new WizardStep[]{recordingSummary = new RecordingSummaryWizardPanel(wizard, this,
					ModuleVSE.resources.get("DelimitedTextDataProtocol.name"))};
			break;
		default:
			break;
		}

		return steps;
	}

	/**
	 * Initializes the protocol from the given XML element.
	 */
	@Override
	public void initialize(Element element) {
		// The superclass reads its own part first; the config then reads its settings from the
		// same element.
		super.initialize(element);
		getConfig().initialize(element);
	}

	/**
	 * Writes the values for this protocol as XML.
	 */
	@Override
	public void writeSubXML(PrintWriter out) {
		// Write order matches initialize: superclass data first, then the config.
		super.writeSubXML(out);
		getConfig().writeSubXML(out);
	}

	/**
	 * Custom editor for the Data Protocol.
	 */
	@Override
	public synchronized DelimitedTextDataProtocolEditor getCustomEditor(Controller controller) {
		// The editor is built lazily once and reused; the method is synchronized so two callers
		// cannot each create one.
		if (getEditor() == null) {
			setEditor(new DelimitedTextDataProtocolEditor());
		}
		return getEditor();
	}

	/**
	 * Displays this Data Protocol on the editor.
	 */
	@Override
	public void display() {
		// With no editor shown, display, save and validation do nothing, and validation reports
		// valid.
		if (getEditor() != null) {
			getEditor().display(getConfig());
		}
	}

	/**
	 * Saves settings from the editor to the relevant Data Protocol.
	 */
	@Override
	public void save() {
		if (getEditor() != null) {
			getEditor().save(getConfig());
		}
	}

	/**
	 * Checks for validity of this Data Protocol and input from editor if there
	 * is one.
	 *
	 * @return null if it is valid, else a String explanation of the trouble.
	 */
	@Override
	public String isEditorValid() {
		if (getEditor() != null) {
			return getEditor().isEditorValid(getConfig());
		}
		return null;
	}

	public RecordingSummaryWizardPanel getRecordingSummary() {
		return recordingSummary;
	}

	public void setRecordingSummary(RecordingSummaryWizardPanel recordingSummary) {
		this.recordingSummary = recordingSummary;
	}

	@Override
	public DelimitedTextDataProtocolConfiguration getConfig() {
		// The cast holds because the constructor always installs this configuration type.
		return (DelimitedTextDataProtocolConfiguration) super.getConfig();
	}

	DelimitedTextDataProtocolEditor getEditor() {
		return editor;
	}

	void setEditor(DelimitedTextDataProtocolEditor editor) {
		this.editor = editor;
	}
}
