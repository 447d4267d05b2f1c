/*
 * Holds a messaging destination's two flags, topic-versus-queue and temporary, and moves them
 * between XML, JMS test steps and a body carrier's metadata. Each flag can be null, which means
 * unknown. readFromXml and writeToXml map the flags to empty child tags. readFromTestNode takes
 * them from a JMSNode's publish or subscribe settings, chosen by the context's action type.
 * writeToTestNode writes them back, adding async property keys, temp-destination property copying
 * and "{{prefix}}" references. The static setupDestinationType overloads turn the topic flag into
 * destination-type constants, and equals and hashCode compare both flags, including null.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.jms.Destination;

import org.w3c.dom.Element;

public abstract class AbstractDestinationAsset implements DestinationAsset<Destination> {
    /**
     * A null value means the kind is unknown: isTopic() treats null as false, while getTopic()
     * returns the null.
     */
    private Boolean isTopic;
    private Boolean isTemp;

    private static final String TAG_TOPIC = "Topic";
    private static final String TAG_QUEUE = "Queue";
    private static final String TAG_TEMP = "Temp";
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isTopic() {
        return isTopic != null && isTopic;
    }

    public Boolean getTopic() {
        return isTopic;
    }

    public void setTopic(boolean topic) {
        isTopic = topic;
    }

    public boolean isTemp() {
        return isTemp != null && isTemp;
    }

    public Boolean getTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        isTemp = temp;
    }

    /**
     * Every temp destination gets the fixed prefix "temp" rather than its asset name, so async
     * keys and "{{temp}}" references built from it all name the same property.
     */
    public String getNamePrefix(AssetContext context) {
        return isTemp() ? "temp" : "dest";
    }

    public Class<? extends Destination> getAssetType() {
        return Destination.class;
    }

    /**
     * isTopic is reset to null when neither the Topic nor the Queue tag exists, but isTemp is only
     * ever set to true here, so a value set earlier is kept when there is no Temp tag.
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // If both tags are present, Topic is checked first and wins.
        if (XMLUtils.findChildElement(element, TAG_TOPIC) != null) {
            isTopic = true;
        } else if (XMLUtils.findChildElement(element, TAG_QUEUE) != null) {
            isTopic = false;
        } else {
            isTopic = null;
        }

        if (XMLUtils.findChildElement(element, TAG_TEMP) != null) {
            isTemp = true;
        }
    }

    /**
     * A null isTopic writes no tag, so readFromXml reads it back as null; a false isTemp also
     * writes nothing.
     */
    public void writeToXml(AssetContext context, PrintWriter ps) {
        if (isTopic != null) {
            if (isTopic) {
                XMLUtils.streamOpenTag(ps, TAG_TOPIC, null, false);
            } else {
                XMLUtils.streamOpenTag(ps, TAG_QUEUE, null, false);
            }
        }

        if (isTemp != null && isTemp) {
            XMLUtils.streamOpenTag(ps, TAG_TEMP, null, false);
        }
    }

    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        if (!(testNode instanceof JMSNode)) {
            return false;
        }
        JMSNode step = (JMSNode) testNode;

        // The producer check runs first, so a context that is both producer and consumer takes its
        // kind from the publish type and forces temp to false.
        if (JmsMessageAsset.isProducerActionType(context)) {
            isTopic = JMSNode.DESTINATION_TYPE_TOPIC.equals(step.getPublishType());
            isTemp = false;
            return true;
        }

        if (JmsMessageAsset.isConsumerActionType(context)) {
            // Both the sync and async topic constants count as topic; any other subscribe type,
            // including null, gives queue.
            isTopic = JMSNode.DESTINATION_TYPE_TOPIC.equals(step.getSubscribeType()) || JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(step.getSubscribeType());
            isTemp = step.isUseTempEnabled();
            return true;
        }
        return false;
    }

    /**
     * An AsyncConsumerNode only gets its async queue wrapper name. For example, a non-temp asset
     * named "orders" gives "orders.async", and a temp one gives "temp.async".
     */
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        if (testNode instanceof AsyncConsumerNode) {
            AsyncConsumerNode step = AssetUtils.ensureClass(testNode, AsyncConsumerNode.class);
            if (isTemp()) {
                step.setAsyncQueueWrapper(getNamePrefix(context) + ".async");
            } else {
                step.setAsyncQueueWrapper(context.getAssetName(this) + ".async");
            }
        } else {
            JMSNode step = AssetUtils.ensureClass(testNode, JMSNode.class);
            // isTopic() turns an unknown kind into false, so the step is configured as a queue.
            setupDestinationType(context, step, isTopic());

            if (JmsMessageAsset.isConsumerActionType(context)) {
                step.setSubscribeEnabled(true);
                if (JmsMessageAsset.isAsync(context)) {
                    if (isTemp()) {
                        step.setAsyncPropKey(getNamePrefix(context) + ".async");
                    } else {
                        step.setAsyncPropKey(context.getAssetName(this) + ".async");
                    }
                }
            }
            if (JmsMessageAsset.isProducerActionType(context)) {
                step.setPublishEnabled(true);
            }
            if (JmsMessageAsset.isReplyToActionType(context)) {
                step.setReplyToEnabled(true);
            }

            // A temp consumer gets a filter that copies the hidden temp-destination key into the
            // prefix property. Producer and reply-to steps then refer to that property as
            // "{{temp}}".
            if (isTemp()) {
                String prefix = getNamePrefix(context);
                if (JmsMessageAsset.isConsumerActionType(context)) {
                    step.setUseTempEnabled(true);
                    MessagingModelUtils.createCopyPropertyFilter(step, JMSNode.HIDDEN_JMS_TEMP_DESTINATION_KEY, prefix);
                }
                if (JmsMessageAsset.isProducerActionType(context)) {
                    step.setPublishDestination("{{" + prefix + "}}");
                }
                if (JmsMessageAsset.isReplyToActionType(context)) {
                    step.setReplyToName("{{" + prefix + "}}");
                }
            }
        }
    }

    /**
     * Each action type is handled on its own, so a context that matches several action types sets
     * several fields. Only async consumers use the ASYNC constants; producers and reply-to always
     * use the sync ones.
     */
    public static void setupDestinationType(AssetContext context, JMSNode step, boolean topic) {
        if (JmsMessageAsset.isConsumerActionType(context)) {
            if (JmsMessageAsset.isAsync(context)) {
                if (topic) {
                    step.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_TOPIC);
                } else {
                    step.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_Q);
                }
            } else {
                if (topic) {
                    step.setSubscribeType(JMSNode.DESTINATION_TYPE_TOPIC);
                } else {
                    step.setSubscribeType(JMSNode.DESTINATION_TYPE_Q);
                }
            }
        }

        if (JmsMessageAsset.isProducerActionType(context)) {
            if (topic) {
                step.setPublishType(JMSNode.DESTINATION_TYPE_TOPIC);
            } else {
                step.setPublishType(JMSNode.DESTINATION_TYPE_Q);
            }
        }
        if (JmsMessageAsset.isReplyToActionType(context)) {
            if (topic) {
                step.setReplyToType(JMSNode.DESTINATION_TYPE_TOPIC);
            } else {
                step.setReplyToType(JMSNode.DESTINATION_TYPE_Q);
            }
        }
    }

    /**
     * A null flag leaves the metadata untouched. The carrier overload always stores the ASYNC
     * constants, whatever the action type.
     */
    public void writeToVseCarrier(AssetContext context, IBodyCarrier bc, ParameterList config) throws LisaException {

        ParameterList pl = bc.getMetaData();

        if (isTemp != null) {
            pl.setParameterValue("temp", isTemp.toString());
        }

        if (isTopic != null) {
            setupDestinationType(context, bc, isTopic);
        }
    }

    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        ParameterList pl = carrier.getMetaData();
        // Boolean.valueOf gives false for a missing value or any text other than "true" (case
        // ignored), so isTemp is never null after this line and the return below is true.
        isTemp = Boolean.valueOf(pl.get("temp"));

        isTopic = readDestinationTypeIsTopic(context, carrier);

        return isTopic != null || isTemp != null;
    }

    public static void setupDestinationType(AssetContext context, IBodyCarrier bc, boolean isTopic) {
        ParameterList pl = bc.getMetaData();
        if (isTopic) {
            pl.setParameterValue("destinationType", JMSNode.ASYNC_DESTINATION_TYPE_TOPIC);
        } else {
            pl.setParameterValue("destinationType", JMSNode.ASYNC_DESTINATION_TYPE_Q);
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "The return value is true, false, or unknown.  This is not an error.")
    public static Boolean readDestinationTypeIsTopic(AssetContext context, IBodyCarrier bc) {
        ParameterList pl = bc.getMetaData();
        if (JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(pl.getParameterValue("destinationType"))) {
            return Boolean.TRUE;
        } else if (JMSNode.ASYNC_DESTINATION_TYPE_Q.equals(pl.getParameterValue("destinationType"))) {
            return Boolean.FALSE;
        }
        return null;
    }


    /**
     * Delegates to equals, so the same class and flag comparison applies.
     */
    public boolean equalsInstance(Object o) {
        return equals(o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractDestinationAsset that = (AbstractDestinationAsset) o;

        // The comparison is null-safe: two null flags match, but null and false do not.
        if (isTemp != null ? !isTemp.equals(that.isTemp) : that.isTemp != null) return false;
        if (isTopic != null ? !isTopic.equals(that.isTopic) : that.isTopic != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null flag contributes 0, so instances that are equal under equals always hash the
        // same.
        int result = isTopic != null ? isTopic.hashCode() : 0;
        result = 31 * result + (isTemp != null ? isTemp.hashCode() : 0);
        return result;
    }
}
