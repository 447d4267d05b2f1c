/*
 * Chooses the JMS domain an asset runs in, and matches test steps and VSE carriers against the
 * domains it supports. evaluate picks the first domain in a fixed priority list that is supported
 * and allowed by checkDomainSupportedByParameter, and throws if none fits. When COMMON is not
 * supported, the support for PUB_SUB decides between topic and queue. That choice drives step type
 * checks in isCorrectType, destination setup in writeToTestNode, and carrier checks in
 * readFromVseCarrier. writeToVseCarrier records the supported domains on the carrier, which
 * getVseDomain can later read back.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractJmsMultiVersionAsset<C> extends AbstractJmsDomainAwareAsset<C> {
   /**
    * Priority order for evaluate: COMMON wins whenever it is supported, then POINT_TO_POINT, then
    * PUB_SUB.
    */
   private static final List<JmsDomain> jmsDomainPriorityList =
      Arrays.asList(JmsDomain.COMMON, JmsDomain.POINT_TO_POINT, JmsDomain.PUB_SUB);

   protected AbstractJmsMultiVersionAsset(JmsDomain... domains) {
      super(domains);
   }

   @Override
   public void evaluate(AssetContext context, TestExec testExec, ProgressCallback callback) throws LisaException {
      super.evaluate(context, testExec, callback);

      // figure out the correct domain to use, if not already set
      if (getRuntimeDomain() == null) {
         for (JmsDomain d : jmsDomainPriorityList) {
            if (supportedDomains.contains(d) && checkDomainSupportedByParameter(d)) {
               setRuntimeDomain(d);
               break;
            }
         }

         // No candidate passed both checks, so evaluation fails rather than leaving the domain
         // null for createInstance.
         if (getRuntimeDomain() == null) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsMultiVersionAsset.str.0"),
                                    null);
         }
      }
   }

   @Override
   protected Asset<?> getParameterDomainAwareAsset() {
      // No parameter asset constrains the domain at this level.
      return null;
   }

   protected boolean isCorrectType(AssetContext context, TestNode testNode, TestExec testExec) {
      if (!(testNode instanceof JMSNode)) return false;

      // A COMMON-capable asset accepts any JMSNode, even one with no destination types set,
      // because this returns before the null check below.
      if (getSupportedDomains().contains(JmsDomain.COMMON)) return true;

      // Without COMMON, supporting PUB_SUB means topic, and anything else means queue; an asset
      // with both PUB_SUB and POINT_TO_POINT is treated as topic.
      boolean isTopic = getSupportedDomains().contains(JmsDomain.PUB_SUB);
      JMSNode step = (JMSNode)testNode;
      // A subscribe type may be the sync or async constant. For a queue asset, a subscribe type of
      // ASYNC_DESTINATION_TYPE_Q passes, while any topic constant fails.
      if (step.getSubscribeType() != null) {
         if (!isTopic && !JMSNode.DESTINATION_TYPE_Q.equals(step.getSubscribeType())
             && !JMSNode.ASYNC_DESTINATION_TYPE_Q.equals(step.getSubscribeType())) return false;
         if (isTopic && !JMSNode.DESTINATION_TYPE_TOPIC.equals(step.getSubscribeType())
             && !JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(step.getSubscribeType())) return false;
      }
      // Publish and reply-to types must match the sync constant only.
      if (step.getPublishType() != null) {
         if (!isTopic && !JMSNode.DESTINATION_TYPE_Q.equals(step.getPublishType())) return false;
         if (isTopic && !JMSNode.DESTINATION_TYPE_TOPIC.equals(step.getPublishType())) return false;
      }
      if (step.getReplyToType() != null) {
         if (!isTopic && !JMSNode.DESTINATION_TYPE_Q.equals(step.getReplyToType())) return false;
         if (isTopic && !JMSNode.DESTINATION_TYPE_TOPIC.equals(step.getReplyToType())) return false;
      }

      // the destination type must actually be set
      if (step.getSubscribeType() == null && step.getPublishType() == null) return false;

      return true;
   }

   @Override
   public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
      throws LisaException {
      super.writeToTestNode(context, testNode, config, dataset);

      JMSNode step = AssetUtils.ensureClass(testNode, JMSNode.class);

      // COMMON assets leave the step's destination type untouched; the others get it set to topic
      // or queue from the same isTopic rule used in isCorrectType.
      if (!getSupportedDomains().contains(JmsDomain.COMMON)) {
         boolean isTopic = getSupportedDomains().contains(JmsDomain.PUB_SUB);
         AbstractJmsDestinationAsset.setupDestinationType(context, step, isTopic);
      }
   }

   @Override
   public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
      throws LisaException {
      super.writeToVseCarrier(context, carrier, config);

      JmsAssetConstants.setVseDomain(carrier, getSupportedDomains());
   }

   @Override
   public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
      if (!super.readFromVseCarrier(context, carrier, testExec)) return false;

      JmsDomain domain = JmsAssetConstants.getVseDomain(carrier);
      // An explicit domain on the carrier decides the result outright, without the topic/queue
      // inference below.
      if (domain != null) {
         return getSupportedDomains().contains(domain);
      }

      if (!getSupportedDomains().contains(JmsDomain.COMMON)) {
         boolean isTopic = getSupportedDomains().contains(JmsDomain.PUB_SUB);
         // carrierIsTopic may be null, meaning the carrier gives no type. A queue asset rejects
         // only a definite topic, so null passes for it. A topic asset rejects both null and
         // false.
         Boolean carrierIsTopic = AbstractJmsDestinationAsset.readDestinationTypeIsTopic(context, carrier);
         if (!isTopic && carrierIsTopic != null && carrierIsTopic) return false;
         if (isTopic && (carrierIsTopic == null || !carrierIsTopic)) return false;
      }

      return true;
   }
}
