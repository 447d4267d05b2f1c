/*
 * Builds one consolidated baseline test from every recorded JMS frame in the session, plus a data
 * table holding one row per matching transaction. createSteps merges the session's frames into a
 * single request/response template. It picks a messaging builder for that template and lets the
 * builder create the test steps and fill in the data-set column keys. That builder, the template
 * and the data set are kept in fields. createBackingDataFile later reuses them to turn each frame
 * into a row, so it returns null until createSteps has succeeded.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.JmsRequestResponseFrameInfo;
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

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JmsConsolidatedBaselineBuilder extends AbstractConsolidatedBaselineBuilder<BaselineBuildSession> {
    
    private static final Log log = LogFactory.getLog(JmsConsolidatedBaselineBuilder.class);

    // Merged template built lazily by getTemplate and cached for the lifetime of this builder; it
    // is also the filter deciding which frames get a data row.
    private RequestResponseFrameInfo<Message, Destination> template;
    private AssetContext assetContext = MessagingModelUtils.newPathfinderProAssetContext();
    // The builder and consolidatedBaselineDataSet are assigned together, and only after
    // createSteps produced a step; createBackingDataFile treats either one being null as "no steps
    // yet".
    private MessagingBuilder<Message, Destination> builder;

    private ParameterList consolidatedBaselineDataSet;

    public JmsConsolidatedBaselineBuilder() {}

    protected TestNode createSteps(TestCase testCase, TransactionFrame frame) throws LisaException {
        TransactionFrameSupport.saveFrameXml(session.getFrames());

        // Initialize the merged request/response template and a builder for it.
        RequestResponseFrameInfo<Message, Destination> rri;
        MessagingBuilder<Message, Destination> builder;
        ParameterList dataSet = new ParameterList();
        try {
            // Passing false keeps the merged template to a single request; frames that would add
            // another request are skipped while merging.
            rri = getTemplate(false);
            builder = JmsSupport.getBuilder(assetContext, rri, parameters, dataSet);
        } catch (LisaException e) {
            log.error("Unable to crate consolidated baseline, failed to initialize consolidated template: " + e.getMessage(), e);
            // A template or builder failure is logged and yields no step, instead of throwing like
            // the failures below.
            return null;
        }
        try {
            // initialize the steps
            TestNode step = builder.createTestCase(assetContext, rri.toRequestResponseInfo(), testCase, parameters, dataSet);
            if (step == null) {
                throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.JmsConsolidatedBaselineBuilder.create.failure", new String[0]), null);
            } else {
                this.builder = builder;
                consolidatedBaselineDataSet = dataSet;
                return step;
            }
        } catch (LisaException le) {
            throw le;
        } catch (Throwable th) {
            String errorMsg = ModulePathfinder.resources.get("pathfinder.server.console.JmsConsolidatedBaselineBuilder.createSteps.error", new String[0]);
            log.error(errorMsg, th);
            throw new LisaException(errorMsg, th);
        }
    }

    protected Map<String, String> buildConsolidatedSteps(Map<String, TransactionFrame> frameNameMap) {
        List<TransactionFrame> frames = session.getFrames();

        Map<String, String> stepInfos = session.getTestSteps();
        // When the session already defines steps they are kept as is, and frames are only indexed;
        // otherwise one step per frame is generated.
        boolean bEmptyStep = (stepInfos.size() == 0);
        Map<String, String> steps = new LinkedHashMap<String, String>();
        steps.putAll(stepInfos);
        for (int i = 0; i < frames.size(); i++) {
            String name = getStepName(frames.get(i));
            if (frames.get(i).getCategory() == TransactionFrame.CATEGORY_JMS && !bEmptyStep) {
                // With predefined steps, every JMS frame is stored under the single key "Request",
                // so the last JMS frame in session order is the one kept.
                frameNameMap.put("Request", frames.get(i));
            } else {
                frameNameMap.put(name, frames.get(i));
            }
            
            if (bEmptyStep) {
                // Insertion into a LinkedHashMap after the copied session steps keeps generated
                // steps in frame order.
                steps.put(name, TransactionFrameSupport.getStepType(frames.get(i)));
            }
        }
        
        return steps;
    }

    // Merges every session frame's request/response pair into one JmsRequestResponseFrameInfo.
    // Synchronized with createBackingDataFile so the cached template is only published once it is
    // complete.
    private synchronized RequestResponseFrameInfo<Message, Destination> getTemplate(boolean allowMultipleRequests) throws LisaException {
        if (template != null) {
            return template;
        }

        List<TransactionFrame> frames = session.getFrames();
        try {
            RequestResponseFrameInfo<Message, Destination> merged = new JmsRequestResponseFrameInfo();
            for (TransactionFrame frame : frames) {
                RequestResponseFrameInfo<Message, Destination> rri = JmsSupport.getRequestResponseFrameInfo(assetContext, frame);
                if (!merged.merge(rri, allowMultipleRequests)) {
                    log.debug("Skipped transaction " + frame.getFrameId() + ", only one request is allowed");
                }
            }

            if (merged.getRequests().isEmpty()) {
                // This exception is thrown inside the try, so the catch below rewraps it as an
                // initialization error carrying this message.
                throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.JmsConsolidatedBaselineBuilder.no.requests", new String[0]), null);
            }
            // Cached only on success, so a failed merge is retried on the next call.
            template = merged;
            return merged;
        } catch (Exception e) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.JmsConsolidatedBaselineBuilder.init.error", new String[] {e.getMessage()}), e);
        }
    }

    // Synchronized on the same monitor as getTemplate, so it never reads a half-built template.
    protected synchronized LargeDataTableFile createBackingDataFile() throws IOException {
        if (builder == null || consolidatedBaselineDataSet == null || template == null) {
            return null;
        }

        // get the column names
        Map<String, Integer> keyIndex = new HashMap<String, Integer>();
        int count = 0;
        // Keys are numbered in first-seen order and repeats are dropped. For example, keys a, b,
        // a, c give a=0, b=1, c=2 and count=3.
        for (String key : consolidatedBaselineDataSet.getKeyArray()) {
            if (keyIndex.containsKey(key)) {
                continue;
            }
            keyIndex.put(key, count++);
        }

        // create column names
        int base = 0;
        LargeDataTableFile tableFile = null;
        String[] row = null;
            
        if (session.isJdbcValidate() && session.getDataSetParam() != null) {
            // With JDBC validation, the data-set parameters take columns 0 to base-1. Their values
            // are written into row once here and are never cleared, so every row repeats them.
            tableFile = new LargeDataTableFile(session.getDataSetParam().size() + count);
            row = new String[session.getDataSetParam().size() + count];
            Map<String, String> dataSetParam = session.getDataSetParam();
            for (String columnName: dataSetParam.keySet()) {
                row[base] = dataSetParam.get(columnName);
                tableFile.setColumnName(base++, columnName);
            }
        } else {
            tableFile = new LargeDataTableFile(count);
            row = new String[count];
        }
        for (Map.Entry<String, Integer> entry : keyIndex.entrySet()) {
            // Data-set columns are shifted right by base. With two JDBC parameters, key b (index
            // 1) lands in column 3.
            tableFile.setColumnName(entry.getValue() + base, entry.getKey());
        }

        try {
            for (TransactionFrame frame : session.getFrames()) {
                RequestResponseFrameInfo<Message, Destination> rri = JmsSupport.getRequestResponseFrameInfo(assetContext, frame);
                // Only frames that were merged into the template produce rows; frames skipped by
                // the one-request rule are left out here too.
                if (!template.templateContainsTransaction(rri)) {
                    log.debug("Skipping non-matching transaction " + frame.getFrameId());
                    continue;
                }
                ParameterList dataSet = new ParameterList();
                RequestResponseInfo<Message, Destination> requestInfo = rri.toRequestResponseInfo();
                if (!builder.canProcess(assetContext, requestInfo, parameters, dataSet)) {
                    log.debug("Skipping unsupported transaction " + frame.getFrameId());
                    continue;
                }
                // Clears only the data-set part of the reused row, so values from the previous
                // frame cannot leak into columns this frame leaves unset.
                Arrays.fill(row, base, row.length, null);
                builder.createDataSetRow(assetContext, requestInfo, parameters, dataSet);
                boolean success = true;
                for (Parameter param : dataSet) {
                    Integer index = keyIndex.get(param.getKey());
                    // A frame producing a key that was unknown when the steps were built would not
                    // fit the columns, so the whole row is dropped rather than written partially.
                    if (index == null) {
                        log.debug("Skipping transaction " + frame.getFrameId() + ", encountered an unexpected dataset property: " + param.getKey());
                        success = false;
                        break;
                    }
                    String value = param.getValue();
                    if (session.isApplyMagicDates()) {
                        // With magic dates on, date values are generalized before storing, so
                        // replayed rows are not tied to the recorded dates.
                        value = VSEDateUtil.generalizeDates(value);
                    }
                    row[index + base] = value;
                }
                if (success) {
                    tableFile.addRow(true, row);
                }
            }
        } catch (LisaException e) {
            // A failure part way through is only logged, and the rows added so far are still
            // returned.
            log.error("Exception creating baseline: " + e.getMessage(), e);
        }
        return tableFile;
    }
}
