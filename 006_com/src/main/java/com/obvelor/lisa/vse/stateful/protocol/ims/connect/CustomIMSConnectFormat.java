package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLDataProtocol;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.visitor.DataItemVisitor;
import com.obvelor.util.versioneddata.visitor.functions.GetLastElementOfPath;
import com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest.ConvertDataItemToRequest;
import com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest.SetNodeAsArgument;
import com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest.SetNodeAsAttribute;
import com.obvelor.util.versioneddata.visitor.predicates.PathContains;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IMS Connect format whose request user header structure comes from a system property, with
 * RequestUserHeader as the default.
 */
public class CustomIMSConnectFormat extends BaseIMSConnectFormat {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    private final static Log log = LogFactory.getLog(CustomIMSConnectFormat.class);
    private boolean includeLLZZRequest;
    /** JVM System property name to change the request header structure name, default "RequestUserHeader" */
    public static final String IMS_FORMAT_REQUEST_HEADER_PROP = "lisa.vse.protocol.ims.request.header";
    /** default custom IMS connect request header structure */
    public static final String IMS_FORMAT_REQUEST_HEADER__DEFAULT = "RequestUserHeader";

    public CustomIMSConnectFormat(TestExec testExec, String imsFormatFilePassed, IMSCharacterSet imsCharacterSet) {
        // The LL/ZZ choice is read once at construction, so later rule changes do not affect an
        // existing instance.
        includeLLZZRequest = Rules.getIMSConnectLLZZRequest();
        setImsFormatFileNameUnparsed(imsFormatFilePassed);
        setImsCharacterSet(imsCharacterSet);
        setTestExec(testExec);
        setDataItems(getDataItemsFromPath(testExec));
    }
    @Override
    public void readRequest(Request request, byte[] dataBytes) throws IOException {
        ByteArrayInputStream dataStream = new ByteArrayInputStream(dataBytes);

        // First we read in the request header common.
        Structure inputMessageStruct = (Structure) getDataItems().createDataItem("RequestHeaderCommon");
        inputMessageStruct.read(dataStream);
        processCommonHeader(request, inputMessageStruct);

        // Now we create the request structure named by getRequestStructureName.
        String structureName = getRequestStructureName(dataBytes);
        request.getMetaData().addParameter(new Parameter(BaseIMSConnectProcessor.MESSAGE_STRUCTURE, structureName));

        inputMessageStruct = (Structure) getDataItems().createDataItem(structureName);

        // After we read in the header, we set the payload based on the data after the placeholder.
        // If COBOL data, we want to copy bytes including the LL and ZZ fields since they
        // need to be passed on as binary so an errant byte in the ZZ field is not
        // removed by the parser. Otherwise, we just take the included data.
        inputMessageStruct.read(dataStream);

        // In EBCDIC mode the user header is read once to find its byte length, then converted to
        // ASCII and read again so the field values are readable text.
        if (this.isEbcdic()) {
            byte[] headerData = IMSConnectDataUtils.convertStrToASCII(getDataItems().toByteArray(inputMessageStruct));
            // Re-read the header now than it is converted into ASCII.
            ByteArrayInputStream inputHeaderStream = new ByteArrayInputStream(headerData);
            inputMessageStruct.read(inputHeaderStream);
        }

        // MFSModName, DestinationId and TransactionCode become request arguments named by their
        // last path element. Every node also becomes an attribute with the UserHdr_ prefix.
        ConvertDataItemToRequest plugin = ConvertDataItemToRequest.builder()
                .convertBytesToStringUsing(ConvertBytesToHex.convertBytesToHex())
                .addNodeHandler(SetNodeAsArgument.<DataItem>builder()
                        .convertPathToName(GetLastElementOfPath.<DataItem>getLastElementOfPath())
                        .runIf(PathContains.<DataItem>pathContains("MFSModName"))
                        .build())
                .addNodeHandler(SetNodeAsArgument.<DataItem>builder()
                        .convertPathToName(GetLastElementOfPath.<DataItem>getLastElementOfPath())
                        .runIf(PathContains.<DataItem>pathContains("DestinationId"))
                        .build())
                .addNodeHandler(SetNodeAsArgument.<DataItem>builder()
                        .convertPathToName(GetLastElementOfPath.<DataItem>getLastElementOfPath())
                        .runIf(PathContains.<DataItem>pathContains("TransactionCode"))
                        .build())
                .addNodeHandler(SetNodeAsAttribute.<DataItem>builder()
                        .convertPathToName(AppendUserHeaderPrefix.appendUserHeaderPrefix())
                        .build())
                .build();
        DataItemVisitor visitor = new DataItemVisitor(plugin);
        // The request has to be set on the plugin before the visit, because the handlers write
        // into it.
        plugin.setRequest(request);
        visitor.visit(new ArrayList<String>(), inputMessageStruct);

        // The payload is read from the original stream, so it has to come after both headers are
        // consumed.
        processPayloadSegments(request, dataStream);

        // The operation name is worked out from the user header structure that was just visited.
        calculateAndSetOperationName(request, inputMessageStruct);
    }
    @Override
    public String getRequestStructureName(byte[] dataBytes) {
        String imsRequestUserHeader = IMS_FORMAT_REQUEST_HEADER__DEFAULT;
        String requestUserHeaderDefined = Environment.getProperty(IMS_FORMAT_REQUEST_HEADER_PROP);
        if (!StrUtil.isEmpty(requestUserHeaderDefined)) {
            log.info(IMS_FORMAT_REQUEST_HEADER_PROP + "=" + requestUserHeaderDefined + " from custom system property");
            imsRequestUserHeader = requestUserHeaderDefined;
        }
        return imsRequestUserHeader;

    }
    @Override
    void setRequestBody(Request request, Structure payloadStruct, byte[] payloadData, String inMessageStructureName) {
         String bodyTxt = new String(payloadData);
         // The XML check decodes the payload with the platform default charset.
         if(bodyTxt.contains("<?xml")){
             // Set the request into text mode.
             request.setBinary(false);
             request.getMetaData().addParameter(new Parameter(BaseIMSConnectProcessor.XML_PRESENT, "true"));

             // Keep only the text from the XML declaration up to the last closing bracket.
             int beginIndex = bodyTxt.indexOf("<?xml");
             // Anything after the last '>' is dropped, so trailing padding bytes do not reach the
             // XML parser.
             int lastIdx =bodyTxt.lastIndexOf(">");
             // When no '>' follows the XML declaration, the body is left unset even though the
             // request is already marked as XML text.
             if(beginIndex>=0&&lastIdx>beginIndex){
                 bodyTxt =  bodyTxt.substring(beginIndex, lastIdx+1);
                 request.setBody(bodyTxt);
                 // Set the request into text mode.
                 request.setBinary(false);
                 // Now we call the XML processor to update the request from the body.
                 XMLDataProtocol xmldph = new XMLDataProtocol();
                 xmldph.updateRequest(request);
                 log.debug("processed XML DATA!");
             }

          }else {
         // Set the body.  If we are including the LL and ZZ information, then we
         // send the data as the whole data structure.  If we aren't, then we send
         // the information according to the bytes length found in the LL field.
             if (this.includeLLZZRequest) {
                    request.setBody(getDataItems().toByteArray(payloadStruct));
                } else {
                    request.setBody(payloadData);
                }
                // Set the request into binary mode since we can't process the
                // body in a routines.
                request.setBinary(true);
          }
    }
}
