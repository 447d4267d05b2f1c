/*
 * Converts copybook payloads between raw bytes and XML for virtual service requests and responses,
 * and turns the XML back into raw bytes at playback. On the request side, updateRequest can first
 * rebuild a bundle folder from the mapping and copybook texts held in the configuration. It then
 * configures a PayloadProcessor, replaces the body with XML and stores the chosen payload
 * definition name in the request attributes. Recorded responses are converted using that name and
 * checked for a byte-exact round trip by comparing MD5 digests; they are stored as XML, or as hex
 * with a "binary" marker when the round trip differs. The TransientResponse overload reverses this
 * at playback using metadata saved at recording, and all three paths serialize on one static lock.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.google.common.base.Objects;
import com.google.common.hash.Hashing;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHEditor;
import com.obvelor.lisa.annotations.vse.DPHEditorType;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSummaryWizardPanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Base64;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.copybook.PayloadProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Copybook, aka formatted data, DPH.
 * Use for request and/or response data.
 * <p/>
 * A mapping file and a set of copybook files describe the payloads.
 * The mapping file describes how the payload definitions are selected.
 * The copybook files define the structure of the data.
 * <p/>
 * Raw copybook payloads are converted to XML; on playback the XML is converted back to the raw payload.
 * <p/>
 * The meta information set as the instance is parsed:
 * <ul>
 * <li>WAS_BINARY_RESPONSE_KEY - The original value of the binary flag in the response.
 * <li>ORIGINAL_ENCODING - The original charset when the response is first parsed.
 * <li>RESPONSE_PAYLOAD_DEF_NAME_KEY - The copybook name of the response payload.
 * </ul>
 *
 */
@DPH(
  forRequests = true,
  forResponses = true,
  forTransientResponses = true,
  nameKey = "CopybookDataProtocol.name",
  descriptionKey = "CopybookDataProtocol.description",
  moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
  id = "CopybookDPH",
  detectedWeight = 90,
  editors = {
    @DPHEditor(type = DPHEditorType.REQUEST_CONFIG,
      fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor"),
    @DPHEditor(type = DPHEditorType.RESPONSE_RECORDING_CONFIG,
      fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor"),
    @DPHEditor(type = DPHEditorType.RESPONSE_PLAYBACK_CONFIG,
      fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor")},
  detectors = {}
)
public class CopybookDataProtocol extends DataProtocol implements VSBuilderDataProtocol {

  // Identifier of this protocol; it matches the id attribute in the DPH annotation above.
  public static final String PROTOCOL_ID = "CopybookDPH";

  private final static Logger log = LoggerFactory.getLogger(CopybookDataProtocol.class);
  // Created lazily by getCustomEditor; display, save and isEditorValid do nothing while it is
  // null.
  private CopybookDataProtocolEditor editor;
  // Set only when the FINALIZE wizard steps are built; until then addToRecordingSummary drops its
  // messages, so earlier warnings reach only the log.
  private RecordingSummaryWizardPanel recordingSummary;

  // Response metadata key holding the payload definition name used at recording; the playback path
  // reads it back to convert the XML to raw bytes with the same definition.
  public final static String RESPONSE_PAYLOAD_DEF_NAME_KEY = "RESPONSE_PAYLOAD_DEF_NAME_KEY";
  // Request attribute key written after a successful request conversion and read by updateResponse
  // when no explicit definition name is given.
  public final static String PAYLOAD_DEF_NAME_KEY = "PAYLOAD_DEF_NAME_KEY";
  // Holds the response's original binary flag as "true" or "false", so updateBinaryResponseKey can
  // restore it after playback has turned the body back into raw bytes.
  private static final String WAS_BINARY_RESPONSE_KEY = "WAS_BINARY_RESPONSE_KEY";
  // Charset of the response as first recorded; playback re-encodes the raw bytes with it, or with
  // the default charset when it is absent.
  private static final String ORIGINAL_ENCODING_KEY = "ORIGINAL_ENCODING";
  @NonNls
  private static final String MAPPING_FILE_NAME = "mapping.xml";
  @NonNls
  private static final String COPYBOOK_TEXT_NAME = "name";
  @NonNls
  private static final String COPYBOOK_TEXT_VALUE = "text";
  // Request argument read only when the request body is empty; its value is Base64-decoded and
  // unzipped to get the raw payload.
  @NonNls
  private static final String ARG_TEST_PAYLOAD = "testPayload";
  // Case-insensitive markers searched anywhere in a body by isResponseAnyCopybookXML to tell
  // copybook XML from untouched raw text.
  private final static Pattern UNKNOWN_COPYBOOK_XML = Pattern.compile("<unknown-copybook>", Pattern.CASE_INSENSITIVE);
  private final static Pattern COPYBOOK_XML = Pattern.compile("<copybook-payload>", Pattern.CASE_INSENSITIVE);
  private static final String COPYBOOK_DATA_PROTOCOL_SCHEMA = "CopybookDataProtocolSchema.json";
  
  // Static monitor shared by every instance, so request conversion, response conversion and
  // playback run one at a time, and no conversion reads the bundle folder while it is being
  // rewritten.
  private static String lock = "";

  /**
   * Empty ctor ... sets the config.
   */
  public CopybookDataProtocol() {
    super();
    // Starts with a fresh configuration, so getConfig has an object to cast and return before
    // initialize or initFromJSON fill it.
    setConfig(new CopybookDataProtocolConfiguration());
  }

  /**
   * Alternate ctor that takes some arguments ... sets the config.
   *
   * @param config the configuration.
   */
  public CopybookDataProtocol(CopybookDataProtocolConfiguration config) {
    super();
    setConfig(config);
  }
  
   @Override
  public void updateRequest(TestExec testExec, Request request) {
    // Passes a null definition name, so the processor picks the payload definition through the
    // mapping.
    updateRequest(testExec, request, null);
  }

  /**
   * Update the request -- possibly modifying it.
   *
   * @param testExec               the currently executing test
   * @param request                the request to update
   * @param collectiveTableParamId the payload definition name to use, or empty to look it up
   */
  public void updateRequest(TestExec testExec, Request request, String collectiveTableParamId) {
    String folder = "";
    synchronized (lock) {
      // A null parsed folder means no copybook folder is configured; the request is left
      // untouched.
      if ((folder = getConfig().getCopybookFileDefinitionFolderParsed(testExec)) == null) {
        return;
      }
      final String bundle = getConfig().getBundleNameUnparsed();
      // The folder is rebuilt from the configuration only when a bundle name is set; otherwise the
      // files already in the folder are used as they are.
      if(StrUtil.isNotEmpty(bundle)) {
        log.debug("Copybook DPH processing bundle: " + getConfig().getBundleNameUnparsed());
      
        // A "{{" left after parsing means a property reference could not be resolved; the state
        // properties are logged to help find the missing one, and the request fails instead of
        // writing to a literal path.
        if(folder.contains("{{")) {
          log.error("Project root location for the request has not been parsed correctly. The test exec may not have the proper state variable defined.");
          log.error("Project root location: " + folder);
          for(String prop : testExec.getStateProps()) {
            log.error("Property: "+ prop);
          }
          throw new RuntimeException("Copybook parse error on request. Copybook DPH has not been applied.");
        }
        File bundleFolder = new File(folder);


        // A missing folder is created, while an existing one is emptied first, so copybooks
        // removed from the configuration do not linger; a file that cannot be deleted only logs a
        // warning and stays.
        if(!bundleFolder.isDirectory()) {
          try{
            Files.createDirectories(bundleFolder.toPath());
          } catch(IOException e) {
            log.error("The copybook DPH is unable to create the directory: " + bundleFolder + " Reason: " + e.getMessage());
            return;
          }
        } else {
          for(File file : bundleFolder.listFiles()) {
            if(!file.delete()) {
              log.warn("The copybook DPH is unable to delete a file from the temporary project bundle: " + file);
            }
          }
        }

        // The mapping text is written verbatim under the fixed name mapping.xml; if the file
        // cannot be opened, the request is returned unconverted.
        File mapping = new File(bundleFolder.getPath(), MAPPING_FILE_NAME);
        PrintWriter writer = null;
        try {
          writer = new PrintWriter(mapping);
        } catch (FileNotFoundException e) {
          log.error("The copybook DPH was unable to write the mapping file " + mapping + " Error: " +e.getMessage());
          return;
        }
        writer.write(getConfig().getMappingUnparsed());
        writer.close();

        // The copybook configuration is a JSON array of objects, each with a "name" used as the
        // file name and a "text" used as the file content; for example,
        // [{"name":"A.cpy","text":"..."}] writes one file, A.cpy, into the bundle folder.
        JSONArray json = new JSONArray(getConfig().getCopybookTextUnparsed());
        for(int i=0; i < json.length(); i++) {
          JSONObject cb = json.getJSONObject(i);
          File copybookText = new File(bundleFolder.getPath(), cb.getString(COPYBOOK_TEXT_NAME));
          PrintWriter w = null;
          try {
            w = new PrintWriter(copybookText);
          } catch (FileNotFoundException e) {
            log.error("The copybook DPH was unable to write the copybook file " + copybookText + " Error: " +e.getMessage());
            // One unwritable copybook stops the loop, so later files are not written and the
            // request is returned unconverted.
            return;
          }
          try {
            w.write(cb.getString(COPYBOOK_TEXT_VALUE));
          } finally {
            w.close();
          }
        }
      }
      
      try {
        byte[] copybookPayloadBytes = request.getBodyAsByteArray();

        // hook for "extra" exchange data to pass the copybook payload as a parameter
        if (copybookPayloadBytes == null || copybookPayloadBytes.length == 0) {
          // The argument is removed so that the payload it carried is not left among the request's
          // arguments once it has been taken as the input.
          ParameterList arguments = request.getArguments();
          String copybookPayloadString = arguments.get(ARG_TEST_PAYLOAD);
          arguments.removeParameter(ARG_TEST_PAYLOAD);
          copybookPayloadBytes = Base64.decodeAndUnzip(copybookPayloadString);
        }

        if (log.isDebugEnabled()) {
          // Decodes with the configured encoding rather than the request's own charset, so the
          // logged text shows what the processor will see.
          log.debug("Request text: '{}'", (copybookPayloadBytes == null) ? null : new String(copybookPayloadBytes, getConfig().getEncodingParsed(testExec)));
        }

        // If neither the body nor the argument supplied bytes, the request is only warned about
        // and stays as it is.
        if (copybookPayloadBytes == null || copybookPayloadBytes.length == 0) {
          String message = ModuleVSE.resources
          .get("CopybookDataProtocol.WARN_blank_payload");
          log.warn(message);
          addToRecordingSummary(message);
          return;
        }

        // whether payloads without a known copybook are passed through unchanged
        final boolean passthrough = isCopybookUnknownPassthrough(testExec);

        PayloadProcessor payloadProcessor = configurePayloadProcessor(testExec, request, passthrough);
        String payloadXml = null;
        // With no explicit id, the processor selects the definition through the mapping; otherwise
        // it is forced to use the given definition name.
        if (StrUtil.isEmpty(collectiveTableParamId))
          payloadXml = payloadProcessor.rawPayloadToXML(copybookPayloadBytes, false);
        else
          payloadXml = payloadProcessor.rawPayloadToXML(copybookPayloadBytes, collectiveTableParamId, false);
        
        // A null result means no copybook matched. With passthrough on, the metadata marker lets
        // playback skip reconversion; without it, the request stays unchanged and nothing is
        // logged.
        if (payloadXml != null) {
          request.setBody(payloadXml, "UTF-8");
          request.setBinary(false);
          handleRequestToXmlAndSavePayloadDef(testExec, request, payloadProcessor);
        } else if (passthrough) {
          // if the copybook cannot be found or cannot be linked to the payload,
          // handle it as a raw payload.
          request.getMetaData().put("lisa.vse.copybook.unknown.passthrough", "true");
        }

      } catch (Exception jaxe) {
        // Any failure is logged, added to the summary and rethrown unchecked. The request may
        // already be partly changed, for example when its body has been set to XML before the
        // argument parsing fails.
        log.error(jaxe.getMessage(), jaxe);
        addToRecordingSummary(jaxe.getMessage());
        throw new RuntimeException(jaxe.getMessage(), jaxe);
      }
    }
  }

  
  // Request variant: besides the shared settings, it hands the processor the request's operation,
  // arguments, attributes and metadata. The caching parser is updated before getInstance on every
  // call.
  private PayloadProcessor configurePayloadProcessor(TestExec testExec, Request request, boolean passthroughUnknownCopybook) {
    getConfig().updateCachingCopybookParser(testExec);
    PayloadProcessor payloadProcessor = PayloadProcessor
            .getInstance(getConfig().getFileDefinitionMapPathParsed(testExec), getConfig()
                    .getCopybookFileDefinitionFolderParsed(testExec));
    payloadProcessor.setPassthroughUnknownCopybook(passthroughUnknownCopybook);
    payloadProcessor.setEncoding(getConfig().getEncodingParsed(testExec));
    payloadProcessor.setCopybookDefCacheTTL(getConfig().getCopybookCacheTTLParsed(testExec));
    payloadProcessor.setValidateFieldLengths(getConfig().isValidateFieldLengthsParsed(testExec));
    payloadProcessor.setOperationName(request.getOperation());
    payloadProcessor.setArguments(request.getArguments());
    payloadProcessor.setAttributes(request.getAttributes());
    payloadProcessor.setMetaData(request.getMetaData());
    return payloadProcessor;
  }

  // Optionally copies XML elements into request arguments through the default XML request parser.
  // It then records the definition name only when lastPayloadDefinedResponse is true, and that
  // attribute is what updateResponse reads.
  private void handleRequestToXmlAndSavePayloadDef(TestExec testExec, Request request, PayloadProcessor payloadProcessor) throws IOException, SAXException, Exception {
    if (getConfig().isXmlElementsToRequestArgsParsed(testExec)) {
      
      XMLParserUtils.getDefaultXMLRequestParser(request)
        .parseXml()
        .saveResultsToRequest();
    }

    if (payloadProcessor.lastPayloadDefinedResponse()) {
      // Record the payload definition name on the request.
      request.getAttributes().put(PAYLOAD_DEF_NAME_KEY, payloadProcessor.getLastPayloadDefinitionName());
    } 
  }

  @Override
  public void updateResponse(TestExec testExec, Response response) {
    // Uses the transaction the response belongs to, so the name saved on its request can be found.
    updateResponse(testExec, response, response.getTransaction());
  }

  public void updateResponse(TestExec testExec, Response response, Transaction transaction) {
    updateResponse(testExec, response, transaction, null);
  }

  /**
   * Update the entire response -- possibly modifying it.
   *
   * @param testExec               the currently executing test
   * @param response               the response to update
   * @param transaction            the transaction for which we're updating the whole response
   * @param collectiveTableParamId the payload definition name to use, or empty to take it from the request
   */
  public void updateResponse(TestExec testExec, Response response, Transaction transaction, String collectiveTableParamId) {
    synchronized (lock) {
      try {
        // When a recording session has a request-side instance, this instance adopts its
        // configuration, so both sides use the same folder, mapping and encoding.
        populateConfigFromRequestInstance();

        if (getConfig().getCopybookFileDefinitionFolderUnparsed() == null) {
          return;
        }

        byte[] copybookPayloadBytes = response.getBodyAsByteArray();

        // Written before the blank check, so even a blank response carries its original binary
        // flag and charset.
        response.getMetaData().put(WAS_BINARY_RESPONSE_KEY, Boolean.toString(response.isBinary()));
        response.getMetaData().put(ORIGINAL_ENCODING_KEY, response.getCharset());
        if (log.isDebugEnabled()) {
          String rsp = (copybookPayloadBytes == null) ? null : new String(copybookPayloadBytes, getConfig().getEncodingParsed(testExec));
          log.debug("response text: '{}'", rsp);
        }

        if (copybookPayloadBytes == null || copybookPayloadBytes.length == 0) {
          String message = ModuleVSE.resources
          .get("CopybookDataProtocol.WARN_blank_payload");
          log.warn(message);
          addToRecordingSummary(message);
          return;
        }

        String payloadDefName = null;
        Request request = transaction.getRequest();

        // An explicit id wins; otherwise the name saved on the request is used; if neither exists,
        // payloadDefName stays null and the processor chooses.
        if (StrUtil.isEmpty(collectiveTableParamId)) {
          if (request.getAttributes().containsKey(PAYLOAD_DEF_NAME_KEY)) {
            payloadDefName = request.getAttributes().get(PAYLOAD_DEF_NAME_KEY);
          }
        } else {
          payloadDefName = collectiveTableParamId;
        }
        
        log.debug("configFileDefinitionMapPath: " + getConfig().getFileDefinitionMapPathParsed(testExec));
        log.debug("configCopybookFileDefinitionFolder: " + getConfig().getCopybookFileDefinitionFolderParsed(testExec));

        // Same unresolved "{{" check as on the request side, applied here to the parsed folder.
        if(getConfig().getCopybookFileDefinitionFolderParsed(testExec).contains("{{")) {
          log.error("Project root location for the response has not been parsed correctly. The test exec may not have the proper state variable defined.");
          log.error("Project root location: " + getConfig().getCopybookFileDefinitionFolderParsed(testExec));
          for(String prop : testExec.getStateProps()) {
            log.error("Property: "+ prop);
          }
          throw new RuntimeException("Copybook parse error on response. Copybook DPH has not been applied.");
        }

        final boolean passthrough = isCopybookUnknownPassthrough(testExec);
        PayloadProcessor payloadProcessor = configurePayloadProcessor(testExec, response, passthrough);
        String payloadXml = payloadProcessor.rawPayloadToXML(copybookPayloadBytes, payloadDefName, true);

        // When no copybook matched and passthrough is off, the response is left as recorded.
        if (payloadXml != null) {
          setResponseBodyWithPayloadXml(response, copybookPayloadBytes, payloadProcessor, payloadXml);
        } else if (passthrough) {
          // if the copybook cannot be found or cannot be linked to the payload,
          // handle it as a raw payload.
          response.getMetaData().put("lisa.vse.copybook.unknown.passthrough", "true");
        }
      } catch (Exception jaxe) {
        log.error(jaxe.getMessage(), jaxe);
        addToRecordingSummary(jaxe.getMessage());
        throw new RuntimeException(jaxe.getMessage(), jaxe);
      }
    }
  }

  // Response variant: it passes only the response metadata, with no operation, arguments or
  // attributes.
  private PayloadProcessor configurePayloadProcessor(TestExec testExec, Response response, boolean passthroughUnknownCopybook) {
    getConfig().updateCachingCopybookParser(testExec);
    PayloadProcessor payloadProcessor = PayloadProcessor
            .getInstance(getConfig().getFileDefinitionMapPathParsed(testExec), getConfig()
                    .getCopybookFileDefinitionFolderParsed(testExec));
    payloadProcessor.setPassthroughUnknownCopybook(passthroughUnknownCopybook);
    payloadProcessor.setEncoding(getConfig().getEncodingParsed(testExec));
    payloadProcessor.setCopybookDefCacheTTL(getConfig().getCopybookCacheTTLParsed(testExec));
    payloadProcessor.setValidateFieldLengths(getConfig().isValidateFieldLengthsParsed(testExec));
    payloadProcessor.setMetaData(response.getMetaData());
    return payloadProcessor;
  }
  
  private void setResponseBodyWithPayloadXml(Response response, byte[] copybookPayloadBytes, PayloadProcessor payloadProcessor, String payloadXml) throws Exception {
    // Takes the name the processor actually used, which may differ from the one requested when
    // null was passed.
    String payloadDefName = payloadProcessor.getLastPayloadDefinitionName();    
    // Round-trip check: for example, an 80-byte payload is converted to XML and back; if the
    // result differs in any byte or in length, the digests differ and the response is stored as
    // hex.
    boolean conversionSymmetry = calculateConversionSymmetry(copybookPayloadBytes, payloadDefName, payloadProcessor, payloadXml);    
    if (conversionSymmetry) {
      response.setBody(payloadXml, "UTF-8");
    } else {
      // If for whatever reason the payload after transformed into the xml
      // format could not be transformed back to the raw format correctly
      // when the response is updated during playback it must be un-modified. Store it as binary.
      setAsymmetricBody(response, copybookPayloadBytes, payloadDefName);
    }    
    // Cleared in both branches because the body is now text, either XML or hex; the original flag
    // survives in WAS_BINARY_RESPONSE_KEY.
    response.setBinary(false);
    // Stored in both cases; playback uses it only when the body is not hex.
    response.getMetaData().put(RESPONSE_PAYLOAD_DEF_NAME_KEY, payloadDefName);
  }
  
  private void setAsymmetricBody(Response response, byte[] copybookPayloadBytes, String payloadDefName) {
    // Each byte becomes two hex digits, so a 3-byte payload gives a 6-character body that the
    // playback path turns back into the exact bytes.
    String payloadHexString = BinaryUtil.toHex(copybookPayloadBytes);
    response.setBody(payloadHexString, "UTF-8");
    // marks the body as hex-encoded raw payload bytes
    response.getMetaData().put("binary", "true");                     
    String message = ModuleVSE.resources.get("CopybookDataProtocol.WARN_asymmetric_conversion", payloadDefName, response.getId());
    log.warn(message);
    addToRecordingSummary(message);                    
  }
  
  // Compares MD5 hex digests of the original and reconverted bytes, taking equal digests as equal
  // bytes. An exception from XMLToRawPayload propagates to updateResponse, which fails the
  // response.
  private boolean calculateConversionSymmetry(byte[] copybookPayloadBytes, String payloadDefName, PayloadProcessor payloadProcessor, String payloadXml) throws Exception {
    // do we get the same copybook payload back from converting the payload to XML and back to raw
    byte[] convertedRawCopybookPayload = payloadProcessor.XMLToRawPayload(payloadXml, payloadDefName, true);
    String md5response = Hashing.md5().hashBytes(copybookPayloadBytes).toString();
    String md5converted = Hashing.md5().hashBytes(convertedRawCopybookPayload).toString();
    boolean conversionSymmetry = Objects.equal(md5response, md5converted);
    return conversionSymmetry;
  }

  @Override
  public void updateResponse(TestExec testExec, TransientResponse response) {
    synchronized (lock) {
      try {
        String responseBody = response.getBodyAsString();
        // An empty playback body is returned unchanged.
        if(responseBody == null || responseBody.length() <= 0) {
          return;
        }

        // with unknown-copybook passthrough, responses that were not converted
        // to copybook XML are returned as is
        if (isCopybookUnknownPassthrough(testExec)
          && !isResponseAsymmetric(response)
          && (isResponseMetadataMarkedPassthrough(response) || !isResponseAnyCopybookXML(response))) {   
          // Skipped only when passthrough is on, the body is not hex-stored, and the response was
          // either marked passthrough at recording or contains neither copybook marker; hex-stored
          // bodies are always decoded.
          return;
        }
        
        String copybookResponse = response.getBodyAsString();
                
        // Resolves state property references in the stored text before conversion, so values
        // substituted into the XML become part of the raw payload.
        copybookResponse = testExec.parseInState(copybookResponse);
        ParameterList metaData = response.getMetaData();        
        
        // if the response was stored as hex, decode it
        // to get the original raw payload bytes
        byte[] convertedRawCopybookPayload;
        // The "binary" metadata is set by setAsymmetricBody; decoding the hex gives back the
        // recorded bytes without involving the processor.
        boolean hexEncodedResponse = Boolean.parseBoolean(metaData.get("binary"));
        if (hexEncodedResponse) {          
          convertedRawCopybookPayload = BinaryUtil.fromHex(copybookResponse);          
        } else {        
          // Definition name saved at recording; if it is absent, null is passed on to the
          // processor.
          String payloadDefName = metaData.get(RESPONSE_PAYLOAD_DEF_NAME_KEY);          
          PayloadProcessor payloadProcessor = configurePayloadProcessor(testExec);
          convertedRawCopybookPayload = payloadProcessor.XMLToRawPayload(copybookResponse, payloadDefName, true);         
        }
        
        String origEncoding = metaData.get(ORIGINAL_ENCODING_KEY);
        origEncoding = origEncoding == null ? Rules.getDefaultCharset().name() : origEncoding;
        // The raw bytes replace the body under the recorded charset, falling back to the default
        // charset for responses recorded without one.
        response.setBody(convertedRawCopybookPayload, origEncoding);

        // Restores the binary flag the response had before recording changed it to false.
        updateBinaryResponseKey(response);

      } catch (Exception e) {
        log.error(e.getMessage(), e);
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }

  // Playback variant: it has no request data or metadata, and it reads the passthrough setting
  // again from the rules and state.
  private PayloadProcessor configurePayloadProcessor(TestExec testExec) {
    getConfig().updateCachingCopybookParser(testExec);
    PayloadProcessor payloadProcessor = PayloadProcessor
            .getInstance(getConfig().getFileDefinitionMapPathParsed(testExec), getConfig()
                    .getCopybookFileDefinitionFolderParsed(testExec));
    payloadProcessor.setPassthroughUnknownCopybook(isCopybookUnknownPassthrough(testExec));
    payloadProcessor.setEncoding(getConfig().getEncodingParsed(testExec));
    payloadProcessor.setCopybookDefCacheTTL(getConfig().getCopybookCacheTTLParsed(testExec));
    payloadProcessor.setValidateFieldLengths(getConfig().isValidateFieldLengthsParsed(testExec));
    return payloadProcessor;
  }

  private boolean isResponseAsymmetric(TransientResponse response) {
    // True only when the "binary" metadata parses to true, which marks a body stored as hex.
    return (response.getMetaData().containsKey("binary") && (Boolean.parseBoolean(response.getMetaData().get("binary"))));
  }

  private boolean isResponseMetadataMarkedPassthrough(TransientResponse response) {
    // Reads the marker the update paths set when no copybook matched and passthrough was on.
    return (response.getMetaData().containsKey("lisa.vse.copybook.unknown.passthrough") && Boolean.parseBoolean(response.getMetaData().get("lisa.vse.copybook.unknown.passthrough")));
  }

  private boolean isResponseUnknownCopybookXML(TransientResponse response) {
    return UNKNOWN_COPYBOOK_XML.matcher(response.getBodyAsString()).find();
  }

  private void updateBinaryResponseKey(TransientResponse response) {
    // If the key is absent, the binary flag is left as it currently is.
    if (response.getMetaData().containsKey(WAS_BINARY_RESPONSE_KEY)) {
      response.setBinary(Boolean.parseBoolean(response.getMetaData().get(WAS_BINARY_RESPONSE_KEY)));
    }
  }

  @Override
  public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
    // Returns null for other phases, and also for SESSION_ID on the response side when a
    // request-side instance exists, so the configuration panel appears only once per session.
    WizardStep[] steps = null;
    switch (phase) {
      case SESSION_ID:
        if(getConfig().isRequestSide() || getRequestSideInstance(wizard.getRecordingSession()) == null) {
          steps = new WizardStep[]{new CopybookDataProtocolConfigurationWizardPanel(this)};
        }
        break;
      case FINALIZE:
        // Keeps the panel so that later conversions can add their warnings to the summary.
        steps = new WizardStep[]{recordingSummary = new RecordingSummaryWizardPanel(wizard, this, ModuleVSE.resources.get("CopybookDataProtocol.name"))};
        break;
    }
    return steps;
  }

  @Override
  public void initialize(Element element) {
    // Reads base state and then the configuration, mirroring the order of writeSubXML.
    super.initialize(element);
    getConfig().initialize(element);
  }

  @Override
  public void writeSubXML(PrintWriter out) {
    super.writeSubXML(out);
    getConfig().writeSubXML(out);
  }

  @Override
  public synchronized CopybookDataProtocolEditor getCustomEditor(Controller controller) {
    if (getEditor() == null) {
      setEditor(new CopybookDataProtocolEditor());
    }
    return getEditor();
  }

  @Override
  public void display() {
    if (getEditor() != null)
      getEditor().display(getConfig());
  }

  @Override
  public void save() {
    if (getEditor() != null)
      getEditor().save(getConfig());
  }

  @Override
  public String isEditorValid() {
    // With no editor there is nothing to check, and null is returned.
    if (getEditor() != null)
      return getEditor().isEditorValid(getConfig());
    return null;
  }


  /**
   * Populates the current instance of {@link CopybookDataProtocol} with the
   * configurations of the request side instance in  {@link RecordingSession}
   */
  private void populateConfigFromRequestInstance() {
    // Without a recording session, for example at playback, the instance keeps its own
    // configuration.
    RecordingSession session = getRecordingSession();

    if (session != null) {
      CopybookDataProtocol requestDP = getRequestSideInstance(session);
      if (requestDP == null)
        return;
      setConfig(requestDP.getConfig());
    }
  }

  private CopybookDataProtocol getRequestSideInstance(RecordingSession session) {
    // Returns the last copybook instance in the list, or null when there is none.
    List<DataProtocol> dps = session.getTransportProtocol().getDataProtocols(true);
    CopybookDataProtocol requestDP = null;
    for (DataProtocol dp : dps) {
      if (dp instanceof CopybookDataProtocol) {
        requestDP = (CopybookDataProtocol) dp;
      }
    }
    return requestDP;
  }

  private void addToRecordingSummary(String message) {
    // Messages are dropped while no summary panel exists.
    if (getRecordingSummary() != null)
      getRecordingSummary().add(message);
  }

  public RecordingSummaryWizardPanel getRecordingSummary() {
    return recordingSummary;
  }

  public void setRecordingSummary(RecordingSummaryWizardPanel recordingSummary) {
    this.recordingSummary = recordingSummary;
  }

  @Override
  public CopybookDataProtocolConfiguration getConfig() {
    // The cast holds for configurations set by the constructors and by
    // populateConfigFromRequestInstance.
    return (CopybookDataProtocolConfiguration) super.getConfig();
  }

  CopybookDataProtocolEditor getEditor() {
    return editor;
  }

  void setEditor(CopybookDataProtocolEditor editor) {
    this.editor = editor;
  }


  /**
   * Method returns whether the "passthrough unknown copybook" flag has been set. 
   * Can be set via a Rule or the "lisa.vse.copybook.unknown.passthrough" variable in the test exec.
   *
   * @return true if "passthrough unknown copybook" flag has been set.
   */
  private boolean isCopybookUnknownPassthrough(TestExec testExec) {
    // The rule value is the default, and the state value overrides it: for example, a rule of true
    // with a state value of "false" gives false. A state value safeBooleanValue cannot read keeps
    // the rule value.
    boolean passthrough = Rules.isCopybookUnknownPassthrough();
    Object stateValue = testExec.getStateValue("lisa.vse.copybook.unknown.passthrough");
    if(stateValue != null) {
      passthrough = StrUtil.safeBooleanValue((String) stateValue, passthrough);
    }
    return passthrough;
  }

  private boolean isResponseAnyCopybookXML(TransientResponse response) {
    String responseBody = response.getBodyAsString();
    // An empty body counts as not copybook XML, which lets passthrough return it as is.
    if (responseBody == null || responseBody.length() <= 0)
      return false;
    // either unknown copybook XML or known copybook XML
    return UNKNOWN_COPYBOOK_XML.matcher(responseBody).find() || COPYBOOK_XML.matcher(responseBody).find();
  }
  
  @Override
  public void initFromJSON(LisaJSON json) throws IOException {
    try {
      // Validates before populating, so a rejected JSON leaves the configuration unchanged; the
      // IOException is logged and rethrown.
      validateJSON(json);
      CopybookDataProtocolJsonSerializer.populateConfigFromJson(getConfig(), json);
    } catch (IOException e) {
      log.error(e.getMessage());
      throw e;
    }
  }

  @Override
  public LisaJSON getJSONConfig() {
    // Builds a new JSON object from the current configuration on each call.
    LisaJSON json = LisaJSON.builder().build();
    CopybookDataProtocolJsonSerializer.populateJsonFromConfig(json, getConfig());
    return json;
  }

  @Override
  public LisaJSON getJSONSchema() throws IOException {
      // The schema comes from the serializer, the same class that maps the JSON to and from the
      // configuration.
      return CopybookDataProtocolJsonSerializer.getSchema();
  }
}
