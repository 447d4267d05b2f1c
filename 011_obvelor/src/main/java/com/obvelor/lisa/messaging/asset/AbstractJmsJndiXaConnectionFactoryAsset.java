/*
 * Describes an XA JMS connection factory that is configured through the same JNDI delegate and two
 * spec parameters as the non-XA asset, but cannot be instantiated at runtime. createInstance,
 * isInstanceOpen and closeInstance each throw UnsupportedOperationException with a localized
 * message. The JNDI context and lookup-name accessors, and generateName, all forward to the
 * delegate.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.jndi.asset.JndiLookupAsset;
import com.obvelor.lisa.jndi.asset.JndiLookupAssetDelegate;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.jms.XAConnectionFactory;
import javax.naming.Context;

public abstract class AbstractJmsJndiXaConnectionFactoryAsset<C extends XAConnectionFactory> extends
   AbstractSpecRuntimeAsset<C> implements JndiLookupAsset<C> {
   /**
    * Spec metadata for the lookup-name field; the title uses the non-XA class's resource key and
    * the description uses this class's key.
    */
   private static final SpecPayload<String> FIELD_SPEC_NAME = new SpecStringPayload("Name",
                                                                                     ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiConnectionFactoryAsset.str.0"),
                                                                                     ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiXaConnectionFactoryAsset.str.1"),
                                                                                     Spec.CATEGORY_BASIC);

   /**
    * Holds the JNDI context asset and lookup name behind every accessor in this class.
    */
   private final JndiLookupAssetDelegate jndi = new JndiLookupAssetDelegate(FIELD_SPEC_NAME.cloneMetaData());

   protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
      // Exposes the same two parameters as the non-XA asset: the JNDI context, then the lookup
      // name.
      return Arrays.asList(jndi.getJndiContextSpecParameter(), jndi.getLookupNameSpecParameter());
   }

   @Override
   public C createInstance(AssetContext context, ProgressCallback callback) throws LisaException {
      // No XA instance is ever produced. Callers must use this asset only for its configuration,
      // or catch the unchecked exception that all three runtime methods throw.
      throw new UnsupportedOperationException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiXaConnectionFactoryAsset.str.0"));
   }

   @Override
   public boolean isInstanceOpen(AssetContext context, C instance, ProgressCallback callback) throws LisaException {
      throw new UnsupportedOperationException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiXaConnectionFactoryAsset.str.0"));
   }

   @Override
   public void closeInstance(AssetContext context, C instance, ProgressCallback callback) throws LisaException {
      throw new UnsupportedOperationException(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsJndiXaConnectionFactoryAsset.str.0"));
   }

   @Override
   public String getType() {
      // This type string sets it apart from the non-XA asset, which reports
      // "javax.jms.ConnectionFactory".
      return "javax.jms.XAConnectionFactory";
   }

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
      // The name is derived entirely by the delegate from its lookup settings.
      return jndi.generateName(conntext);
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
