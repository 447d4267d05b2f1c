/*
 * Resolves a JMS connection factory through a JNDI lookup. The class requested from the lookup is
 * ConnectionFactory, QueueConnectionFactory or TopicConnectionFactory, depending on the runtime
 * domain the superclass chose. The lookup name and the JNDI context asset live in a
 * JndiLookupAssetDelegate, and every lookup accessor forwards to it. The read methods take a
 * factory name from a JNDI JMS step or from VSE carrier metadata, reject names whose domain
 * clashes with the supported domains, and store the rest as the lookup name. The write methods
 * push the lookup name back out under the key "connectionFactoryName", resolved against this
 * asset's registry prefix.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jndi.asset.JndiLookupAsset;
import com.obvelor.lisa.jndi.asset.JndiLookupAssetDelegate;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;

public abstract class AbstractJmsJndiConnectionFactoryAsset<C extends ConnectionFactory> extends
   AbstractJmsMultiVersionAsset<C> implements PortableAsset<C>, RuntimeAsset<C>, JndiLookupAsset<C> {
   /**
    * Spec metadata for the lookup-name field; the delegate below is built from a clone of it.
    */
   private static final SpecPayload<String> FIELD_SPEC_NAME = new SpecStringPayload("Name",
                                                                                     ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiConnectionFactoryAsset.str.0"),
                                                                                     ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiConnectionFactoryAsset.str.1"),
                                                                                     Spec.CATEGORY_BASIC);

   /**
    * Holds the JNDI context asset and lookup name that all lookup getters, setters, createInstance
    * and the read/write methods use.
    */
   private final JndiLookupAssetDelegate jndi = new JndiLookupAssetDelegate(FIELD_SPEC_NAME.cloneMetaData());

   protected AbstractJmsJndiConnectionFactoryAsset(JmsDomain... domains) {
      super(domains);
   }

   protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
      // Exactly two spec parameters, the JNDI context first and the lookup name second, both owned
      // by the delegate.
      return Arrays.asList(jndi.getJndiContextSpecParameter(), jndi.getLookupNameSpecParameter());
   }

   @Override
   public String getType() {
      // Reported for every subclass, including queue- and topic-only ones, because the domain only
      // narrows the class used at lookup time.
      return "javax.jms.ConnectionFactory";
   }

   @Override
   public C createInstance(AssetContext context, ProgressCallback callback) throws LisaException {
      // evaluate must have set the runtime domain before this call, because switching on a null
      // enum throws NullPointerException.
      JmsDomain domain = getRuntimeDomain();

      Class<? extends ConnectionFactory> clazz;
      // For example, a PUB_SUB runtime domain makes the delegate look up a TopicConnectionFactory,
      // and COMMON looks up the plain ConnectionFactory.
      switch (domain) {
      case COMMON:
         clazz = ConnectionFactory.class;
         break;
      case POINT_TO_POINT:
         clazz = QueueConnectionFactory.class;
         break;
      case PUB_SUB:
         clazz = TopicConnectionFactory.class;
         break;
      default:
         // shouldn't get here
         clazz = ConnectionFactory.class;
         break;
      }

      // Unchecked cast: the lookup class chosen above is trusted to match C for the concrete
      // subclass.
      return (C)jndi.createInstance(context, clazz, callback);
   }

   @Override
   public boolean isInstanceOpen(AssetContext context, C instance, ProgressCallback callback) throws LisaException {
      // Nothing is held open here, so every instance counts as open, and closeInstance below has
      // nothing to release.
      return true;
   }

   @Override
   public void closeInstance(AssetContext context, C instance, ProgressCallback callback) throws LisaException {
      // do nothing
   }

   public JndiLookupAssetDelegate getJndi() {
      return jndi;
   }

   // JndiLookupAsset interface

   @Override
   public Asset<? extends Context> getJndiContextAsset() {
      return jndi.getJndiContextAsset();
   }

   @Override
   public void setJndiContextAsset(Asset<? extends Context> ctx) {
      jndi.setJndiContextAsset(ctx);
   }

   @Override
   public String getLookupName() {
      return jndi.getLookupName();
   }

   @Override
   public void setLookupName(String lookupName) {
      jndi.setLookupName(lookupName);
   }

   // Asset interface

   @Override
   public String generateName(AssetContext conntext) {
      return jndi.generateName(conntext);
   }

   public String getPrefix(AssetContext conntext) {
      // The prefix hangs off the JNDI context asset's prefix: if that prefix is "ctx" the result
      // is "ctx.jndijms", and if it is null the result is "jndijms".
      String ret = conntext.getAssetPrefixRegistry().getPrefix(conntext, jndi.getJndiContextAsset());
      if (ret != null) ret += ".jndijms";
      else ret = "jndijms";
      return ret;
   }

   @Override
   public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
      // isCorrectType checks that the step's destination types fit the supported domains.
      if (!isCorrectType(context, testNode, testExec)) return false;

      // Only GeneralJndiJmsStep nodes are accepted, and the JMSNode cast below relies on this
      // check.
      if (!(testNode instanceof GeneralJndiJmsStep)) return false;

      JMSNode step = (JMSNode)testNode;
      // The factory name may hold test-state expressions, so it is evaluated against testExec; a
      // null result means there is no usable name.
      String factoryName = AssetUtils.evaluateValue(testExec, step.getConnectionFactoryName());
      if (factoryName == null) return false;

      if (!checkFactoryNameAgainstSupportedDomains(factoryName)) return false;

      // The lookup name is stored before the superclass read, so it stays set even if that read
      // returns false.
      jndi.setLookupName(factoryName);

      return super.readFromTestNode(context, testNode, testExec);
   }

   /**
    * The domain is guessed from the name in a case-insensitive way. "jms/QueueCF" needs
    * POINT_TO_POINT, "jms/TopicCF" needs PUB_SUB, and "jms/CF" (neither word) needs COMMON. A name
    * with both words needs COMMON, POINT_TO_POINT and PUB_SUB.
    */
   private boolean checkFactoryNameAgainstSupportedDomains(String factoryName) {
      boolean isProbablyP2p = factoryName.toLowerCase().contains("queue");
      boolean isProbablyPubSub = factoryName.toLowerCase().contains("topic");

      if (isProbablyP2p == isProbablyPubSub && !getSupportedDomains().contains(JmsDomain.COMMON)) {
         // probably not ever gonna work
         return false;
      }

      if (isProbablyP2p && !getSupportedDomains().contains(JmsDomain.POINT_TO_POINT)) {
         // probably not ever gonna work
         return false;
      }

      if (isProbablyPubSub && !getSupportedDomains().contains(JmsDomain.PUB_SUB)) {
         // probably not ever gonna work
         return false;
      }

      return true;
   }

   @Override
   public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
      throws LisaException {
      super.writeToTestNode(context, testNode, config, dataset);
      JMSNode step = AssetUtils.ensureClass(testNode, JMSNode.class);
      // The superclass runs first, so it can set the destination type before the factory name is
      // written.
      String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";
      // AssetUtils.getPropertyOrValue combines the lookup name, this asset's prefix and config to
      // produce the step's factory name.
      step.setConnectionFactoryName(AssetUtils.getPropertyOrValue(jndi.getLookupName(), prefix,
                                                                        "connectionFactoryName", config));
   }

   @Override
   public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
      throws LisaException {
      super.writeToVseCarrier(context, carrier, config);

      String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + ".";

      ParameterList md = carrier.getMetaData();
      // Written under the same metadata key that readFromVseCarrier reads back.
      md.setParameterValue("connectionFactoryName", AssetUtils.getPropertyOrValue(jndi.getLookupName(), prefix,
                                                                        "connectionFactoryName", config));
   }

   @Override
   public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
      if (!super.readFromVseCarrier(context, carrier, testExec)) return false;

      ParameterList md = carrier.getMetaData();
      String factoryName = AssetUtils.evaluateValue(testExec, md.get("connectionFactoryName"));
      if (factoryName == null) return false;

      // A domain stated explicitly in the carrier overrides the name-based guess; the name
      // heuristic is used only when the carrier has no domain.
      JmsDomain domain = JmsAssetConstants.getVseDomain(carrier);
      if (domain != null) {
         // a domain was explicitly specified in the carrier

         // if the domain in the carrier isn't supported by this instance
         // then it won't work at all
         if (!getSupportedDomains().contains(domain)) return false;
      }
      else if (!checkFactoryNameAgainstSupportedDomains(factoryName)) {
         // probably not ever gonna work
         return false;
      }

      // The superclass read already succeeded above, so storing the name completes a successful
      // read.
      jndi.setLookupName(factoryName);

      return true;
   }

   @Override
   public TestNode createTestNode(AssetContext context) {
      // Matches the step type that readFromTestNode accepts.
      return new GeneralJndiJmsStep();
   }

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
