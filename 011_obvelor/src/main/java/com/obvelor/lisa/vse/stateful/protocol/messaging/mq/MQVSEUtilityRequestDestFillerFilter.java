/*
 * Copies the connection and subscribe settings of the currently running IBMMQStep into an
 * MQDestinationProperties object. The object is stored in test state under a key suffixed with the
 * step's name, so the request destination of a given subscriber step can be looked up later. The
 * post-filter builds the object, stores it and returns false. Any failure is rethrown as a
 * TestRunException carrying the cause's message. When there is no current node, or it is not an
 * IBMMQStep, an object with no fields set is still built and stored.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilter;

/**
 * Filter which captures the MQ request destination settings of the current step and stores them in the test state.
 */
@Filter(nameKey = "autogen.vse.stateful.protocol.messaging.mq.MQVSEUtilityRequestDestFillerFilter.str.0", descriptionKey = "autogen.vse.stateful.protocol.messaging.mq.MQVSEUtilityRequestDestFillerFilter.str.0", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = {}, controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilterController", editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilterEditor")
public class MQVSEUtilityRequestDestFillerFilter extends MessagingVSEUtilityRequestDestFillerFilter {
    // Base state key; getRequestDestObjectSessKey appends "." and the subscriber step name to it.
    public static final String MQ_REQUEST_DEST_OBJECT_SESSKEY = "lisa.vse.messaging.mq.reqdest.object";

    @Override
    public String getTypeName() {
        return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEUtilityRequestDestFillerFilter.str.0", new String[0]);
    }
    
    // Returns false after storing; exceptions from building or storing are wrapped with a
    // localized message that includes ex.getMessage().
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            MQDestinationProperties destProps = getRequestDestinationProps(ts);
            // The key comes from the current node's name. For a step named "Listen", the key is
            // "lisa.vse.messaging.mq.reqdest.object.Listen".
            ts.setStateValue(getRequestDestObjectSessKey(ts.getCurrentNodeName()), destProps);
            return false;
        } catch (Exception ex) {
            throw new TestRunException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEUtilityRequestDestFillerFilter.str.1", new String[] {ex.getMessage()}), ex);
        }
    }

    /**
     * Fill in this object by looking at the "current" test step and "squirting" out all of it's config values into this generic object. <br>
     * We also write the object into the destination for later retrieval.
     * 
     * @param ts TestExec
     * @return MQDestinationProperties
     */
    private MQDestinationProperties getRequestDestinationProps(TestExec ts) {
        // The object is created before any checks, so the method never returns null, even when
        // nothing can be copied.
        MQDestinationProperties mqdp = new MQDestinationProperties();
        TestNode listenNode = ts.getCurrentNode();
        if (listenNode != null) {
            if (listenNode instanceof IBMMQStep) {
                IBMMQStep step = (IBMMQStep) listenNode;
                // Transfer all the values - naming the same but coming from different base classes is annoying...
                mqdp.setDestination(step.getSubscribeDestination());
                mqdp.setDestinationType(step.getSubscribeType());
                // Flags these properties as describing the request side, since they are taken from
                // the step's subscribe settings.
                mqdp.setRequestDestination(true);
                mqdp.setHost(step.getMqHost());
                mqdp.setPort(step.getMqPort());
                mqdp.setCCID(step.getMqCCID());
                mqdp.setChannel(step.getMqChannel());
                mqdp.setConnectionMode(step.getMqConnectionMode());
                mqdp.setOverrideQMan(step.getMqOverrideQMan());
                mqdp.setPassword(step.getPassword());
                mqdp.setUser(step.getUser());
                mqdp.setQManager(step.getMqQManager());
                mqdp.setReceiveExit(step.getMqReceiveExit());
                mqdp.setSecurityExit(step.getMqSecurityExit());
                mqdp.setSendExit(step.getMqSendExit());
                mqdp.setTempQueueModel(step.getMqTempQueueModel());
                mqdp.setTemp(step.isUseTempEnabled());
                // The step getter's misspelled name is used exactly as the step class declares it.
                mqdp.setUseCorrelationIDOnSubscribe(step.isMqUseCorreclationIDOnSubscribe());
                mqdp.setEnvironmentProperties(step.getMqEnvironmentProperties());
                mqdp.setExtMsgProperties(step.getMqExtMsgProperties());
            } else {
                log.debug("Current Step is not of type IBMMQStep, so we don't populate the object.");
            }
        } else {
            log.debug("No current node, this should be impossible. Yuck");
        }
        // This is called whether or not the fields were populated, so an empty object is written
        // too.
        writeToDestination(mqdp);
        return mqdp;
    }

    // A null step name yields the bare base key, so every caller without a name shares that single
    // entry.
    public static String getRequestDestObjectSessKey(String subscriberStepName) {
        if (subscriberStepName != null) {
            return MQ_REQUEST_DEST_OBJECT_SESSKEY+"."+subscriberStepName;
        }
        return MQ_REQUEST_DEST_OBJECT_SESSKEY;
    }
}
