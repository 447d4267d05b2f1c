/*
 * Builds an expanded baseline in which each recorded MQ frame becomes two test steps, named
 * "Request" and "Response". The step-list methods report those two names with the same localized
 * label, and createStep is called once per name. createStep converts a frame into a
 * request/response template and builder only when the frame differs from the previous call, so
 * both steps of one frame share one conversion. Failures become a PathfinderException: with a
 * class-not-found code when a missing class is the cause, and with an unknown-error code
 * otherwise.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqModelUtils;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.pathfinder.exception.ErrorCode;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder {
    private static final Log log = LogFactory.getLog(MQExpandedBaselineBuilder.class);
    
    public MQExpandedBaselineBuilder() {
    }

    /**
     * The frame that the cached template and builder were made from; createStep compares it by
     * reference.
     */
    private TransactionFrame templateFrame;
    private RequestResponseFrameInfo<MQMessage,MQQueue> template;
    private AssetContext assetContext = IbmMqModelUtils.newPathfinderProAssetContext();
    private MessagingBuilder<MQMessage,MQQueue> builder;

    public Map<String,String> getStepCreationList(TransactionFrame frame) {
        Map<String,String> map = new LinkedHashMap<String,String>(2);
        map.put("Request", ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq", new String[0]));
        map.put("Response", ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq", new String[0]));
        return map;
    }

    public List<String[]> getStepCreationIdList(TransactionFrame frame) {
        List<String[]> steps = new ArrayList<String[]>();
        // Each entry holds the step name, its localized label and the resource key of that label.
        steps.add(new String[] {"Request", ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq", new String[0]), "pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq"});
        steps.add(new String[] {"Response", ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq", new String[0]), "pathfinder.server.console.MQExpandedBaselineBuilder.ibm.mq"});
        return steps;
    }

    protected List<String> getBuilderProvidedStepNames(TransactionFrame frame) {
        List<String> list = new ArrayList<String>();
        list.add("Request");
        list.add("Response");
        return list;
    }

    protected TestNode createStep(TestCase testtc, TransactionFrame fr, String name) throws LisaException {
        TransactionFrameSupport.saveFrameXml(session.getFrames());
        
        try {
            // Rebuilds only when a different frame object arrives, so alternating between frames
            // rebuilds on each call. The builder is obtained without a data set.
            if (templateFrame != fr) {
                template = MQSupport.getRequestResponseFrameInfo(assetContext, fr);
                builder = MQSupport.getBuilder(assetContext, template, parameters, null);
                templateFrame = fr;
            }
            
            TestNode step;
            
            // Any name other than the two listed is rejected with an IllegalArgumentException,
            // which neither catch below handles, so it reaches the caller unchanged.
            switch (name) {
            case "Request":
                // Both steps are built from fresh request/response info of the same cached
                // template, with no data set.
                step = builder.addRequestNodes(assetContext, template.toRequestResponseInfo(), testtc, name, parameters, null);
                break;
            case "Response":
                step = builder.addResponseNodes(assetContext, template.toRequestResponseInfo(), testtc, name, parameters, null);
                break;
            default:
                throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.bad.step.name", new String[] { name }));
            }
            
            return step;
        } catch (NoClassDefFoundError ncdfe) {
            log.error("Failed to create MQ step due to missing class: " + ncdfe.getMessage());
            String errorMsg = ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.bad.step", new String[] { name, fr.getFrameId(), ncdfe.getMessage() });
            throw new PathfinderException(ErrorCode.ERR_MQ_CLASS_NOT_FOUND, errorMsg);
        } catch (LisaException le) {
            log.error("Failed to create MQ step: " + le.getMessage());
            
            if (le.getCaught() != null && le.getCaught() instanceof NoClassDefFoundError) {
                String errorMsg = ModulePathfinder.resources.get("pathfinder.server.console.MQExpandedBaselineBuilder.bad.step", new String[] { name, fr.getFrameId(), le.getMessage() });
                throw new PathfinderException(ErrorCode.ERR_MQ_CLASS_NOT_FOUND, errorMsg);
            } else {
                String errorMsg = ModulePathfinder.resources.get("pathfinder.server.console.MQConsolidatedBaselineBuilder.create.failure", new String[] { name, fr.getFrameId(), le.getMessage() });
                throw new PathfinderException(ErrorCode.ERR_UNKNOWN, errorMsg, le);
            }
        }
    }
    
}
