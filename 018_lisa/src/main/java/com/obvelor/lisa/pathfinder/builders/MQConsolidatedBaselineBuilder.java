/*
 * Builds one consolidated baseline test from all MQ frames recorded in the session. createSteps
 * merges the frames into a single request/response template, which getTemplate caches. It then
 * gets a messaging builder for that template and has the builder create the test step while
 * filling a data set. Only when this succeeds are the builder and data set kept in fields.
 * createBackingDataFile returns null until that state exists, then replays each matching frame
 * through the same builder to produce one data row per frame under the data set's columns;
 * buildConsolidatedSteps separately pairs step names with frames.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqModelUtils;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.IbmMqRequestResponseFrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQConsolidatedBaselineBuilder extends AbstractConsolidatedBaselineBuilder<BaselineBuildSession> {
    private static final Log log = LogFactory.getLog(MQConsolidatedBaselineBuilder.class);
    
    /**
     * Merged template of all session frames. getTemplate sets it once and then reuses it, and
     * createBackingDataFile also uses it to filter frames.
     */
    private RequestResponseFrameInfo<MQMessage,MQQueue> template;
    /**
     * Each builder instance owns its own asset context, which it passes to every conversion and
     * builder call.
     */
    private AssetContext assetContext = IbmMqModelUtils.newPathfinderProAssetContext();
    /**
     * Builder and data set from the last successful createSteps; both stay null until then.
     */
    private MessagingBuilder<MQMessage,MQQueue> builder;
    private ParameterList consolidatedBaselineDataSet;

    public MQConsolidatedBaselineBuilder() {
    }

    protected TestNode createSteps(TestCase testtc, TransactionFrame fr) throws LisaException {
        
        // Frame XML is saved before any conversion, so the save happens even when building the
        // step fails below.
        TransactionFrameSupport.saveFrameXml(session.getFrames());
        
        // The builder fills this during lookup and test creation; its keys later fix the data
        // columns of the backing file.
        ParameterList dataSet = new ParameterList();
        
        RequestResponseFrameInfo<MQMessage,MQQueue> rri;
        MessagingBuilder<MQMessage,MQQueue> builder;
        
        try {
            // With the flag false, frames whose merge is refused are skipped with a debug message.
            // Because the template is cached, later calls return the first merged result.
            rri = getTemplate(MessagingSupport.ALLOW_MULTIPLE_REQUESTS);
            builder = MQSupport.getBuilder(assetContext, rri, parameters, dataSet);
        } catch (LisaException le) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.create.failure.reason", new String[] { le.getMessage() }), le);
        }
        
        TestNode step;
        
        try {
            step = builder.createTestCase(assetContext, rri.toRequestResponseInfo(), testtc, parameters, dataSet);
            
            // A null step counts as failure; the exception thrown here is caught by the catch
            // below, logged and wrapped once more.
            if (step == null) {
                throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.create.failure", new String[0]), null);
            }
        } catch (Throwable t) {
            log.error("An error occurred trying to create JMS Steps for a baseline test.", t);
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.create.failure", new String[0]), t);
        }
        
        // The fields are assigned only after the step exists, so a failed call leaves any earlier
        // builder and data set in place.
        this.builder = builder;
        this.consolidatedBaselineDataSet = dataSet;
        
        return step;
    }

    /**
     * Returns a map from step name to step type, starting with the session's predefined steps in
     * their order. When none are predefined, each frame adds its own name and type, and a later
     * frame with a repeated name replaces the type but keeps the first position. With predefined
     * steps, every MQ frame is keyed as "Request" in frameNameMap, so the last MQ frame wins:
     * frames [mqA, mqB, other] give {Request=mqB, otherName=other}.
     */
    protected Map<String,String> buildConsolidatedSteps(Map<String,TransactionFrame> frameNameMap) {
        List<TransactionFrame> frames = session.getFrames();
        Map<String,String> stepInfos = session.getTestSteps();
        boolean bEmptyStep = stepInfos.size() == 0;
        
        Map<String,String> steps = new LinkedHashMap<String,String>();
        steps.putAll(stepInfos);
        
        for (int i = 0; i < frames.size(); ++i) {
            String name = getStepName(frames.get(i));
            
            if (frames.get(i).getCategory() == TransactionFrame.CATEGORY_MQ && !bEmptyStep) {
                frameNameMap.put("Request", frames.get(i));
            } else {
                frameNameMap.put(name, frames.get(i));
            }
            
            if (bEmptyStep) {
                steps.put(name, TransactionFrameSupport.getStepType(frames.get(i)));
            }
        }
        
        return steps;
    }

    /**
     * Synchronized and cached: the first successful call stores the merged template, and every
     * later call returns it whatever flag it passes. Each frame is converted and merged into a
     * fresh template. A template with no requests is refused and not cached, so the next call
     * tries again.
     */
    private synchronized RequestResponseFrameInfo<MQMessage,MQQueue> getTemplate(boolean allowMultipleRequests) throws LisaException {
        if (template != null) {
            return template;
        }
        
        List<TransactionFrame> frames = session.getFrames();
        
        try {
            RequestResponseFrameInfo<MQMessage,MQQueue> merged = new IbmMqRequestResponseFrameInfo();
            
            for (TransactionFrame frame : frames) {
                RequestResponseFrameInfo<MQMessage,MQQueue> rri = MQSupport.getRequestResponseFrameInfo(assetContext, frame);
                if (!merged.merge(rri, allowMultipleRequests)) {
                    log.debug("Skipped transaction " + frame.getFrameId() + ", only one request is allowed");
                }
            }
            
            if (merged.getRequests().isEmpty()) {
                throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.no.requests", new String[0]), null);
            }
            
            template = merged;
            
            return merged;
        } catch (Exception e) {
            // A failure inside reaches the caller as a localized init error with the cause
            // attached.
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.init.error", new String[] { e.getMessage() }), e);
        }
    }

    /**
     * HACK: Typically, the builder adds a row of data to the parameter list for the dataset for each transaction frame
     * as it's converting the frames to steps. We need a lightweight way to repeat the process without doing the actual
     * conversion.
     */
    protected synchronized LargeDataTableFile createBackingDataFile() throws IOException {
        // Returns null until createSteps has stored the builder and data set and getTemplate has
        // cached the template.
        if (builder == null || consolidatedBaselineDataSet == null || template == null) {
            return null;
        }
        
        // Column position of each data set key in key-array order; for keys [a, b, c] this gives
        // a=0, b=1, c=2.
        Map<String,Integer> keyIndex = new HashMap<String,Integer>();
        
        int count = 0;
        
        for (String key : consolidatedBaselineDataSet.getKeyArray()) {
            keyIndex.put(key, count++);
        }
        
        int base = 0;
        LargeDataTableFile tableFile = null;
        String[] row = null;
        
        // With JDBC validation and session data set parameters, those parameters take the first
        // columns and their values stay fixed in every row. base becomes their count, and the data
        // set columns shift right by it. For 2 such parameters and keys [a, b, c] the file has 5
        // columns, with a at 2 and c at 4.
        if (session.isJdbcValidate() && session.getDataSetParam() != null) {
            tableFile = new LargeDataTableFile(session.getDataSetParam().size() + count);
            row = new String[session.getDataSetParam().size() + count];
            
            Map<String,String> dataSetParam = session.getDataSetParam();
            
            for (String columnName : dataSetParam.keySet()) {
                row[base] = dataSetParam.get(columnName);
                tableFile.setColumnName(base++, columnName);
            }
        } else {
            tableFile = new LargeDataTableFile(count);
            row = new String[count];
        }
        
        for (Map.Entry<String,Integer> entry : keyIndex.entrySet()) {
            tableFile.setColumnName(entry.getValue() + base, entry.getKey());
        }
        
        try {
            for (TransactionFrame frame : session.getFrames()) {
                RequestResponseFrameInfo<MQMessage,MQQueue> rri = MQSupport.getRequestResponseFrameInfo(assetContext, frame);
                // Only frames that are part of the merged template produce rows.
                if (!template.templateContainsTransaction(rri)) {
                    log.debug("Skipping non-matching transaction " + frame.getFrameId());
                    continue;
                }
                
                ParameterList dataSet = new ParameterList();
                
                RequestResponseInfo<MQMessage,MQQueue> rri2 = rri.toRequestResponseInfo();
                
                if (!builder.canProcess(assetContext, rri2, parameters, dataSet)) {
                    log.debug("Skipping unsupported transaction " + frame.getFrameId());
                    continue;
                }
                
                // Clears only the per-frame columns from base onward; the leading session
                // parameter values are kept for the next row.
                Arrays.fill(row, base, row.length, null);
                
                // Fills a fresh data set for this frame without building any steps.
                builder.createDataSetRow(assetContext, rri2, parameters, dataSet);
                
                boolean success = true;
                
                // Each parameter goes to the column of its key. A key not found in the
                // consolidated data set drops the whole row for this frame.
                for (Parameter param : dataSet) {
                    Integer index = keyIndex.get(param.getKey());
                    if (index == null) {
                        log.debug("Skipping transaction " + frame.getFrameId() + ", encountered an unexpected dataset property: " + param.getKey());
                        success = false;
                        break;
                    }
                    String value = param.getValue();
                    // When the session asks for it, dates in each value are replaced with
                    // generalized forms before the value is stored.
                    if (session.isApplyMagicDates()) {
                        value = VSEDateUtil.generalizeDates(value);
                    }
                    row[index + base] = value;
                }
                
                if (success) {
                    tableFile.addRow(true, row);
                }
            }
        } catch (LisaException le) {
            log.error("Exception creating baseline: " + le.getMessage(), le);
        }
        
        return tableFile;
    }
    
}
