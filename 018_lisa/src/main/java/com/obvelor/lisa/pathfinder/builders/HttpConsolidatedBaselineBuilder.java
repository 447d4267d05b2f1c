/*
 * Builds one consolidated HTTP baseline test whose per-frame values live in a large data table.
 * Each of the three build entry points first scans the session's frames for the largest
 * web-service attachment count and stores it in maxWSAttachmentNumber. Step creation and the
 * data-file layout both read that field, so every row gets the same number of attachment columns.
 * Frames are kept only if they match the session's Accept header, have a three-character HTTP
 * status and, when a frame is selected, use the same HTTP method.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A builder for creating a single consolidated HTTP test.
 *
 * @see HttpRequest
 */
public final class HttpConsolidatedBaselineBuilder extends AbstractConsolidatedBaselineBuilder<BaselineBuildSession>
{
    /** The logger for this builder. */
    private static final Log log = com.obvelor.lisa.remote.utils.Log.getLogger(HttpConsolidatedBaselineBuilder.class.getName());

    /**
     * Stays -1 until initMaxWSAttachmentNumber runs and is at least 0 afterwards; it is never
     * reset, so a second scan can only raise it.
     */
    private int maxWSAttachmentNumber = -1;

    /**
     * Only top-level frames and their direct children are checked, and children are examined only
     * when their parent has a non-null attachment list.
     */
    private void initMaxWSAttachmentNumber() {
        if (session == null) return;
        boolean bVariableAttachment = false;
        for (int i = 0; i < session.getFrames().size(); i++) {
            TransactionFrame frame = session.getFrames().get(i);
            if (TransactionFrameUtils.generalizeCategory(frame.getCategory()) == 22) { //webservice
                HttpRequest req = new HttpRequest(frame, true);
                if (req.getAttachmentID() != null) {
                    // The new count is compared with the running maximum, not with the first count
                    // seen. For counts 2 then 3, the flag is set and the maximum becomes 3.
                    if (maxWSAttachmentNumber != -1 && maxWSAttachmentNumber != req.getAttachmentID().size())
                        bVariableAttachment = true;
                    if (req.getAttachmentID().size() > maxWSAttachmentNumber)
                        maxWSAttachmentNumber = req.getAttachmentID().size();

                    // Children are matched by the same category test as their parent, and their
                    // counts feed the same maximum and flag.
                    for (int j = 0; j < frame.getChildren().size(); j++) {
                        TransactionFrame childFrame = frame.getChild(j);
                        if (TransactionFrameUtils.generalizeCategory(childFrame.getCategory()) == 22) {
                            HttpRequest reqChild = new HttpRequest(childFrame, true);

                            if (reqChild.getAttachmentID() != null) {
                                if (maxWSAttachmentNumber != -1 && maxWSAttachmentNumber != reqChild.getAttachmentID().size())
                                    bVariableAttachment = true;
                                if (reqChild.getAttachmentID().size() > maxWSAttachmentNumber)
                                    maxWSAttachmentNumber = reqChild.getAttachmentID().size();
                            }
                        }
                    }
                }
            }
        }
        // A mismatch is only logged; the build goes on using the largest count.
        if (bVariableAttachment)
            log.warn("Selected frames contain variable number of attachment. If you import such baseline to DevTest Workstation and run the imported test case, the run fails.");
        
        // Turning -1 into 0 lets the callers size columns as 4 * count without a special case when
        // no attachments were found.
        if (maxWSAttachmentNumber == -1) //no attachment
            maxWSAttachmentNumber = 0;
    }
    
    /**
     * The attachment count is set before delegating, because createSteps and createBackingDataFile
     * depend on it.
     */
    protected void buildBaselineAssets(PfiFile pfiFile) throws IOException, LisaException {
        initMaxWSAttachmentNumber();
        super.buildBaselineAssets(pfiFile);
    }
    
    protected void buildBaselineAssetsFromTestTemplate(PfiFile pfiFile) throws IOException, LisaException {
        initMaxWSAttachmentNumber();
        super.buildBaselineAssetsFromTestTemplate(pfiFile);
    }
    
    public void buildLDSAssets(PfiFile pfiFile) throws IOException, LisaException {
        initMaxWSAttachmentNumber();
        super.buildLDSAssets(pfiFile);
    }
    
    /**
     * Any failing check leaves the result false, and later checks never turn it back to true.
     */
    protected boolean isRelevant(TransactionFrame frame) {
        boolean isRelevant = super.isRelevant(frame);
        if (isRelevant) {
            // Both lower-case and capitalised header keys are tried, because the map lookups are
            // case-sensitive.
            String sessionHeader = session.getSelectedRequestHeaders().get("accept");
            if (sessionHeader == null)
                sessionHeader = session.getSelectedRequestHeaders().get("Accept");
            
            Map headers = XMLUtils.parseState(frame.getState(), "RequestHeaders", "Name", "Value");
            String frameHeader = (String)headers.get("accept");
            if (frameHeader == null)
                frameHeader = (String)headers.get("Accept");
            // The Accept values must be equal, or both must be absent. A frame that sends Accept
            // while the session selection has none is dropped.
            isRelevant = sessionHeader == null ? frameHeader == null : sessionHeader.equals(frameHeader);
            if (isRelevant) {
                isRelevant = TransactionFrameUtils.getHttpStatus(frame).length() == 3;
                // A null method on the candidate frame always rejects it when a frame is selected.
                if (session.getSelectedFrame() != null) {
                    String targetMethod = TransactionFrameUtils.getHttpMethod(frame);
                    String sourceMethod = TransactionFrameUtils.getHttpMethod(session.getSelectedFrame());
                    if (targetMethod == null || !targetMethod.equals(sourceMethod))
                        isRelevant = false;
                }
            }
        }
        
        return isRelevant;
    }
    
    /**
     * Implementation of the <code>createSteps()</code> method.
     */
    @Override
    protected TestNode createSteps(TestCase testCase, TransactionFrame frame) throws TestDefException {
        // Passes true and the shared attachment count, so every step agrees with the data table's
        // attachment columns.
        return HttpSupport.createSteps(this, testCase, frame, true, maxWSAttachmentNumber);
    }

    /**
     * Create the appropriate data file for this session.
     */
    protected LargeDataTableFile createBackingDataFile() throws IOException 
    {
        // determine how many POST field keys the "cleanest" form will show
        int formHeaderCount = 0;
        // Form-field columns are counted only when the first frame is a URL-encoded form POST.
        // Otherwise formHeaderCount stays 0 even if later frames post forms.
        HttpRequest stepData = new HttpRequest(session.getFrames().get(0), false);
        
        // determine the form POST entry count, if any
        if ( "post".equalsIgnoreCase(stepData.getVerb()) && "application/x-www-form-urlencoded".equalsIgnoreCase(stepData.getHeader("content-type")) )
        {
            for(TransactionFrame frame : session.getFrames() )
            {
                stepData = new HttpRequest(frame, false);
                
                // The field count is the number of '&' plus one. A body "a=1&b=2&c=3" gives 3,
                // which adds six post_key/post_value columns.
                if ( "post".equalsIgnoreCase(stepData.getVerb()) && "application/x-www-form-urlencoded".equalsIgnoreCase(stepData.getHeader("content-type")) )
                    formHeaderCount = Math.max((StringUtils.countOccurrences(StringUtils.safeString(stepData.getRequest()), '&') + 1), formHeaderCount);
            }
        }
        
        // lastly, determine if JDBC validation was requested
        int jdbcDataSetSize = 0;
        
        if ( session.isJdbcValidate() && (session.getDataSetParam() != null) )
        {
            jdbcDataSetSize = session.getDataSetParam().size();
        }
        // now, construct the basic header of the data file
        String[] data = null;
        //No Attachments
        if (maxWSAttachmentNumber == 0) {
            // The array only sets the column count and then serves as the target for toArray. For
            // example, 1 attachment, 3 form fields and 2 data-set columns give 6 + 4 + 6 + 2 = 18
            // columns.
            data = new String[6+(formHeaderCount * 2) + jdbcDataSetSize]; // url, soap action, content type, body, expected result, response code, [post keys]
        } else {
            //"url","soap_action", "content_type", "request_body", "expected_result", "response_code", attachment as 4-tuple,  [post keys]
            data = new String[6+(4 * maxWSAttachmentNumber) +(formHeaderCount * 2 ) + jdbcDataSetSize]; 
        }
        
        LargeDataTableFile tableFile = new LargeDataTableFile(data.length);
        
        // now, create the column headers (whew!)
        int base = 0;
        List<String> dataSetList = new ArrayList<String>();
        
        // Data-set columns come first, so every fixed column below is shifted by
        // dataSetList.size() in each row.
        if ( session.isJdbcValidate() && (session.getDataSetParam() != null) )
        {
            Map<String,String> dataSetParam = session.getDataSetParam();
        
            for ( String columnName : dataSetParam.keySet() )
            {
                tableFile.setColumnName(base++, columnName);
                dataSetList.add(dataSetParam.get(columnName));
            }
        }
        
        tableFile.setColumnName(base++, "url");
        tableFile.setColumnName(base++, "soap_action");
        tableFile.setColumnName(base++, "content_type");
        tableFile.setColumnName(base++, "request_body");
        tableFile.setColumnName(base++, "expected_result");
        tableFile.setColumnName(base++, "response_code");
        // Each attachment adds four columns, numbered from 1, in the order id, content type, type
        // and content.
        for (int i = 1; i <= maxWSAttachmentNumber; i++) {
            tableFile.setColumnName(base++, "attachment_id_" + i);
            tableFile.setColumnName(base++, "attachment_content_type_" + i);
            tableFile.setColumnName(base++, "attachment_type_" + i);
            tableFile.setColumnName(base++, "attachment_content_" + i);
        }
        
        for ( int fhi = 1; fhi <= formHeaderCount; fhi++ )
        {
            tableFile.setColumnName(base++, "post_key_" + fhi);
            tableFile.setColumnName(base++, "post_value_" + fhi);
        }
        
        // finally, add a row of data for each frame
        for(TransactionFrame frame : session.getFrames() )
        {
            // Each row begins with the data-set values, followed by the URL and then the request's
            // own values padded to the shared attachment count.
            stepData = new HttpRequest(frame, false);
            
            List<String> row = new ArrayList<String>();
            row.addAll(dataSetList);
            row.add(HttpSupport.getURL(this, stepData, HttpSupport.isWebServiceType(frame)));
            row.addAll(stepData.toList(maxWSAttachmentNumber));
            
            // With the URL at offset 0, offsets 3 and 4 past the data-set values line up with the
            // request_body and expected_result headers.
            if ( session.isApplyMagicDates() )
            {
                // apply magic date to the request and reply
                row.set(dataSetList.size() + 3, VSEDateUtil.generalizeDates(row.get(dataSetList.size() + 3)));
                row.set(dataSetList.size() + 4, VSEDateUtil.generalizeDates(row.get(dataSetList.size() + 4)));
            }
            
            // toArray fills the header-sized array when the row fits in it. If the row is longer,
            // toArray allocates a new array instead.
            tableFile.addRow(true, row.toArray(data));
        }

        return tableFile;
    }
    
    /**
     * Returns -1 if no build entry point has run yet.
     */
    int getMaxWSAttachmentNumber() {
        return maxWSAttachmentNumber;
    }
}
