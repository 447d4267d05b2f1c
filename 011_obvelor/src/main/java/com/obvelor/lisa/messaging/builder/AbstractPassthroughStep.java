package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStep;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class allows you to send a message and pass the result on to the
 * next step.  The service type is determined by the assets used.
 */
public class AbstractPassthroughStep<P extends AbstractPassthroughOperation<?,?,?,?>> extends AbstractTimeoutOperationStep<P> {
    
    /**
     * XML child element that holds the on-live-invoking target.
     */
    private static final String ONLIVEINVOKING_NODE = "onLiveInvokingNode";
    private SpecOperation<?, P> operation;

    public AbstractPassthroughStep(SpecOperation<?, P> operationSpec) {
        super();
        operation = (SpecOperation<?, P>) operationSpec.cloneMetaData();
    }


    /**
     * Defaults to "continue", which is kept when the XML has no such element.
     */
    private String onLiveInvoking = "continue";

    /**
     * Return the type of activity name of this step.
     */
    @Override
    public String getTypeName() throws Exception {
        return ModuleMessaging.resources.get("jms.operation.passthrough.name");
    }
    
    public SpecOperation<?, P> getOperation() {
        return operation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractPassthroughStep<P> clone = (AbstractPassthroughStep<P>) super.clone();
        clone.operation = (SpecOperation<?, P>) operation.cloneMetaData();
        this.operation.copyValueTo(clone.operation);
        return clone;
    }
    
    /**
     * Return which node to invoke live after this node has finished executing
     * the test
     */
    public String getOnLiveInvoking() {
    	return onLiveInvoking;
    }
    
    /**
     * Set which node to invoke live after this node has finished executing
     * the test
     */
    public void setOnLiveInvoking(String onLiveInvoking) {
    	this.onLiveInvoking = onLiveInvoking;
    }    

    /**
     * A missing element keeps the current value rather than setting null.
     */
    @Override
    public void initialize(TestCase test, Element element) throws TestDefException {
    	super.initialize(test, element);
        String s = XMLUtils.findChildGetItsText(element, ONLIVEINVOKING_NODE);
        /* if the onLiveInvoking node is not specified, the default to continue
         * to the target of step
         */
        if (s != null) {
        	setOnLiveInvoking(s);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
    	super.writeSubXML(pw);
        // Written only when non-null, so a null value is left out of the XML and the default comes
        // back on reload.
        if (getOnLiveInvoking() != null) {
        	XMLUtils.streamTagAndChild(pw, ONLIVEINVOKING_NODE, getOnLiveInvoking());
        }
    }

    /**
     * Goes on to the on-live-invoking step when the step context is paused.
     */
    @Override
	public void execute(TestExec stateManager) throws TestRunException {
		// After the normal run, a paused step context for this node sends execution to the
		// on-live-invoking step in place of the usual next step.
		super.execute(stateManager);
		AssetRuntimeManager runtimeManager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(stateManager);
		if (runtimeManager.isStepContextPaused(stateManager, stateManager.getCurrentNodeName())) {
			stateManager.setNextNode(TestNodeInfo.getStepNameForDisplayLabel(getOnLiveInvoking()));
		}

	}
    
    /**
     * Passes the response to the parent only when the stored payload list is missing, empty, or
     * shorter than the operation's minimum; with a minimum of 3 and 2 payloads it is handled, and
     * with 3 it is not.
     */
    @Override
    protected void handleResponse(AssetContext context, TestExec testExec, P operation, Object response, ProgressCallback progress) throws LisaException {
        List<?> responsePayloadList = (List<?>) testExec.getStateValue("LASTRESPONSEPAYLOADLIST");
        // the response is only handled when fewer payloads than required were collected
        if (responsePayloadList == null || responsePayloadList.isEmpty()
                || responsePayloadList.size() < operation.getMinResponses()) {
            super.handleResponse(context, testExec, operation, response, progress);
        }
    }
    
    /**
     * Unlike the multi steps, this always returns a list, possibly empty: send destinations first,
     * then receive destinations.
     */
    protected List<Asset<?>> getResourceAssets() {
        final List<Asset<?>> assets = new LinkedList<Asset<?>>();
        final Map<String, ? extends MessagingOperation<?, ?>> map = getOperation().getOperation().getSendOperation().getSendOperations();
        if (map != null && !map.isEmpty()) {
            for (MessagingOperation<?, ?> operation : map.values()) {
                Asset<?> asset = operation.getDestinationAsset();
                if (asset != null) {
                    assets.add(asset);
                }
            }
        }
        final List<? extends MessagingReceiveOperation<?, ?>> list = getOperation().getOperation().getReceiveOperation().getReceiveOperations();
        if (list != null && !list.isEmpty()) {
            for (MessagingOperation<?, ?> operation : list) {
                Asset<?> asset = operation.getDestinationAsset();
                if (asset != null) {
                    assets.add(asset);
                }
            }
        }
        return assets;
    }
}
