/*
 * Builds an expanded baseline where each recorded JMS frame becomes two test steps, "Request" and
 * "Response". The three listing methods give the same two names in the same order. Two of them
 * also return a localized step type, and the ID list adds that type's resource key. createStep
 * then builds each named step from the request/response pairing of its frame. The pairing and the
 * messaging builder chosen for it are cached for the last frame seen.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JmsExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder {

    private static final Log log = LogFactory.getLog(JmsExpandedBaselineBuilder.class);

    private TransactionFrame templateFrame;
    private RequestResponseFrameInfo<Message, Destination> template;
    private AssetContext assetContext = MessagingModelUtils.newPathfinderProAssetContext();
    private MessagingBuilder<Message, Destination> builder;

    public JmsExpandedBaselineBuilder() {}
    
    public Map<String, String> getStepCreationList(TransactionFrame frame) {
        // The LinkedHashMap keeps Request before Response. Both entries carry the same localized
        // JMS step type.
        Map<String, String> map = new LinkedHashMap<String, String>(2);
        map.put("Request", ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.step.type", new String[0]));
        map.put("Response", ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.step.type", new String[0]));
       
        return map;
    }
    
    public List<String[]> getStepCreationIdList(TransactionFrame frame) {
        // Each entry is {step name, localized step type, resource key of that type}, so callers
        // can keep the untranslated key as well as the display text.
        List<String[]> steps = new ArrayList<String[]>();
        String[] step = new String[3];
        step[0] = "Request";
        step[1] = ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.step.type", new String[0]);
        step[2] = "pathfinder.server.console.JmsExpandedBaselineBuilder.step.type";
        steps.add(step);
        String[]  responseStep = new String[3];
        responseStep[0] = "Response";
        responseStep[1] = ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.step.type", new String[0]);
        responseStep[2] = "pathfinder.server.console.JmsExpandedBaselineBuilder.step.type";
         steps.add(responseStep);
        return steps;
    }
    
    protected List<String> getBuilderProvidedStepNames(TransactionFrame frame) {
        List<String> list = new ArrayList<String>();
        list.add("Request");
        list.add("Response");
        
        return list;
    }

    protected TestNode createStep(TestCase testCase, TransactionFrame frame, String name) throws LisaException {
        TransactionFrameSupport.saveFrameXml(session.getFrames());
        
        try {
            // Reference comparison against the last frame lets the Request and Response calls for
            // the same frame share one template and builder. templateFrame is set last, so if
            // either lookup fails, the next call for that frame rebuilds both.
            if (templateFrame != frame) {
                template = JmsSupport.getRequestResponseFrameInfo(assetContext, frame);
                // A null data set means no data-set parameters are collected for expanded steps,
                // unlike the consolidated builder.
                builder = JmsSupport.getBuilder(assetContext, template, parameters, null);
                templateFrame = frame;
            }
            TestNode step;

            switch (name) {
            case "Request":
                step = builder.addRequestNodes(assetContext, template.toRequestResponseInfo(), testCase, name, parameters, null);
                break;
            case "Response":
                step = builder.addResponseNodes(assetContext, template.toRequestResponseInfo(), testCase, name, parameters, null);
                break;
            default:
                // This exception, like a null name failing in the switch, falls into the Throwable
                // catch below and is rethrown as a LisaException.
                throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.bad.step.name", new String[]{name}));
            }
            return step;
        } catch (LisaException le) {
            throw le;
        } catch (Throwable th) {
            String errorMsg = ModulePathfinder.resources.get("pathfinder.server.console.JmsExpandedBaselineBuilder.addStep.error", new String[] {
                    name, (frame == null) ? null : frame.getFrameId(), th.getMessage() });
            log.error(errorMsg);
            throw new LisaException(errorMsg, th);
        }
    }
}
