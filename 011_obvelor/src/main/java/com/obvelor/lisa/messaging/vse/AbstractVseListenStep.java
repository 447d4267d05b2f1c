/*
 * Receives a message for virtual service handling and turns it into a VSE request. execute marks
 * the wrapped operation as a non-response receive and runs the inherited receive. It then reads
 * the payload and operation name that the receive left in the test state, converts them into a
 * Request through MessagingVseUtils, and hands that to BaseListenStep.setRequest. The
 * outputAsObject flag is read in initialize and written in writeSubXML under the same tag, so a
 * saved step reloads with its setting.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStep;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A step for receiving a message which will be handled by the VSE.
 *  The received message is turned into a VSE request.
 *  The step is always a listening step.
 *
 */
@SuppressWarnings("RefusedBequest")
public abstract class AbstractVseListenStep<MR extends AbstractMultiReceiveOperation<?, ?, ?>> extends AbstractMultiReceiveStep<MR> implements IVSNode {

    @NonNls
    private static final String OUTPUT_AS_OBJECT_TAG = "outputAsObject";

    /**
     * Passed to BaseListenStep.setRequest to choose object rather than XML output; false unless
     * the step XML says otherwise.
     */
    private boolean outputAsObject;

    /**
     * Creates the step for the given operation spec.
     * @param spec 
     */
    protected AbstractVseListenStep(SpecOperation<?, MR> spec) {
        super(spec);
    }

    public boolean isOutputAsObject() {
        return outputAsObject;
    }

    public void setOutputAsObject(boolean val) {
        outputAsObject = val;
    }

    @Override
    public void execute(TestExec testExec) throws TestRunException {
        // Set before super.execute so the inherited receive runs as a request rather than a
        // response.
        getOperation().getOperation().setIsResponse(false);
        super.execute(testExec);
        Payload<?> payload = (Payload<?>) testExec.getStateValue("LASTRESPONSEPAYLOAD");
        // With no payload in state, no request is built or stored.
        if (payload != null) {
            /*
             * Make a VSE Request and save it for the node that will handle it
             */
            String operationName = (String) testExec.getStateValue("LASTRESPONSEOPERATIONNAME");
            AssetContext assetContext = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).getModelContext();
            Request request = new Request();
            try {
                MessagingVseUtils.toRequest(request, assetContext, testExec, operationName, payload, null);
            } catch (LisaException e) {
                throw new TestRunException(e.getMessage(), e);
            }
            BaseListenStep.setRequest(testExec, request, isOutputAsObject(), true);
        }
    }

    @Override
    public void initialize(TestCase theTest, Element xml) throws TestDefException {
        super.initialize(theTest, xml);
        // false is passed as the fallback, used when the outputAsObject child text gives no
        // boolean.
        setOutputAsObject(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(xml, OUTPUT_AS_OBJECT_TAG), false));
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        XMLUtils.streamTagAndChild(out, OUTPUT_AS_OBJECT_TAG, String.valueOf(isOutputAsObject()));
    }

    public boolean isQuietTheDefault() {
        return true;
    }

    public boolean canDeployToCS() {
        return false;
    }

    @Override
    public boolean canDeployToVSE() {
        return true;
    }
}
