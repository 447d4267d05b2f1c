/*
 * Models a JMS destination obtained from a session, either a named queue or topic or a temporary
 * one, and maps it to and from test steps, virtual service carriers and XML. At run time
 * createInstance opens the session asset and asks it for a topic or a queue with the configured
 * name. The public readFromTestNode and readFromVseCarrier always return false, so the queue and
 * topic subclasses call the Internal variants instead. After XML is read, readXmlResolve replaces
 * this generic asset with a temporary-queue, temporary-topic, session-queue or session-topic
 * asset, chosen by the temp and topic flags.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.ReadXmlResolveTypeModel;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@AssetClass(
        tag = JmsSessionDestinationAsset.TAG,
        type = "javax.jms.Destination",
        usages = AssetClassUsage.HIDDEN,
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.destination",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.destination")
/**
 * A JMS Destination asset for Sessions (queue or topic)
 */
public class JmsSessionDestinationAsset
        extends AbstractJmsSessionDestinationAsset
        implements ReadXmlResolveTypeModel<Destination, Asset<Destination>> {

    private final static Log logger = LogFactory.getLog(JmsSessionDestinationAsset.class);

    /**
     * XML serialization tag
     */
    @NonNls
    public static final String TAG = "SessionDestination";
    /**
     * XML serialization tag for name
     */
    @NonNls
    protected final static String TAG_NAME = "Name";

    /**
     * Default metadata for the name field. The no-argument constructor passes a cloneMetaData copy
     * of it rather than this shared static instance.
     */
    protected final static SpecPayload<String> FIELD_SPEC_NAME = new SpecStringPayload(
            TAG_NAME,
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.4"),
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.5"),
            Spec.CATEGORY_BASIC);

    /**
     * Holds the destination name. Subclasses supply a payload with their own labels through the
     * protected constructor.
     */
    private final SpecPayload<String> destinationName;

    public JmsSessionDestinationAsset() {
        this(FIELD_SPEC_NAME.cloneMetaData());
    }

    protected JmsSessionDestinationAsset(SpecPayload<String> destinationName) {
        super();
        // Instances start as non-temporary. In this class the flag turns on only for a consumer
        // node that has no destination but allows temporary destinations, or when the flag is read
        // from XML.
        setTemp(false);
        this.destinationName = destinationName;
    }

    /**
     * The name and the session asset are the parameters this asset exposes, in that order.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(
                destinationName,
                sessionAsset);
    }

    @Override
    public Asset<Destination> deepClone() {
        return super.copyTo(new JmsSessionDestinationAsset());
    }

    @Override
    public Destination createInstance(AssetContext ctxIn, ProgressCallback callback) throws LisaException {
        checkSessionDomain(ctxIn);
        // A missing session asset is reported as a LisaException before any attempt is made to
        // open it.
        if (getSessionAsset() == null)
            throw new LisaException(
                    ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.0"),
                    null);
        // Opening the session gets the first half of the progress range, 0 to 0.5. Progress is
        // then set to 0.5 just before the destination is created.
        Session sess = (Session) ctxIn.getAssetRuntime().openAsset(ctxIn, getSessionAsset(), ProgressUtils.wrap(callback, 0d, 0.5d));
        // The name is resolved here with the context, while getDestinationName reads it without
        // one.
        String destinationName = this.destinationName.getValueInstance(ctxIn);
        Destination dest;
        // The topic flag alone chooses between createTopic and createQueue. A JMSException from
        // either call is wrapped together with the asset name and the provider's message.
        if (isTopic()) {
            if (callback != null) {
                callback.setDeterminate(0.5d);
                callback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.6", destinationName));
            }
            try {
                dest = sess.createTopic(destinationName);
            } catch (JMSException ex) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.1", AssetUtils.getAssetName(ctxIn, this), ex.getMessage()), ex);
            }
        } else {
            if (callback != null) {
                callback.setDeterminate(0.5d);
                callback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.7", destinationName));
            }
            try {
                dest = sess.createQueue(destinationName);
            } catch (JMSException ex) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.2", AssetUtils.getAssetName(ctxIn, this), ex.getMessage()), ex);
            }
        }
        return dest;
    }

    @Override
    public String getDestinationName() {
        return destinationName.getValueInstance();
    }

    public void setDestinationName(String name) {
        destinationName.setValueInstance(name);
    }

    @Override
    public String generateName(AssetContext ctxIn) {
        // A temporary destination is shown under a resource string instead of the stored name.
        return isTemp() ? ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.3") : destinationName.getValueInstance();
    }

    @Override
    public boolean readFromTestNode(AssetContext ctxIn, TestNode testNodeIn, TestExec execIn) {
        // subclasses read through readFromTestNodeInternal
        return false;
    }

    protected boolean readFromTestNodeInternal(AssetContext ctxIn, TestNode testNodeIn, TestExec execIn) {
        // Only JMS nodes are read, and the superclass must also accept the node before a
        // destination is taken from it.
        if (!(testNodeIn instanceof JMSNode))
            return false;
        if (!super.readFromTestNode(ctxIn, testNodeIn, execIn))
            return false;

        JMSNode jmsNode = (JMSNode) testNodeIn;
        String dest;
        // Producer steps supply the publish destination and consumer steps the subscribe
        // destination, and any other action type is rejected. Producer is checked first, so a
        // context that matches both reads the publish side.
        if (JmsAssetConstants.isProducerActionType(ctxIn)) {
            dest = AssetUtils.evaluateValue(execIn, jmsNode.getPublishDestination());
        } else if (JmsAssetConstants.isConsumerActionType(ctxIn)) {
            dest = AssetUtils.evaluateValue(execIn, jmsNode.getSubscribeDestination());
        } else
            return false;

        // A consumer with no destination but with temporary destinations enabled turns this into a
        // temp asset and leaves the stored name untouched. Any other missing destination rejects
        // the node.
        if (dest == null && JmsAssetConstants.isConsumerActionType(ctxIn) && jmsNode.isUseTempEnabled()) {
            setTemp(true);
            return true;
        } else if (dest == null)
            return false;

		if (jmsNode instanceof GeneralJndiJmsStep) {
            if (!dest.startsWith("session://"))
                return false;
            dest = dest.substring("session://".length());
        }

        try {
            // A failure to store the name is logged and returned as false rather than thrown.
            destinationName.setValueInstance(ctxIn, dest);
        } catch (LisaException ex) {
            logger.error("Error setting destination name: " + ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    @Override
    public void writeToTestNode(AssetContext ctxIn, TestNode testNodeIn, ParameterList pListTestIn, ParameterList pListAssetIn) throws LisaException {
        super.writeToTestNode(ctxIn, testNodeIn, pListTestIn, pListAssetIn);

        // A temp destination writes nothing to the node beyond what the superclass writes.
        if (!isTemp()) {
            JMSNode jmsNode = AssetUtils.ensureClass(testNodeIn, JMSNode.class);
            String prefix = ctxIn.getAssetPrefixRegistry().getPrefix(ctxIn, this) + ".";
            String jmsDestination;

			if (jmsNode instanceof GeneralJndiJmsStep) {
                jmsDestination = "session://" + destinationName.getValueInstance(ctxIn);
            } else {
                jmsDestination = destinationName.getValueInstance(ctxIn);
            }

            // These checks are independent, so a context that matches several action types fills
            // each matching field. Each field is given its value through getPropertyOrValue, using
            // this asset's prefix and the key destination.
            if (JmsAssetConstants.isConsumerActionType(ctxIn)) {
                jmsNode.setSubscribeDestination(AssetUtils.getPropertyOrValue(jmsDestination, prefix, "destination", pListTestIn));
            }
            if (JmsAssetConstants.isProducerActionType(ctxIn)) {
                jmsNode.setPublishDestination(AssetUtils.getPropertyOrValue(jmsDestination, prefix, "destination", pListTestIn));
            }
            if (JmsAssetConstants.isReplyToActionType(ctxIn)) {
                jmsNode.setReplyToName(AssetUtils.getPropertyOrValue(jmsDestination, prefix, "destination", pListTestIn));
            }
        }
    }

    @Override
    public void writeToVseCarrier(AssetContext ctxIn, IBodyCarrier carrierIn, ParameterList pListAssetIn) throws LisaException {
        String prefix = ctxIn.getAssetPrefixRegistry().getPrefix(ctxIn, this) + ".";

        carrierIn.getMetaData().setParameterValue("destination", AssetUtils.getPropertyOrValue("session://" + destinationName.getValueInstance(ctxIn), prefix, "destination", pListAssetIn));
        // A Request also gets the same value as its operation.
        if (carrierIn instanceof Request) {
            Request requestIn = (Request) carrierIn;
            requestIn.setOperation(AssetUtils.getPropertyOrValue("session://" + destinationName.getValueInstance(ctxIn), prefix, "destination", pListAssetIn));
        }

        super.writeToVseCarrier(ctxIn, carrierIn, pListAssetIn);
    }

    @Override
    public boolean readFromVseCarrier(AssetContext ctxIn, IBodyCarrier carrierIn, TestExec execIn) {
        // subclasses read through readFromVseCarrierInternal
        return false;
    }

    protected boolean readFromVseCarrierInternal(AssetContext ctxIn, IBodyCarrier carrierIn, TestExec execIn) {
        if (!super.readFromVseCarrier(ctxIn, carrierIn, execIn))
            return false;
        String dest = carrierIn.getMetaData().getParameterValue("destination");
        if (dest == null || !dest.startsWith("session://"))
            return false;
        try {
            destinationName.setValueInstance(ctxIn, dest.substring("session://".length()));
        } catch (LisaException ex) {
            logger.error("Error setting destination name: " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    @Override
    public void readFromXml(AssetContext ctxIn, Element nodeIn) throws LisaException {
        super.readFromXml(ctxIn, nodeIn);

        // The temp and topic flags are read here on top of the superclass data, because
        // readXmlResolve picks the replacement class from them.
        isTemp.readFromXml(ctxIn, nodeIn);
        isTopic.readFromXml(ctxIn, nodeIn);
    }

    public AbstractJmsSessionDestinationAsset readXmlResolve(AssetContext ctx) {
        if (isTemp()) {
            // A temporary replacement takes over only the session asset and the info, and the
            // destination name is not carried across.
            AbstractJmsSessionDestinationAsset temp = isTopic() ? new JmsTempTopicAsset() : new JmsTempQueueAsset();
            temp.setSessionAsset(getSessionAsset());
            temp.setInfo(getInfo());
            return temp;
        } else {
            // A named destination is passed through copyTo into a new queue or topic subclass
            // instance.
            JmsSessionDestinationAsset reg = isTopic() ? new JmsSessionTopicAsset() : new JmsSessionQueueAsset();
            copyTo(reg);
            return reg;
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
